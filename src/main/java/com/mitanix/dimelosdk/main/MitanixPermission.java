/*
 * Checks whether a runtime permission is granted and, if it is not, runs a small per-permission
 * state machine that moves between requesting the permission and showing an explanation dialog.
 * Each permission's state lives in a static array that is built lazily and indexed by the
 * Permission ordinal, so the array order must match the enum order. The ordinal is also used as
 * the request code, so a result handler can map it back with Permission.values()[requestCode]. A
 * false return means a request or dialog is pending, and the caller is expected to call again once
 * the result arrives.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitanix.dimelosdk.R;

public class MitanixPermission extends AppCompatActivity {

    // Kept across calls so that each permission remembers its last request step
    private static PermissionInfo[] permissionsInfo;

    /**
     * Activity variant; returns true only when the permission is already granted.
     */
    public static Boolean askPermission(final Activity activity,final Permission permission){

        int permissionOrdinal= permission.ordinal();
        PermissionInfo[] permissionInfos = getPermissionsInfo(activity);
        PermissionInfo permissionInfo = permissionInfos[permissionOrdinal];

        // Check whether the permission is already granted
        int can = ContextCompat.checkSelfPermission(activity, permissionInfo.androidPermission);

        if (can == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        else{
            // Trace from the initial askWithoutExplanation: the first call usually has no
            // rationale, so it requests. After a denial, the rationale is true, so the dialog is
            // shown and the state becomes displayExplanation. Tapping yes re-enters here,
            // requests, and moves the state to askWithExplanation. The request after that resets
            // the state to askWithoutExplanation, so the dialog can appear again.
            if ( (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionInfo.androidPermission)
                    && permissionInfo.lastStep == PermissionInfo.step.askWithoutExplanation)
                    ) {

                display_explanation(activity, permission, permissionInfo);
                permissionInfo.lastStep = PermissionInfo.step.displayExplanation;
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permissionInfo.androidPermission},
                        permissionOrdinal);
                permissionInfo.lastStep = (permissionInfo.lastStep == PermissionInfo.step.displayExplanation ? PermissionInfo.step.askWithExplanation : PermissionInfo.step.askWithoutExplanation);
            }
        }

        return false;
    }

    /**
     * Same state machine as the Activity variant, but the rationale check and the request go
     * through the fragment.
     */
    public static Boolean askPermission(final Fragment fragment,final Permission permission){

        int permissionOrdinal= permission.ordinal();
        PermissionInfo[] permissionInfos = getPermissionsInfo(fragment.getActivity());
        PermissionInfo permissionInfo = permissionInfos[permissionOrdinal];

        // Check whether the permission is already granted
        int can = ContextCompat.checkSelfPermission(fragment.getActivity(), permissionInfo.androidPermission);

        if (can == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        else{
            if ( (fragment.shouldShowRequestPermissionRationale(permissionInfo.androidPermission)
                    && permissionInfo.lastStep == PermissionInfo.step.askWithoutExplanation)
                    ) {

                display_explanation(fragment.getActivity(), permission, permissionInfo);
                permissionInfo.lastStep = PermissionInfo.step.displayExplanation;
            } else {

                // When there is a parent fragment, the request goes through it, so that parent
                // receives onRequestPermissionsResult.
                if (fragment.getParentFragment() != null) {
                    fragment.getParentFragment().requestPermissions(
                            new String[]{permissionInfo.androidPermission},
                            permissionOrdinal);
                } else {
                    fragment.requestPermissions(
                            new String[]{permissionInfo.androidPermission},
                            permissionOrdinal);
                }
                permissionInfo.lastStep = (permissionInfo.lastStep == PermissionInfo.step.displayExplanation ? PermissionInfo.step.askWithExplanation : PermissionInfo.step.askWithoutExplanation);
            }
        }

        return false;
    }

    /**
     * The context is used only on the first call; later calls return the cached array whatever
     * context is passed.
     */
    private static PermissionInfo[] getPermissionsInfo(Context context) {
        if (permissionsInfo == null) {
            // Each entry pairs an Android permission with the explanation string resource id
            // returned by Mitanix for it. The positions follow Permission: CAMERA, LOCATION,
            // WRITE_EXTERNAL_STORAGE.
            permissionsInfo = new PermissionInfo[]{ new PermissionInfo(Manifest.permission.CAMERA, Mitanix.getInstance().getStringIdentifier(context, "permission_camera_explanation", R.string.rc_permission_camera_explanation)),
                    new PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION, Mitanix.getInstance().getStringIdentifier(context, "permission_location_explanation", R.string.rc_permission_location_explanation)),
                    new PermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE, Mitanix.getInstance().getStringIdentifier(context, "permission_library_explanation", R.string.rc_permission_library_explanation))
            };
        }
        return permissionsInfo;
    }

    /**
     * Mutable state for one permission: the Android permission string, the explanation resource id
     * and the last step taken.
     */
    private static class PermissionInfo {
        String androidPermission;
        int explanation;
        enum step {
            displayExplanation,
            askWithoutExplanation,
            askWithExplanation
        }
        step lastStep = step.askWithoutExplanation;

        PermissionInfo(String androidPermission, int explanation) {
            this.androidPermission = androidPermission;
            this.explanation = explanation;
        }
    }

    public enum Permission {
        CAMERA,
        LOCATION,
        WRITE_EXTERNAL_STORAGE
    }

    /**
     * The yes button calls askPermission again; because lastStep is already displayExplanation by
     * then, that call goes straight to the system request.
     */
    private static void display_explanation(Activity activity, final Permission permission, PermissionInfo permissionInfo) {
        new AlertDialog.Builder(activity)
                .setTitle(Mitanix.getInstance().getString(activity, "permission_explanation_title", R.string.rc_permission_explanation_title))
                .setMessage(activity.getResources().getString(permissionInfo.explanation))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MitanixPermission.askPermission(activity, permission);
                        }
                }).show();
    }
}
