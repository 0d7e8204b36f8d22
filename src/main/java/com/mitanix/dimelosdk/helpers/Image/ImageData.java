package com.mitanix.dimelosdk.helpers.Image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A picture to send: the bytes of its file, or its bitmap when there are none.
 */
public class ImageData {
    private final Bitmap mBitmap;
    private final byte[] mBytes;

    public ImageData(Bitmap bitmap, byte[] bytes) {
        mBitmap = bitmap;
        mBytes = bytes;
    }

    /**
     * The bytes to upload: those given, or the bitmap compressed as JPEG when they are null.
     */
    public byte[] getBytes() {
        if (mBytes != null || mBitmap == null) {
            return mBytes;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }
}
