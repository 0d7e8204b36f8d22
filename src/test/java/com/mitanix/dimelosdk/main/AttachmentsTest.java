/*
 * Drives the chat's attachment footer end to end on Robolectric, through the example host activity
 * and a stub server: the in-footer gallery, the camera, the system picker, the device location,
 * opening received images and documents, and asking for a missing permission. Chat hands each
 * footer action to StartAndValidateAttachmentProvider, started for a result. The tests find that
 * start and build the provider from its intent. They feed it the result its own request would get,
 * pass its result back to the chat, and then check what the server stored. Each test starts from
 * two fresh images in a fake media provider.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.CameraIntentHelper;
import com.mitanix.example.ExampleHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.MitanixServer;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends ChatTestSupport {
    /**
     * Replaced in each setUp with the application of the current test.
     */
    Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The image list is static, so without clearing it would still hold the previous test's
        // entries.
        FakeMediaProvider.IMAGES.clear();
        // Order matters: the gallery test sends row 0 as beach.png, and the picker test expects
        // media id 2 to be city.png.
        for (String name : new String[]{"beach.png", "city.png"}) {
            FakeMediaProvider.IMAGES.add(FakeMediaProvider.writeImage(new File(app.getCacheDir(), name)));
        }
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // FileProvider keeps the roots of the first test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, hence setAccessible and get with no instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Opens the footer with storage access and the given permissions granted.
     */
    ExampleHostActivity openFooter(String... granted) {
        // Storage access is granted in every case, and callers add only what their action needs,
        // so a test that grants nothing else sees the camera permission asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(granted);
        ExampleHostActivity activity = open(serverUrl());
        // The attachment button is pressed only once the first fetch is done. The 500 ms after it
        // let the footer finish opening before tests check its position.
        waitFor(() -> dataManager().hasFetchedMessages());
        activity.findViewById(R.id.mitanix_attachment_image_view).performClick();
        advance(500);
        return activity;
    }

    /**
     * Starts the activity that Chat started for a result, as Android would.
     */
    static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // setup() takes the activity through create, start and resume, so the provider acts on the
        // extras Chat put in the intent before the test looks at what it started or returned.
        return Robolectric.buildActivity(type, started(from, type.getName()).intent).setup().get();
    }

    /**
     * The next activity started for a result with this class, past the permission requests.
     */
    static ShadowActivity.IntentForResult started(Activity from, String className) {
        // Peeks rather than pops, so a match stays queued for returnResult. Each earlier entry,
        // such as a permission request or an intent with no component, is popped and skipped.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(from).peekNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && className.equals(next.intent.getComponent().getClassName())) {
                return next;
            }
            shadowOf(from).getNextStartedActivityForResult();
        }
        // Reached when the queue runs dry without a match.
        throw new AssertionError("not started: " + className);
    }

    static void returnResult(Activity from, int resultCode, Intent data) {
        // Pops the oldest request, which must be the provider's launch that started() left in
        // place, and delivers the result under that request's code to the activity's
        // onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(started.intent, resultCode, data);
    }

    static View attachmentRow(ExampleHostActivity activity) {
        for (View row : rows(activity.findViewById(R.id.message_list))) {
            // Returns the first row whose attachment image shows, or null until one does, so
            // callers poll with waitFor.
            if (row.findViewById(R.id.mitanix_attachment_image).getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void aGalleryImageIsSelectedUnselectedAndSentFromTheFooter() {
        ExampleHostActivity activity = openFooter();
        View footer = activity.findViewById(R.id.footer);
        // A translation of 0 means the footer is fully open after openFooter.
        assertEquals(0f, footer.getTranslationY(), 0);
        RecyclerView gallery = activity.findViewById(R.id.gallery_list_view);
        // The gallery lists the two images written in setUp.
        waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getItemCount() == 2);

        View placeholder = activity.findViewById(R.id.mitanix_send_attachment_image_view_placeholder);
        rows(gallery).get(1).findViewById(R.id.image_clickable_frame).performClick();
        rows(gallery);
        advance(1000);
        // Selecting the second image shows the send placeholder and marks its row selected.
        // Selecting it again hides the placeholder.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertTrue(rows(gallery).get(1).isSelected());

        rows(gallery).get(1).findViewById(R.id.image_clickable_frame).performClick();
        rows(gallery);
        advance(1000);
        assertEquals(View.INVISIBLE, placeholder.getVisibility());

        rows(gallery).get(0).findViewById(R.id.image_clickable_frame).performClick();
        rows(gallery);
        advance(1000);
        // Row 0 is beach.png, so that is the name the server must store.
        activity.findViewById(R.id.mitanix_send_button).performClick();
        waitFor(() -> !server.conversation(USER).isEmpty());
        assertEquals("beach.png", server.conversation(USER).get(0).fileName);
        waitFor(() -> attachmentRow(activity) != null);

        advance(500);
        // Back is not consumed after the send. Once the footer is reopened, back closes it, and
        // its translation leaves 0 as it slides away.
        assertFalse(activity.chat.onBackPressed());
        activity.findViewById(R.id.mitanix_attachment_image_view).performClick();
        advance(500);
        assertTrue(activity.chat.onBackPressed());
        advance(500);
        assertTrue(footer.getTranslationY() != 0);
    }

    @Test
    public void aPhotoFromTheCameraIsUploaded() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a fake app that resolves ACTION_IMAGE_CAPTURE, so the capture intent has a
        // handler; its package and class are never run.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File storage = new File(app.getCacheDir(), "sdcard");
        // External storage and its public folders point into the cache dir, and Pictures is
        // created, so the capture file has a place to go.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ExampleHostActivity activity = openFooter(Manifest.permission.CAMERA);

        activity.findViewById(R.id.photo_camera_image_view).performClick();
        StartAndValidateAttachmentProvider provider = startedForResult(activity, StartAndValidateAttachmentProvider.class);
        Intent capture = shadowOf(provider).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.mitanix.dimelosdk.mitanix.fileprovider", output.getAuthority());

        // Plays the camera app's part: the image is written to the path the SDK chose, before the
        // OK result is delivered.
        FakeMediaProvider.writeImage(new File(CameraIntentHelper.getCurrentImagePath()));
        shadowOf(provider).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(provider).getResultCode());
        // The provider's OK is passed back to the chat, which then uploads the photo under a JPEG_
        // name.
        returnResult(activity, Activity.RESULT_OK, null);
        waitFor(() -> !server.conversation(USER).isEmpty());
        assertTrue(server.conversation(USER).get(0).fileName.startsWith("JPEG_"));
    }

    @Test
    public void anImagePickedWithThePickerIsUploaded() {
        ExampleHostActivity activity = openFooter();
        activity.findViewById(R.id.gallery_image_view).performClick();
        StartAndValidateAttachmentProvider provider = startedForResult(activity, StartAndValidateAttachmentProvider.class);
        Intent pick = shadowOf(provider).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/2");
        // Id 2 is the second image in the fake provider, city.png, with the PNG content type.
        shadowOf(provider).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(provider).getResultCode());
        // The provider's own result intent is passed on to the chat unchanged.
        returnResult(activity, Activity.RESULT_OK, shadowOf(provider).getResultIntent());
        waitFor(() -> !server.conversation(USER).isEmpty());
        assertEquals("city.png", server.conversation(USER).get(0).fileName);
        assertEquals("image/png", server.conversation(USER).get(0).contentType);
    }

    @Test
    public void theDeviceLocationIsSentAndNothingWhenNoneIsKnown() {
        ExampleHostActivity activity = openFooter(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is on but has no last known location yet.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        activity.findViewById(R.id.my_location_image_view).performClick();
        StartAndValidateAttachmentProvider provider = startedForResult(activity, StartAndValidateAttachmentProvider.class);
        // With no location known, the provider finishes cancelled and nothing is sent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(provider).getResultCode());
        returnResult(activity, Activity.RESULT_CANCELED, null);

        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The footer is opened again before the second try.
        activity.findViewById(R.id.mitanix_attachment_image_view).performClick();
        advance(500);
        activity.findViewById(R.id.my_location_image_view).performClick();
        provider = startedForResult(activity, StartAndValidateAttachmentProvider.class);
        assertEquals(Activity.RESULT_OK, shadowOf(provider).getResultCode());
        returnResult(activity, Activity.RESULT_OK, null);

        waitFor(() -> !server.conversation(USER).isEmpty());
        // Exactly one message is stored, so the cancelled try sent nothing.
        assertEquals(1, server.conversation(USER).size());
        MitanixServer.StoredMessage stored = server.conversation(USER).get(0);
        assertEquals(48.8566, stored.latitude, 1e-9);
        assertEquals(2.3522, stored.longitude, 1e-9);
        // The row shows both coordinates with five decimals: 48.8566 becomes 48.85660 and 2.3522
        // becomes 2.35220.
        waitFor(() -> rowStrings(activity.findViewById(R.id.message_list)).contains("48.85660, 2.35220"));
    }

    void uploadAsUser(String fileName, String contentType) throws Exception {
        // Posts a file straight to the stub server as USER, outside the SDK, so the chat later
        // fetches it as an existing message. The name and type go in the query string, and the
        // body is the same few bytes for every upload.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + "/messages/attachment?file_name="
                + fileName + "&content_type=" + contentType).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Api-Key", KEY);
        connection.setRequestProperty("X-User-Id", USER);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("%PDF-1.4 report".getBytes());
        }
        // Anything but 200 fails the test here, before any chat is opened.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void anImageOpensFullScreenAndAnotherFileIsViewedOrShared() throws Exception {
        uploadAsUser("photo.png", "image/png");
        uploadAsUser("report.pdf", "application/pdf");
        ExampleHostActivity activity = open(serverUrl());
        waitFor(() -> dataManager().getMessagesList().size() == 2);
        RecyclerView list = activity.findViewById(R.id.message_list);
        // The server's JSON nulls are no text and no agent name: a row shows only the image or file name.
        assertEquals(Arrays.asList(View.GONE, View.GONE), rowTexts(list).stream().map(View::getVisibility).collect(Collectors.toList()));
        // Row 1, the PDF, shows its file name.
        assertEquals(View.VISIBLE, rows(list).get(1).findViewById(R.id.mitanix_attachment_file_name).getVisibility());
        assertNull(dataManager().getMessagesList().get(0).agentName);

        rows(list).get(0).findViewById(R.id.mitanix_bubble).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        // The image row opens the full-screen viewer inside the app rather than another app.
        assertEquals(AttachmentActivity.class.getName(), full.getComponent().getClassName());
        AttachmentActivity viewer = Robolectric.buildActivity(AttachmentActivity.class, full).setup().get();
        TextView title = (TextView) viewer.getSupportActionBar().getCustomView();
        assertEquals("photo.png", title.getText().toString());
        // The viewer's title is a custom action bar view showing the file name in the SDK's title
        // color.
        assertEquals(app.getColor(R.color.mitanix_navigation_bar_title_color), title.getCurrentTextColor());

        // An app views the document.
        controller.pause().resume();
        rows(list).get(1).findViewById(R.id.mitanix_bubble).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The document is opened by its server URL with a jwt query parameter added.
        assertTrue(view.getData().toString().endsWith("report.pdf?jwt=jwt-1"));

        // No app views it: it is downloaded and offered to share.
        shadowOf(app).checkActivities(true);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataScheme("content");
        ComponentName sharer = new ComponentName("com.example.share", "Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        // A fake app accepts ACTION_SEND of content: Uris, so the share intent has a target.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, share);
        controller.pause().resume();
        // Drains earlier starts-for-result so the next one seen is the share.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        rows(list).get(1).findViewById(R.id.mitanix_bubble).performClick();
        // Polled because the document is downloaded before the share starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mitanix.dimelosdk.mitanix.fileprovider", shared.getAuthority());
        // The shared Uri comes from the SDK's file provider and names the downloaded report.pdf.
        assertTrue(shared.getPath().endsWith("report.pdf"));

        // The same in a second chat screen, once the first is closed: its own loading dialog shows.
        controller.pause().stop().destroy();
        ExampleHostActivity second = open(serverUrl());
        waitFor(() -> rows(second.findViewById(R.id.message_list)).size() == 2);
        rows(second.findViewById(R.id.message_list)).get(1).findViewById(R.id.mitanix_bubble).performClick();
        // The dialog's context wraps the activity, so its base context is compared. It must be the
        // second screen, not the destroyed first one.
        assertEquals(second, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMissingPermissionIsAskedExplainedAndTheActionResumesWhenGranted() {
        ExampleHostActivity activity = openFooter();
        activity.findViewById(R.id.photo_camera_image_view).performClick();
        // With only storage granted, the camera click asks for the camera permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // Android asks for a rationale: the explanation comes first, then the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.photo_camera_image_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rc_permission_camera_explanation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the explanation issues the request again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant under the first request's code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting resumes the camera action: the provider is started with its param extra at 0,
        // and the default of -1 would mark a missing extra.
        assertEquals(0, started(activity, StartAndValidateAttachmentProvider.class.getName()).intent.getIntExtra("param", -1));
    }
}
