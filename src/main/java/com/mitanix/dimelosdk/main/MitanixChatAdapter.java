/*
 * Binds each Message of a plain list to a row of mitanix_row_message. The sender type picks the
 * alignment, bubble drawable, padding and text colour from the Chat.Customization, and the same
 * settings style the agent name, text and date. Attachments show an image through Picasso or a
 * file name, and tapping the bubble opens the attachment full screen through the Chat. Binding row
 * 0 runs a callback that loads older messages, and the failed mark asks DataManager to resend
 * queued messages.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.Models.Message;
import com.mitanix.dimelosdk.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

/**
 * The rows of the message list: user messages on the right, agent messages on the left under the
 * agent's name, system messages in the middle, each in the bubble and colours of the Customization.
 */
class MitanixChatAdapter extends RecyclerView.Adapter<MitanixChatAdapter.ViewHolder> {
    /**
     * Looks up the row's views once per inflated row, so recycled rows skip findViewById. The root
     * view is cast to LinearLayout, so the layout's root must be one.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final TextView agentName;
        final LinearLayout bubble;
        final TextView text;
        final ImageView image;
        final TextView fileName;
        final TextView date;
        final ImageView failed;

        ViewHolder(View view) {
            super(view);
            row = (LinearLayout) view;
            agentName = view.findViewById(R.id.mitanix_agent_name);
            bubble = view.findViewById(R.id.mitanix_bubble);
            text = view.findViewById(R.id.mitanix_message_text);
            image = view.findViewById(R.id.mitanix_attachment_image);
            fileName = view.findViewById(R.id.mitanix_attachment_file_name);
            date = view.findViewById(R.id.mitanix_date);
            failed = view.findViewById(R.id.mitanix_failed_image_view);
        }
    }

    private final Chat mChat;
    private final Mitanix.MitanixInternal mApiInstance;
    private final Chat.Customization mCustomization;
    private final List<Message> mMessages;
    /**
     * Runs each time row 0 is bound, which happens when the list is scrolled to its top.
     */
    private final Runnable mLoadOlder;

    MitanixChatAdapter(Chat chat, Mitanix.MitanixInternal apiInstance, Chat.Customization customization,
                       List<Message> messages, Runnable loadOlder) {
        mChat = chat;
        mApiInstance = apiInstance;
        mCustomization = customization;
        // The adapter reads the list it was given directly, so rows change only after the owner
        // notifies it of edits to that list.
        mMessages = messages;
        mLoadOlder = loadOlder;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Row 0 can be bound many times while the user scrolls, so the loader runnable must cope
        // with repeated calls.
        if (position == 0) {
            mLoadOlder.run();
        }
        final Message message = mMessages.get(position);
        final Context context = holder.itemView.getContext();
        Chat.Customization c = mCustomization;
        // Locations use the attachment bubble as well, though they carry no file.
        boolean attached = message.hasAttachments() || message.hasLocation();

        Chat.Customization.Padding padding;
        int textColor;
        // Any message that is neither user nor system falls through to the agent branch on the
        // left.
        if (message.isUser()) {
            holder.row.setGravity(Gravity.END);
            holder.bubble.setBackground(attached ? c.getUserAttachmentBubbleDrawable(context) : c.getUserMessageBubbleDrawable(context));
            padding = attached ? c.userAttachmentBubblePadding : c.userMessageBubblePadding;
            textColor = c.userMessageTextColor;
        } else if (message.isSystem()) {
            holder.row.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.bubble.setBackground(attached ? c.getSystemAttachmentBubbleDrawable(context) : c.getSystemMessageBubbleDrawable(context));
            padding = attached ? c.systemAttachmentBubblePadding : c.systemMessageBubblePadding;
            textColor = c.systemMessageTextColor;
        } else {
            holder.row.setGravity(Gravity.START);
            holder.bubble.setBackground(attached ? c.getAgentAttachmentBubbleDrawable(context) : c.getAgentMessageBubbleDrawable(context));
            padding = attached ? c.agentAttachmentBubblePadding : c.agentMessageBubblePadding;
            textColor = c.agentMessageTextColor;
        }
        // Padding is set on every bind, because a recycled row keeps the padding of its previous
        // message.
        holder.bubble.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // The name shows only for agent messages that carry one. setText still runs with null so a
        // recycled row does not keep an old name.
        boolean showAgentName = !message.isUser() && !message.isSystem() && message.agentName != null;
        holder.agentName.setVisibility(showAgentName ? View.VISIBLE : View.GONE);
        holder.agentName.setText(message.agentName);
        holder.agentName.setPadding(c.agentNamePadding.left, c.agentNamePadding.top, c.agentNamePadding.right, c.agentNamePadding.bottom);
        style(holder.agentName, c.agentNameColor, c.agentNameTextSize, c.agentNameFont);

        // Locale.US keeps the decimal point a "." on any device. Latitude 48.8566 and longitude
        // 2.3522 give "48.85660, 2.35220".
        String text = message.hasLocation()
                ? String.format(Locale.US, "%.5f, %.5f", message.location.latitude, message.location.longitude)
                : message.body;
        // A message with no body and no location hides the text view.
        holder.text.setVisibility(text == null ? View.GONE : View.VISIBLE);
        holder.text.setText(text);
        style(holder.text, textColor, message.isSystem() ? c.systemMessageTextSize : c.messageTextSize,
                message.isSystem() ? c.systemMessageFont : c.messageFont);

        // Image attachments load through Picasso with a placeholder shown meanwhile.
        boolean image = message.hasAttachments() && message.attachment.isImage();
        holder.image.setVisibility(image ? View.VISIBLE : View.GONE);
        if (image) {
            Picasso.with(context).load(message.attachment.dataURL).placeholder(R.drawable.gallery_placeholder).into(holder.image);
        }
        // Only attachments that are not images show their file name.
        holder.fileName.setVisibility(message.hasAttachments() && !image ? View.VISIBLE : View.GONE);
        if (message.hasAttachments()) {
            holder.fileName.setText(message.attachment.fileName);
            holder.fileName.setTextColor(textColor);
            // Setting a click listener also makes the bubble clickable.
            holder.bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mChat.displayAttachementFullScreen(view, message.attachment);
                }
            });
        } else {
            // The listener of an earlier attachment row would stay on a recycled row.
            // setClickable(false) must follow the null listener, because setOnClickListener(null)
            // leaves the view clickable.
            holder.bubble.setOnClickListener(null);
            holder.bubble.setClickable(false);
        }

        // DateUtils.formatDateTime takes milliseconds since the epoch, so message.date is read in
        // that unit.
        holder.date.setText(DateUtils.formatDateTime(context, message.date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        style(holder.date, c.dateTextColor, c.dateTextSize, c.dateFont);

        // Tapping the failed mark sends the waiting messages again.
        holder.failed.setVisibility(message.waitingForSync ? View.VISIBLE : View.GONE);
        // The listener below is set on every row but can only be tapped where waitingForSync shows
        // the mark. A tap sends every queued message, not only this row's.
        holder.failed.setColorFilter(c.errorIconColor);
        holder.failed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mApiInstance.dataManager.takeCareOfMessagesWaitingForSync();
            }
        });
    }

    /**
     * Sizes are set in pixels, so the Customization text sizes are pixel values, not sp.
     */
    private static void style(TextView view, int color, int size, Typeface font) {
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTypeface(font);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }
}
