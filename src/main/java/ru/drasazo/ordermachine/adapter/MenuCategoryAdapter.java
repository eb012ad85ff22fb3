/*
 * Displays dish categories as rows, each with a round image loaded by Picasso and the category
 * name, and reports taps to a click listener. setData replaces the list and refreshes every row.
 * onBindViewHolder loads each category's square photo URL into the icon, showing a placeholder
 * until it arrives and running it through the shared circle transformation.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.MenuCategoryViewHolder;
import ru.drasazo.ordermachine.model.DishCategory;
import ru.drasazo.ordermachine.util.picasso.BorderedCircleTransformation;

public class MenuCategoryAdapter extends RecyclerView.Adapter<MenuCategoryViewHolder> {

    public interface ItemClickListener {
        void onItemClick(DishCategory dishCategory, int position);
    }

    private final Context context;
    private final ArrayList<DishCategory> items = new ArrayList<>();
    /**
     * One transformation instance is shared by every image load.
     */
    private final BorderedCircleTransformation circleTransformation;
    private ItemClickListener itemClickListener;

    public MenuCategoryAdapter(Context context) {
        this.context = context;
        this.circleTransformation = new BorderedCircleTransformation();
    }

    @NonNull
    @Override
    public MenuCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_category, parent, false);
        return new MenuCategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MenuCategoryViewHolder holder, int position) {
        DishCategory category = items.get(position);

        // fit() scales the image to the measured size of ivIcon and centerCrop fills that area by
        // cropping the overflow; R.drawable.ic_dish shows until the load completes.
        Picasso.get().load(category.getPhoto().getSquareUrl(context))
            .placeholder(R.drawable.ic_dish)
            .fit()
            .centerCrop()
            .transform(circleTransformation)
            .into(holder.ivIcon);
        holder.tvTitle.setText(category.getName());
        // The listener field is read at click time, and the category and position are the ones
        // captured when the row was bound.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(category, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null collection leaves the list empty.
     */
    public void setData(Collection<DishCategory> collection) {
        items.clear();
        if (collection != null) {
            items.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Resolves the divider grey colour from the given context's resources.
     */
    private static int borderColor(Context context) {
        return ContextCompat.getColor(context, R.color.menu_category_divider_grey);
    }
}
