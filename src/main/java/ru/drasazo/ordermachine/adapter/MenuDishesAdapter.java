/*
 * Shows dishes as cards, each filled by MenuDishViewHolder.bindWith using the adapter's context. A
 * stop click is forwarded to an optional listener along with the dish, its bind-time position and
 * the clicked view. setData replaces the list wholesale and refreshes every card.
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
import ru.drasazo.ordermachine.adapter.viewholder.MenuDishViewHolder;
import ru.drasazo.ordermachine.model.Dish;

public class MenuDishesAdapter extends RecyclerView.Adapter<MenuDishViewHolder> {

    public interface OnStopClickListener {
        void onStopClick(@NonNull Dish dish, int position, View view);
    }

    private final Context context;
    private final ArrayList<Dish> items = new ArrayList<>();
    private OnStopClickListener onStopClickListener;

    public MenuDishesAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public MenuDishViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_dish_card, parent, false);
        return new MenuDishViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuDishViewHolder holder, int position) {
        Dish dish = items.get(position);
        holder.bindWith(dish, context);
        // The listener is checked when the click happens, so one set after binding still receives
        // clicks, and a missing one makes the click do nothing.
        holder.setOnStopClickListener(view -> {
            if (onStopClickListener != null)
                onStopClickListener.onStopClick(dish, position, view);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null collection leaves the list empty.
     */
    public void setData(Collection<Dish> collection) {
        items.clear();
        if (collection != null)
            items.addAll(collection);

        notifyDataSetChanged();
    }

    public void setOnStopClickListener(OnStopClickListener listener) {
        this.onStopClickListener = listener;
    }
}
