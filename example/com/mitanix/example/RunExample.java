/*
 * Builds a launch intent that carries the host name, API key and user identifier (from system
 * properties, with local defaults) and a fixed user name, then starts ExampleHostActivity with it
 * under Robolectric. It then waits until the message list shows rows or the retries run out. It
 * prints one line per row, made of that row's visible text fields.
 */
package com.mitanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Runs the example host app under Robolectric against a chat server, and prints what the message
 * list shows. See README.md: mvn -q test -Dtest=RunExample -Dmitanix.host=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("mitanix_host_name", System.getProperty("mitanix.host", "http://localhost:8080"))
                .putExtra("mitanix_api_key", System.getProperty("mitanix.key", "example-key"))
                .putExtra("mitanix_user_identifier", System.getProperty("mitanix.user", "example-user"))
                .putExtra("mitanix_user_name", "Example user");
        ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.message_list);
        // There are at most 100 rounds of 50 ms real sleep each, so the wait lasts about five
        // seconds of wall time at most. It stops at the first round that finds a row, and prints
        // nothing if none ever appears.
        for (int wait = 0; wait < 100 && list.getChildCount() == 0; wait++) {
            Thread.sleep(50);
            // The real sleep lets work on other threads go on, and idling the main looper runs the
            // tasks queued on it, such as posted results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int id : new int[]{R.id.mitanix_agent_name, R.id.mitanix_message_text, R.id.mitanix_attachment_file_name, R.id.mitanix_date}) {
                TextView text = row.findViewById(id);
                // Hidden fields are skipped, so a row that shows only its text and date prints as
                // "text | date".
                if (text.getVisibility() == View.VISIBLE) {
                    line.append(line.length() == 0 ? "" : " | ").append(text.getText());
                }
            }
            System.out.println(line);
        }
    }
}
