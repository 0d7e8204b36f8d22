package com.mitanix.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.main.Chat;
import com.mitanix.dimelosdk.main.Mitanix;

/**
 * An example host app's screen: it sets the SDK up once per process, configured from its intent
 * extras (the mitanix_* keys that ReplyBroadcastReceiver reads too), and shows the chat.
 */
public class ExampleHostActivity extends AppCompatActivity {
    public Chat chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        Intent intent = getIntent();
        // The SDK is set up once per process: a rotation keeps it, and the Chat that it retains.
        if (!Mitanix.isInstantiated()) {
            Mitanix.setup(this);
            Mitanix.getInstance().fillMitanixWithParameters(
                    intent.getStringExtra("mitanix_device_token"),
                    intent.getStringExtra("mitanix_api_key"),
                    intent.getBooleanExtra("mitanix_debug", false),
                    intent.getStringExtra("mitanix_api_secret"),
                    intent.getStringExtra("mitanix_domain_name"),
                    intent.getStringExtra("mitanix_host_name"),
                    intent.getStringExtra("mitanix_messageContext_info"),
                    intent.getStringExtra("mitanix_authentication_info"),
                    intent.getStringExtra("mitanix_user_identifier"),
                    intent.getStringExtra("mitanix_user_name"),
                    intent.getStringExtra("mitanix_jwt"));
        }
        super.onCreate(savedInstanceState);

        chat = (Chat) getSupportFragmentManager().findFragmentByTag("chat");
        if (chat == null) {
            chat = new Chat();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat, "chat").commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (!chat.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
