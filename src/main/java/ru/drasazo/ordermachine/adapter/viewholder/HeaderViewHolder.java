/*
 * Caches the title TextView of a section header row, found once by id when the holder is made, so
 * binding a recycled header only sets its text.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

/**
 * Holds the title of a section header row.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvTitle;

    public HeaderViewHolder(View view) {
        super(view);

        tvTitle = view.findViewById(R.id.header_title);
    }
}
