/*
 * Holds the icon and title views of a menu category row, looked up once when the row is created so
 * binding code can set them directly.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

public class MenuCategoryViewHolder extends RecyclerView.ViewHolder {
    public final ImageView ivIcon;
    public final TextView tvTitle;

    public MenuCategoryViewHolder(View view) {
        super(view);

        ivIcon = view.findViewById(R.id.item_menu_category_image);
        tvTitle = view.findViewById(R.id.item_menu_category_title);
    }
}
