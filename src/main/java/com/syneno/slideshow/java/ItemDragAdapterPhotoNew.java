/*
 * Binds each ImageNewModel to an item_photo_template row through the draggable base adapter. The
 * row shows a 1-based index and the image at the item's path, and a tap on the row reports the
 * row's current position to the listener set with setOnClickRemoveItemListener.
 */
package com.syneno.slideshow.java;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.syneno.slideshow.R;
import com.syneno.slideshow.fragment.template.ImageNewModel;
import java.util.ArrayList;

/** The template editor's photo strip: one thumbnail per slot, long-press to reorder, tap to change. */
public class ItemDragAdapterPhotoNew extends BaseItemDraggableAdapter<ImageNewModel, BaseViewHolder> {
    public interface OnClickRemoveItemListener {
        void onClick(int position);
    }

    private final Context context;
    private OnClickRemoveItemListener onClickRemoveItemListener;

    public ItemDragAdapterPhotoNew(Context context, ArrayList<ImageNewModel> data) {
        super(R.layout.item_photo_template, data);
        this.context = context;
    }

    public void setOnClickRemoveItemListener(OnClickRemoveItemListener listener) {
        this.onClickRemoveItemListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, ImageNewModel item) {
        TextView index = helper.getView(R.id.tvPhotoIndex);
        // The index comes from the adapter position, not from the item, so it only changes when a
        // row is rebound; position 0 shows as 1.
        index.setText(String.valueOf(helper.getAdapterPosition() + 1));
        Glide.with(context).load(item.getPath()).into((ImageView) helper.getView(R.id.imvPhoto));
        helper.itemView.setOnClickListener(v -> {
            // The position is read at tap time because the row may have moved since binding; -1
            // (no position), as during removal, is skipped by the check below.
            int position = helper.getAdapterPosition();
            if (onClickRemoveItemListener != null && position >= 0) onClickRemoveItemListener.onClick(position);
        });
    }
}
