/*
 * Holds a dish card in the menu grid. bindWith loads the dish photo with Picasso, scaled with fit
 * and centerCrop to the image view's size, then sets the name and picks the stop icon. The caller
 * supplies the stop card's click handler separately through setOnStopClickListener.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Dish;

public class MenuDishViewHolder extends RecyclerView.ViewHolder {

    public static final int CELL_WIDTH = 180;
    public static final int CELL_MARGIN = 16;

    public final ImageView ivDishImage;
    public final TextView tvDishName;

    public final ImageView ivStopIcon;
    public final CardView cvStop;

    public MenuDishViewHolder(View view) {
        super(view);

        ivDishImage = view.findViewById(R.id.item_menu_dish_card_image);
        tvDishName = view.findViewById(R.id.item_menu_dish_card_title);
        cvStop = view.findViewById(R.id.item_menu_dish_card_stopCard);
        ivStopIcon = view.findViewById(R.id.item_menu_dish_card_stopIcon);
    }

    public void bindWith(Dish dish, Context context) {
        // The photo URL is built with the Context, and Picasso replaces any pending load into the
        // same ImageView, so a recycled card ends up with the new dish's photo.
        Picasso.get()
                .load(dish.getPhoto().getUrl(context))
                .fit()
                .centerCrop()
                .into(ivDishImage);

        tvDishName.setText(dish.getName());

        // The stop icon is chosen from isAvailable() on every bind, so a recycled card does not
        // keep the previous dish's icon. It is lit while some restaurant lacks the dish.
        ivStopIcon.setImageResource(dish.isAvailable() ? R.drawable.ic_stop_dish_disabled : R.drawable.ic_stop_dish);
    }

    /**
     * Taps anywhere on the stop card, not only on its icon, go to this listener; passing null
     * removes it.
     */
    public void setOnStopClickListener(View.OnClickListener onStopClickListener) {
        cvStop.setOnClickListener(onStopClickListener);
    }
}
