// Stand-in for BRVAH 2.x com.chad.library.adapter.base.BaseViewHolder: a ViewHolder with a view lookup.
package com.chad.library.adapter.base;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        return (T) itemView.findViewById(viewId);
    }
}
