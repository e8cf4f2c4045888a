/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread, null until a thread sets
 * it.
 */
package com.mivorio.dev385961.app781303;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
