/*
 * Serves files from the app's assets through a content provider. The URI path without its leading
 * slash names the asset. query reports the asset's name, size and a fixed image/jpeg type, and
 * openAssetFile and openTypedAssetFile return a descriptor into it. Insert, update, delete and
 * openFile change nothing and return null or 0.
 */
package com.mivorio.dev385961.app781303;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An app can use this to serve a read-only file so
 * that another app can read the file.
 */
public class FileAssetProvider extends ContentProvider {

	/**
	 * Set in onCreate. openFd on it works only for assets stored uncompressed in the package; any
	 * other asset takes the IOException path.
	 */
	private AssetManager assets;

    @Override
    public boolean onCreate() {
    	assets = getContext().getAssets();
        return true;
    }

    private static String buildErrorMessage(Uri uri) {
    	return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public String getType(Uri uri) {
       	return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	// Drops the leading slash, so the path /img/a.jpg maps to the asset img/a.jpg.
    	String filename = uri.getPath().substring(1);
    	long size = 0;
    	if (filename != null) {
        	AssetFileDescriptor afd = null;
			try {
				afd = assets.openFd(filename);
			} catch (IOException e) {
			}
			if (afd != null) {
				size = afd.getLength();
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
    	}
    	// A size of 0 leaves out the SIZE column, whether the asset is missing, unreadable or
    	// empty.
    	String[] colNames = size == 0 ? new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA }
    		: new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };

		MatrixCursor mc = new MatrixCursor(colNames);
		// The display name and the data column both hold the last path segment.
		mc.addRow(size == 0 ? new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() }
			: new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
        return mc;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
    	// A missing or unreadable asset is reported as FileNotFoundException, with a localized
    	// message naming the URI.
    	String filename = uri.getPath().substring(1);
    	if (filename == null) throw new FileNotFoundException(buildErrorMessage(uri));
    	try {
			return assets.openFd(filename);
		} catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
			Bundle opts) throws FileNotFoundException {
    	// The MIME filter and options are not used, so the result matches openAssetFile.
    	String filename = uri.getPath().substring(1);
    	if (filename == null) throw new FileNotFoundException(buildErrorMessage(uri));
    	try {
			return assets.openFd(filename);
		} catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}
}
