/*
 * Launches a camera app to write a full-size photo into a new uniquely named file in the public
 * Pictures directory. The file path is kept in a static field, so the later path, bitmap and
 * gallery calls read whichever capture was dispatched last. A second dispatch before the result
 * arrives overwrites that path.
 */
package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.mitanix.dimelosdk.helpers.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraIntentHelper {
    /**
     * Null until the first image file is created; it is set as soon as the empty file exists,
     * before the camera writes to it.
     */
    static String mCurrentPhotoPath;

    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a random part between the prefix and ".jpg", so two captures in
        // the same second still get different files; it throws IOException if the directory cannot
        // be written.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the created file
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public static void galleryAddPic(Activity activity) {
        // With no captured photo, nothing is inserted into the MediaStore.
        if (mCurrentPhotoPath == null) return;

        ContentValues values = new ContentValues();

        // The row registers the existing file by its absolute path, so gallery apps list it
        // without copying it.
        values.put(MediaStore.Images.Media.DATA, mCurrentPhotoPath);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static String getCurrentImagePath() {
        return mCurrentPhotoPath;
    }

    public static Bitmap getCurrentImageBitmap() {
        if (mCurrentPhotoPath == null) return null;

        return BitmapHelper.getBitmap(mCurrentPhotoPath);
    }


    public static void dispatchTakePictureAndSaveIntent(Activity activity, int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (activity == null || takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }

        // Continue only if the File was successfully created
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when file creation failed and the exception was only printed; no intent is
        // started.
        if (photoFile == null) return;

        // With EXTRA_OUTPUT the camera writes into the file, so the result intent normally carries
        // no thumbnail.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photoFile, activity));
        activity.startActivityForResult(takePictureIntent, requestCode);
    }

    public static void dispatchTakePictureAndSaveIntent(Fragment fragment, int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (fragment.getActivity() == null || takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            return;
        }

        // Continue only if the File was successfully created
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photoFile == null) return;

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(photoFile, fragment.getActivity()));
        // When there is a parent fragment, it starts the camera, so that parent receives
        // onActivityResult.
        if (fragment.getParentFragment() != null) {
            fragment.getParentFragment().startActivityForResult(takePictureIntent, requestCode);
        } else {
            fragment.startActivityForResult(takePictureIntent, requestCode);
        }
    }

    public static Uri getFileUri(File photoFile, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return MitanixFileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext().getPackageName() + ".mitanix.fileprovider",
                    photoFile);
        } else {
            return Uri.fromFile(photoFile);
        }
    }

    public static Bitmap extractBitmapFromActivityResult(Intent data) {
        // Reads the small bitmap a camera app returns under "data"; this applies to captures
        // started without EXTRA_OUTPUT.
        return (Bitmap) data.getExtras().get("data");
    }
}
