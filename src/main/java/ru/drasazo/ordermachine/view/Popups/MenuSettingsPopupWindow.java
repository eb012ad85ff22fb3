/*
 * A settings menu popup whose visible rows depend on the current user's account type. Couriers get
 * account and a working switch, managers get account and dishes, and every other type gets
 * account, dishes and restaurants. Row clicks go to an optional listener, so they do nothing until
 * setOnMenuItemClickListener is called. For couriers, the switch state comes from a shared
 * preference, and the caller can swap the switch for a progress bar while it handles a change.
 */
package ru.drasazo.ordermachine.view.Popups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Optional;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

public class MenuSettingsPopupWindow extends PopupWindow {
    private Context context;
    /**
     * Starts empty. Optional.of throws on null, so the listener cannot be cleared by passing null.
     */
    private Optional<OnMenuItemClickListener> onMenuItemClickListener = Optional.empty();
    @BindView(R.id.menu_item_account) public View itemAccount;
    @BindView(R.id.menu_item_dishes) public View itemDishes;
    @BindView(R.id.menu_item_restaurants) public View itemRestaurants;
    @BindView(R.id.menu_item_working) public View itemWorking;
    @BindView(R.id.menu_item_restaurants_running) public TextView tvRestaurantsRunning;
    @BindView(R.id.menu_item_working_title) public TextView itemWorkingTitle;
    @BindView(R.id.menu_item_working_switch) public SwitchCompat itemWorkingSwitch;
    @BindView(R.id.menu_item_working_progressBar) public ProgressBar progressBar;

    public interface OnMenuItemClickListener {
        void onAccountMenuItemClick(MenuSettingsPopupWindow window);
        void onDishesMenuItemClick(MenuSettingsPopupWindow window);
        void onRestaurantsMenuItemClick(MenuSettingsPopupWindow window);
        void onWorkingMenuItemClick(MenuSettingsPopupWindow window, boolean isChecked);
    }

    public MenuSettingsPopupWindow (Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_settings_menu, null);
        // Views must be bound before setupItems reads them.
        ButterKnife.bind(this, view);
        setContentView(view);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupItems();
    }

    private void setupItems() {
        User user = UserManager.get().getCurrentUser(context);

        // setup account
        setupAccountItem();
        itemAccount.setVisibility(View.VISIBLE);

        // setup rest
        if (user.getAccountType() == UserType.courier) {
            // Only couriers get the switch set up with its state and listener.
            setupWorkingItem();
            itemDishes.setVisibility(View.GONE);
            itemRestaurants.setVisibility(View.GONE);
            itemWorking.setVisibility(View.VISIBLE);
        }
        else if (user.getAccountType() == UserType.manager) {
            setupDishesItem();
            itemDishes.setVisibility(View.VISIBLE);
            itemRestaurants.setVisibility(View.GONE);
            itemWorking.setVisibility(View.GONE);
        }
        else {
            // Any account type other than courier and manager lands here and sees both dishes and
            // restaurants.
            setupDishesItem();
            setupRestaurantsItem();
            itemDishes.setVisibility(View.VISIBLE);
            itemRestaurants.setVisibility(View.VISIBLE);
            itemWorking.setVisibility(View.GONE);
        }
    }

	private void setupAccountItem() {
        itemAccount.setOnClickListener(view ->
            onMenuItemClickListener.ifPresent(listener -> listener.onAccountMenuItemClick(this))
        );
    }

    private void setupDishesItem() {
        itemDishes.setOnClickListener(view ->
            onMenuItemClickListener.ifPresent(listener -> listener.onDishesMenuItemClick(this))
        );
    }

    private void setupRestaurantsItem() {
        // The pair's first and second values fill the subtitle's two format arguments, in that
        // order. They are read once, when the popup is built.
        Pair<Integer, Integer> restaurants = RestaurantStore.get().numberOfRunningAndTotalRestaurants(context);
        tvRestaurantsRunning.setText(context.getString(
            R.string.order_menu_restaurants_subtitle,
            restaurants.first,
            restaurants.second
        ));
		itemRestaurants.setOnClickListener(view ->
            onMenuItemClickListener.ifPresent(listener -> listener.onRestaurantsMenuItemClick(this))
        );
    }

	public void setupWorkingItem() {
        // The listener is detached before setChecked, so restoring the saved state does not report
        // a change. As a public method it can be called again to re-read the preference and reset
        // the switch.
        itemWorkingSwitch.setOnCheckedChangeListener(null);

        boolean isWorking = isWorking();
        itemWorkingTitle.setText(isWorking ? R.string.settings_pref_working : R.string.settings_pref_not_working);
        itemWorkingSwitch.setChecked(isWorking());

        // A tap on the row flips the switch, which fires the checked listener below, so the
        // callback sees row taps and switch taps alike.
        itemWorking.setOnClickListener(view -> itemWorkingSwitch.setChecked(!itemWorkingSwitch.isChecked()));
        itemWorkingSwitch.setOnCheckedChangeListener((view, isChecked) ->
            onMenuItemClickListener.ifPresent(listener -> listener.onWorkingMenuItemClick(this, isChecked))
        );
    }

    private boolean isWorking() {
        UserType type = UserManager.get().getCurrentUser(context).getAccountType();
        // Every non-courier counts as working. Couriers read the boolean preference, which is
        // false when unset.
        return type != UserType.courier || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_working_switch", false);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = Optional.of(listener);
    }

    public void setWorkingProgressBarVisible(boolean visible) {
        if (visible) {
            // The switch is made INVISIBLE, not GONE, so the row keeps its width while the
            // progress bar shows.
            itemWorkingSwitch.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            itemWorkingSwitch.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
