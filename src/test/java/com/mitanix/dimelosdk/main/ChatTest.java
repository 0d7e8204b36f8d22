package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestSupport {
    @Test
    public void chatShowsItsFieldAndSendButtonInAnAppCompatHost() {
        ExampleHostActivity activity = open(serverUrl());
        assertNotNull(activity.findViewById(R.id.mitanix_message_field));
        assertNotNull(activity.findViewById(R.id.mitanix_send_button));
    }

    @Test
    public void openingAnEmptyChatShowsTheWelcomeMessage() {
        ExampleHostActivity activity = open(serverUrl());
        waitFor(() -> dataManager().getMessagesList().size() == 1);
        assertEquals("system", dataManager().getMessagesList().get(0).type);
        assertEquals(Arrays.asList("Welcome!"), rowStrings(activity.findViewById(R.id.message_list)));
    }
}
