/*
 * Downloads the document at a URL into a fixed folder under the app's private files on a new
 * thread. Then, on the UI thread, it builds a content Uri for the saved file and passes it to the
 * callback. A failed download is only logged, and the callback is not called.
 */
package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.net.Uri;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.FileCallable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a document into the app's files, off the UI thread, and hands its MitanixFileProvider
 * Uri to the callback on the UI thread.
 */
public class ShareDocTask {
    private final Activity mActivity;
    private final FileCallable mCallback;

    public ShareDocTask(Activity activity, FileCallable callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * @param params the document's URL, then its file name
     */
    public void execute(final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(mActivity.getFilesDir(), "mitanix_documents");
                // Only the last path segment of the given name is kept, so "docs/report.pdf" is
                // saved as mitanix_documents/report.pdf. A later download of the same name
                // replaces the earlier file.
                final File file = new File(dir, new File(params[1]).getName());
                try (InputStream in = new URL(params[0]).openStream()) {
                    // The folder is made only after the connection has opened, so a URL that fails
                    // to open leaves no folder behind.
                    dir.mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    DimeLog.w("Cannot download " + params[1] + ": " + e);
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The authority is the host package plus a fixed suffix: for package
                        // com.mitanix.dimelosdk it is com.mitanix.dimelosdk.mitanix.fileprovider.
                        Uri uri = MitanixFileProvider.getUriForFile(mActivity,
                                mActivity.getPackageName() + ".mitanix.fileprovider", file);
                        mCallback.onCompleted(uri);
                    }
                });
            }
        }).start();
    }
}
