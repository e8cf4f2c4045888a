package com.mivorio.dev385961.app781303;

import android.support.v4.content.FileProvider;

/**
 * A content provider that wraps the Android FileProvider class.
 */
public class FileProviderWrapper extends FileProvider {
}
