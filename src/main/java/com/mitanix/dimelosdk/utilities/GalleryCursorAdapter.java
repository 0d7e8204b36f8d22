/*
 * RecyclerView adapter over a MediaStore image cursor that shows each image's DATA path as a
 * thumbnail loaded with Picasso. It tracks one selected row by position and path. Clicks go
 * through selectAndNotify, which rebinds the affected rows; binding the selected row is what
 * reports onSelected to the listener.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.helpers.DimeLog;
import com.squareup.picasso.Picasso;

public class GalleryCursorAdapter extends CursorRecyclerViewAdapter<GalleryCursorAdapter.ViewHolder> {
    public interface GalleryCursorListener {
        void onSelected(String path);
        void onUnselected(String path, boolean differentItem);
    }

    private final GalleryCursorListener mOnClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mImageView;
        public final View mImageClickableFrame;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.image);
            mImageClickableFrame = view.findViewById(R.id.image_clickable_frame);
        }
    }

    public GalleryCursorAdapter(Cursor cursor, GalleryCursorListener listener) {
        super(cursor);
        mOnClickListener = listener;
        selectedItem = -1;
        selectedPath = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitanix_row_gallery_linear, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position, final Cursor cursor) {
        // The cursor projection must include DATA; otherwise getColumnIndexOrThrow throws.
        final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

        // With no listener, rows are not clickable and no selection is shown.
        if (mOnClickListener != null) {
            holder.mImageClickableFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAndNotify(position, path);
                }
            });

            // onSelected fires here, on bind, so it is repeated each time the selected row is
            // rebound, for example after scrolling.
            if (selectedItem == position) {
                holder.itemView.setSelected(true);
                mOnClickListener.onSelected(path);
            } else {
                holder.itemView.setSelected(false);
            }
        }
        holder.mImageView.setContentDescription(getString(holder.mImageView.getContext(), "row_gallery_img", R.string.rc_row_gallery_img));
        Picasso.with(holder.mImageView.getContext()).load("file://" + path).fit().centerCrop().placeholder(R.drawable.gallery_placeholder).into(holder.mImageView);
    }

    private String getString(Context context, String id, int resId) {
        // A resource named without the "rc_" prefix wins if the app defines one, and a warning is
        // logged; otherwise the rc_ resource is used.
        if(context.getResources().getIdentifier(id, "string", context.getPackageName()) != 0){
            DimeLog.w(id+" key is deprecated, please use rc_" + id);
            return context.getString(context.getResources().getIdentifier(id, "string", context.getPackageName()));
        }
        return context.getString(resId);
    }


    private int selectedItem;
    private String selectedPath;

    /**
     * Trace with row 2 selected and a tap on row 5: row 2 is rebound, onUnselected(path2, true) is
     * called, and row 5 becomes selected and is rebound, which fires onSelected. Tapping row 5
     * again calls onUnselected(path5, false) and clears the selection.
     */
    void selectAndNotify(int position, String path) {
        if (selectedItem != -1) {
            notifyItemChanged(selectedItem);
            if (selectedPath != null) {
                mOnClickListener.onUnselected(selectedPath, selectedItem != position);
            }
        }

        if (selectedItem == position) {
            selectedItem = -1;
            selectedPath = null;
        }
        else {
            selectedItem = position;
            selectedPath = path;
            notifyItemChanged(position);
        }
    }

    /**
     * Passing the current position takes the clearing branch; with nothing selected, both values
     * stay -1 and nothing is notified.
     */
    public void unselectedAllView() {
        selectAndNotify(selectedItem, null);
    }
}
