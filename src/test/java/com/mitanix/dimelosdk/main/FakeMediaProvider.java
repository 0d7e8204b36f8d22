/*
 * Stands in for MediaStore's images in the tests. Tests add files to the static IMAGES list,
 * usually through writeImage. query turns the list into a cursor of _ID and DATA columns, where an
 * image's id is its index plus one, and openFile opens the matching file read-only. getType
 * reports image/png for every uri, and insert, delete and update change nothing.
 */
package com.mitanix.dimelosdk.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's MediaStore for the tests: images with ids 1, 2, ... whose files are real PNGs.
 */
public class FakeMediaProvider extends ContentProvider {
    static final List<File> IMAGES = new ArrayList<>();

    static File writeImage(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap is written as a real PNG, so BitmapFactory can decode the file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        for (int id = 1; id <= IMAGES.size(); id++) {
            // A uri ending in "media" lists every image; one ending in a number lists that image
            // only. For example, .../media/2 with three images returns the single row (2, path of
            // IMAGES.get(1)). Any other ending gives an empty cursor.
            if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(id))) {
                cursor.addRow(new Object[]{id, IMAGES.get(id - 1).getAbsolutePath()});
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is read as an id: a segment that is not a number throws
        // NumberFormatException, and an id with no image throws IndexOutOfBoundsException, not
        // FileNotFoundException.
        return ParcelFileDescriptor.open(IMAGES.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
