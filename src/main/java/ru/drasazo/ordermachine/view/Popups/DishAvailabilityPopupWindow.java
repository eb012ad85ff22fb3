/*
 * A popup that lists one dish's availability for each known restaurant, lets the user change
 * statuses and sends the result to the server. The adapter reports each change to
 * onItemAvailabilityChange, which keeps a list of pending edits. The Apply text is clickable only
 * while that list is non-empty. Applying merges the edits into the dish's availability, sends a
 * PUT request, and on success stores the returned dish in RestaurantStore and rebuilds the list
 * from it.
 */
package ru.drasazo.ordermachine.view.Popups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.DishAvailabilityAdapter;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.model.Availability;
import ru.drasazo.ordermachine.model.Dish;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class DishAvailabilityPopupWindow extends PopupWindow implements DishAvailabilityAdapter.OnItemAvailabilityChangeListener {
    private Dish dish;
    /**
     * Holds only the availabilities whose restaurant the store could resolve. It is rebuilt on
     * every setupWithDish.
     */
    private List<Pair<Restaurant, Availability>> restaurants;
    private final Context context;
    private DishAvailabilityAdapter adapter;
    /**
     * Holds pending edited copies, not the adapter's objects. Matching and replacing entries
     * relies on Availability.equals.
     */
    private final ArrayList<Availability> changes = new ArrayList<>();
    @BindView(R.id.popup_dish_availability_recyclerView) public RecyclerView recyclerView;
    @BindView(R.id.popup_dish_availability_apply) public TextView tvApply;
    @BindView(R.id.popup_dish_availability_progressBar) public ProgressBar progressBar;

    /**
     * setFocusable lets the popup take input. The transparent background leaves the layout's own
     * shape visible.
     */
    public DishAvailabilityPopupWindow(Context c, Dish dish) {
        super(c);

        context = c;
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_dish_availability, null);
        // Binding must come before setupRecyclerView, which reads the recyclerView field.
        ButterKnife.bind(this, view);
        setContentView(view);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setupRecyclerView();
        setupWithDish(dish);
    }

    private void setupRecyclerView () {
        this.adapter = new DishAvailabilityAdapter(context);
        adapter.setItemAvailabilityChangeListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
    }

    private void setupWithDish(Dish dish) {
        this.dish = dish;
        this.restaurants = restaurantsWithAvailabilities();
        adapter.setData(restaurants);
    }

    /**
     * Pairs each availability with its restaurant from the store and drops pairs whose restaurant
     * is null, so restaurants the store doesn't know are never shown.
     */
    private List<Pair<Restaurant, Availability>> restaurantsWithAvailabilities() {
        RestaurantStore restaurantStore = RestaurantStore.get();
        return Stream.of(dish.getAvailability())
            .map(availability -> {
                Restaurant restaurant = restaurantStore.getRestaurant(availability.getRestaurantId());
                return new Pair<>(restaurant, availability);
            })
            .filter(pair -> pair.first != null)
            .toList();
    }

    @Override
    public void onItemAvailabilityChange(Availability availability, Availability.Status newStatus, int position) {
        // The edit is made on a copy, so the incoming availability keeps its old status for the
        // comparison below.
        Availability changed = new Availability(availability);
        changed.setStatus(newStatus);
        // Removing first drops any earlier edit that equals the copy. Nothing is re-added when the
        // new status matches the current one.
        changes.remove(changed);

        if (availability.getStatus() != newStatus) {
            changes.add(changed);
        }

        setModified();
    }

    private void setModified() {
        // With edits pending, Apply gets the accent color and a click handler. Otherwise it is
        // greyed and its handler is removed, so taps do nothing.
        if (changes.size() > 0) {
            tvApply.setTextColor(ContextCompat.getColor(context, R.color.accent));
            tvApply.setOnClickListener(view -> sendAvailability());
        } else {
            tvApply.setTextColor(ContextCompat.getColor(context, R.color.action_disabled));
            tvApply.setOnClickListener(null);
        }
    }

    private void setSending(boolean sending) {
        if (sending) {
            // INVISIBLE keeps Apply's space, so swapping in the progress bar does not shift the
            // layout.
            tvApply.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            tvApply.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void sendAvailability() {
        setSending(true);
        // add changes to old availability
        ArrayList<Availability> newAvailability = new ArrayList<>(dish.getAvailability());
        // removeAll followed by addAll swaps originals matched by equals for their edited copies.
        // The edited entries end up at the end of the list.
        newAvailability.removeAll(changes);
        newAvailability.addAll(changes);

        // clear changes list
        changes.clear();
        // The pending list is cleared before the request, so Apply is disabled while it runs.
        setModified();

        // execute change availability request
        RequestBuilder.buildPutAvailability(
            context, dish.getId(), newAvailability,
            // success
            response -> {
                if (response != null) {
                    // The response is re-parsed from its string form into a Dish. A null dish
                    // leaves the store and list as they were but still ends the sending state.
                    JsonElement dishObject = new JsonParser().parse(response.toString());
                    Dish newDish = ApiDeserializer.dishFromJson(dishObject);
                    if (newDish != null) {
                        RestaurantStore.get().setDish(newDish);
                        // Rebuilding from the returned dish makes later edits compare against the
                        // server's statuses.
                        setupWithDish(newDish);
                    }
                    setSending(false);
                } else
                    setSending(false);
            },
            // fail
            error -> {
                Timber.d("sendAvailability error");
                error.printStackTrace();
                // The toast uses the application context. Afterwards the spinner is hidden and
                // Apply shows again.
                Toast.makeText(MyApp.get(), context.getResources().getString(R.string.network_dish_availability_fail), Toast.LENGTH_SHORT).show();
                setSending(false);
            }
        ).execute();
    }

}
