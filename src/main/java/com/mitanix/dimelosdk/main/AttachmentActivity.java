/*
 * Shows one image full screen, loaded by Picasso from the dataURL extra. The action bar shows a
 * custom title with the file name in the passed colour and, when one was passed, the passed font.
 * Every style value comes from extras keyed by Chat's constants. The tinted up arrow closes the
 * screen.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DrawableGenerator;
import com.mitanix.dimelosdk.utilities.MitanixBinder;
import com.squareup.picasso.Picasso;

/**
 * Shows an image attachment full screen, under its file name, in the navigation bar colours and
 * font of the chat's Customization.
 */
public class AttachmentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The ImageView is the whole content view, with no layout around it.
        setContentView(imageView);
        Picasso.with(this).load(extras.getString("dataURL")).into(imageView);

        TextView title = new TextView(this);
        title.setText(extras.getString(Chat.FILE_NAME_ARG));
        title.setTextSize(20);
        // getInt gives 0 when the extra is missing, which is a fully transparent colour.
        title.setTextColor(extras.getInt(Chat.NAVIGATION_BAR_TITLE_COLOR));
        // A Typeface is not Parcelable, so it comes wrapped in a MitanixBinder. Any other binder,
        // or none, leaves the default font.
        IBinder font = extras.getBinder(Chat.NAVIGATION_BAR_TITLE_FONT);
        if (font instanceof MitanixBinder) {
            title.setTypeface(((MitanixBinder) font).getTypeface(), Typeface.NORMAL);
        }
        // The window title still gets the file name, although the bar shows the custom view in its
        // place.
        setTitle(title.getText());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // This is AppCompat's back arrow, tinted with the passed item tint colour.
        actionBar.setHomeAsUpIndicator(DrawableGenerator.getTintedDrawableWithColor(this,
                R.drawable.abc_ic_ab_back_material, extras.getInt(Chat.NAVIGATION_BAR_ITEM_TINT_COLOR)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
