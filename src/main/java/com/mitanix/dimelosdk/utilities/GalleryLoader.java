/*
 * Runs a LoaderManager query for the device's images, with ID and file path, sorted by date added
 * from newest. The first finished load creates a GalleryCursorAdapter and later loads swap the
 * cursor into that same adapter. Every finished load hands that adapter to the listener. A loader
 * reset clears the cursor.
 */
package com.mitanix.dimelosdk.utilities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Loads the device's images, newest first, into a GalleryCursorAdapter.
 */
public class GalleryLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    public interface OnLoadFinishedListener {
        void onLoadFinished(CursorRecyclerViewAdapter adapter);
    }

    private static final int LOADER_ID = 0;

    private final Fragment mFragment;
    private final OnLoadFinishedListener mListener;
    /**
     * Read only when the adapter is first built, so it must be set before the first load finishes
     * to take effect.
     */
    private GalleryCursorAdapter.GalleryCursorListener mOnClickListener;
    private GalleryCursorAdapter mAdapter;

    public GalleryLoader(Fragment fragment, OnLoadFinishedListener listener) {
        mFragment = fragment;
        mListener = listener;
        // The loader starts from the constructor. If the fragment already has a loader with id 0,
        // initLoader reuses it and can deliver its last cursor.
        LoaderManager.getInstance(fragment).initLoader(LOADER_ID, null, this);
    }

    public void setOnClickListener(GalleryCursorAdapter.GalleryCursorListener listener) {
        mOnClickListener = listener;
    }

    public void restartLoader() {
        LoaderManager.getInstance(mFragment).restartLoader(LOADER_ID, null, this);
    }

    public void unselectedAllView() {
        if (mAdapter != null) {
            mAdapter.unselectedAllView();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(mFragment.requireContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A single adapter is kept, so the listener gets the same object on each load and any
        // selection state lives in it.
        if (mAdapter == null) {
            mAdapter = new GalleryCursorAdapter(cursor, mOnClickListener);
        } else {
            mAdapter.swapCursor(cursor);
        }
        mListener.onLoadFinished(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // The loader is about to close the cursor, so the adapter drops it and shows zero
            // rows, because getItemCount counts a null cursor as empty.
            mAdapter.swapCursor(null);
        }
    }
}
