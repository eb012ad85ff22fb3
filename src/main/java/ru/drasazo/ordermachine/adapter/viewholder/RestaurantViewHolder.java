/*
 * Draws one restaurant row: always the name, and for a restaurant that is not running a dimmed
 * title plus a subtitle with the reopening date. closedTill arrives in
 * Restaurant.DATE_SENDING_FORMAT and is reformatted with DATE_DISPLAYING_FORMAT before it is put
 * into the closed_till string.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.Date;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Restaurant;

public class RestaurantViewHolder extends RecyclerView.ViewHolder {

    private final TextView tvTitle;
    private final TextView tvSubtitle;

    public RestaurantViewHolder(View view) {
        super(view);

        tvTitle = view.findViewById(R.id.item_restaurant_title);
        tvSubtitle = view.findViewById(R.id.item_restaurant_subtitle);
    }

    public void bindWith(Restaurant restaurant, Context context) {
        tvTitle.setText(restaurant.getName());

        // Both branches set the title color and the subtitle visibility, so a row recycled from a
        // closed restaurant does not keep its grey title or old subtitle.
        if (restaurant.isRunning()) {
            tvSubtitle.setVisibility(View.GONE);
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_black));
        } else {
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_disabled));

            String closedTill = restaurant.getClosedTill();
            String preparedDate = null;

            if (closedTill != null) {
                try {
                    Date date = Restaurant.DATE_SENDING_FORMAT.parse(closedTill);
                    preparedDate = Restaurant.DATE_DISPLAYING_FORMAT.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A missing or unparseable closedTill hides the subtitle instead of showing raw text;
            // the row still reads as closed through the disabled title color.
            if (preparedDate != null) {
                tvSubtitle.setText(context.getString(R.string.closed_till, preparedDate));
                tvSubtitle.setVisibility(View.VISIBLE);
            } else {
                tvSubtitle.setVisibility(View.GONE);
            }
        }
    }
}
