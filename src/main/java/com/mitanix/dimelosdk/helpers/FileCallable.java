package com.mitanix.dimelosdk.helpers;

import android.net.Uri;

/**
 * Told of a file once it is ready, by the Uri that other apps can read it through.
 */
public interface FileCallable {
    void onCompleted(Uri uri);
}
