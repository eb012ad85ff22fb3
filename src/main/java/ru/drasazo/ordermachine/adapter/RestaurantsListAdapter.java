/*
 * Feeds a RecyclerView with restaurant rows. setData replaces the whole backing list and refreshes
 * every row, and onCreateViewHolder inflates a row layout. onBindViewHolder hands each Restaurant
 * to RestaurantViewHolder, along with the adapter's Context for colors and strings. Row taps go to
 * an optional ItemClickListener, which can be set or replaced at any time.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.RestaurantViewHolder;
import ru.drasazo.ordermachine.model.Restaurant;

public class RestaurantsListAdapter extends RecyclerView.Adapter<RestaurantViewHolder> {

    /**
     * The adapter's own list of shown items; setData clears and refills it, so later changes to
     * the caller's collection do not reach the list.
     */
    private ArrayList<Restaurant> restaurants = new ArrayList<>();
    private Context context;
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(Restaurant restaurant, int position);
    }

    public RestaurantsListAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RestaurantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant, parent, false);
        return new RestaurantViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RestaurantViewHolder holder, int position) {
        Restaurant restaurant = restaurants.get(position);
        holder.bindWith(restaurant, context);
        // The listener field is read when the row is tapped, not when it is bound, so a listener
        // set after binding still receives taps.
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null)
                itemClickListener.onItemClick(restaurant, position);
        });
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    public void setData(Collection<Restaurant> data) {
        restaurants.clear();
        // A null collection leaves the list empty rather than failing, and the refresh still runs.
        if (data != null) {
            restaurants.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
