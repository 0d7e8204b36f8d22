/*
 * Activity that runs one attachment request and finishes with its result. The camera and the
 * picker are started for a result, while the location is read at once without any activity.
 * Results are handed back through static fields that the caller reads after the activity finishes:
 * the image for the picker and the location for a location request. The photo's file path is kept
 * by CameraIntentHelper.
 */
package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;

import com.mitanix.dimelosdk.Models.Location;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.Image.ImageData;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;

import java.io.IOException;
import java.util.Objects;

/**
 * Gets an attachment for the chat, by the extra "param": 0 takes a photo with the camera, 1 picks
 * an image with the system picker, 2 reads the device's location. Answers RESULT_OK, with the
 * picked image's Uri as data for the picker, or RESULT_CANCELED.
 */
public class StartAndValidateAttachmentProvider extends Activity {
    private static final int CAMERA_REQUEST = 1;
    private static final int GALLERY_REQUEST = 2;

    /**
     * These fields outlive the activity and hold a result until a later request overwrites it.
     */
    private static ImageData sSelectedImage;
    private static Location sSelectedLocation;

    public static ImageData getSelectedImage() {
        return sSelectedImage;
    }

    public static Location getSelectedLocation() {
        return sSelectedLocation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity does not start its request again; it waits for onActivityResult of
        // the one already started.
        if (savedInstanceState != null) {
            return;
        }
        switch (getIntent().getIntExtra("param", -1)) {
            case 0:
                String lastPhotoPath = CameraIntentHelper.getCurrentImagePath();
                CameraIntentHelper.dispatchTakePictureAndSaveIntent(this, CAMERA_REQUEST);
                // The helper makes a new file only when it starts a camera.
                if (Objects.equals(CameraIntentHelper.getCurrentImagePath(), lastPhotoPath)) {
                    // No camera was started, so no result will arrive, and the activity ends now
                    // instead of staying open.
                    finishWith(RESULT_CANCELED, null);
                }
                break;
            case 1:
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
                break;
            case 2:
                sSelectedLocation = null;
                LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Only enabled providers are asked, for their last known fix. The first provider
                // with a fix is kept, and a GPS fix replaces it: with [network, gps] both having
                // fixes the GPS one is used, and with [gps, network] the GPS fix stays because
                // network only fills an empty slot.
                for (String provider : manager.getProviders(true)) {
                    android.location.Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (sSelectedLocation == null || provider.equals(LocationManager.GPS_PROVIDER))) {
                        sSelectedLocation = new Location(location.getLatitude(), location.getLongitude());
                    }
                }
                // With no fix from any provider the request is cancelled, and sSelectedLocation
                // stays null.
                finishWith(sSelectedLocation == null ? RESULT_CANCELED : RESULT_OK, null);
                break;
            default:
                finishWith(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out of the camera or picker,
        // cancels.
        if (resultCode != RESULT_OK) {
            finishWith(RESULT_CANCELED, null);
        } else if (requestCode == GALLERY_REQUEST && data != null && data.getData() != null) {
            try {
                // The whole image is read into memory, and readAll closes the content stream.
                byte[] image = MitanixConnection.readAll(getContentResolver().openInputStream(data.getData()));
                // The raw bytes and the decoded bitmap are both kept. decodeByteArray returns null
                // for bytes it cannot decode.
                sSelectedImage = new ImageData(BitmapFactory.decodeByteArray(image, 0, image.length), image);
                finishWith(RESULT_OK, new Intent().setData(data.getData()));
            } catch (IOException e) {
                DimeLog.w("Cannot read the picked image: " + e);
                finishWith(RESULT_CANCELED, null);
            }
        } else {
            // An OK camera result has no data here, since the photo is in the file the helper
            // created. A picker result without a Uri cancels.
            finishWith(requestCode == CAMERA_REQUEST ? RESULT_OK : RESULT_CANCELED, null);
        }
    }

    private void finishWith(int resultCode, Intent data) {
        // setResult must come before finish for the caller to receive it.
        setResult(resultCode, data);
        finish();
    }
}
