package com.mitanix.dimelosdk.helpers.attachments;

import android.content.Context;

import com.mitanix.dimelosdk.R;

/**
 * Which attachments the host app offers: bool resources that it may override, all on by default.
 */
public class AttachmentsState {
    /**
     * The application context of the last call that had one, for the checks called without.
     */
    private static Context sContext;

    private static boolean isEnabled(Context context, int resId) {
        sContext = context.getApplicationContext();
        return sContext.getResources().getBoolean(resId);
    }

    public static boolean isAttachmentsEnabled(Context context) {
        return isEnabled(context, R.bool.mitanix_attachments_enabled);
    }

    public static boolean isLibraryAttachmentEnabled() {
        return sContext == null || isEnabled(sContext, R.bool.mitanix_library_attachment_enabled);
    }

    public static boolean isCameraAttachmentEnabled(Context context) {
        return isEnabled(context, R.bool.mitanix_camera_attachment_enabled);
    }

    public static boolean isLocationAttachmentEnabled(Context context) {
        return isEnabled(context, R.bool.mitanix_location_attachment_enabled);
    }
}
