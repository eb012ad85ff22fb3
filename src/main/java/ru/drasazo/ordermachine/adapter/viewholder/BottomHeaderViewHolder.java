package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The divider row between the inbox orders and the accepted ones.
 */
public class BottomHeaderViewHolder extends RecyclerView.ViewHolder {

    public BottomHeaderViewHolder(View view) {
        super(view);
    }
}
