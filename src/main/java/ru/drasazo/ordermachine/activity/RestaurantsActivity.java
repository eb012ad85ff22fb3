/*
 * Shows restaurants either as a list with a detail pane beside it, or in one pane where the detail
 * replaces the list. The layout decides the mode: two panes exist only when the settings container
 * is present. Detail fragments are tagged with the restaurant id. In two-pane mode a callback from
 * the detail makes the list reload. After recreation the restored fragments get their selection
 * listener and callback again, because these are set through setters and are not part of the saved
 * state.
 */
package ru.drasazo.ordermachine.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.fragment.RestaurantRunningFragment;
import ru.drasazo.ordermachine.fragment.RestaurantsListFragment;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.util.ViewUtils;

public class RestaurantsActivity extends AppCompatActivity {

	@BindView(R.id.activity_restaurants_toolbar) public Toolbar toolbar;

	private boolean isSinglePane;
	private boolean isSingleRestaurant;

	private RestaurantsListFragment restaurantsListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurants);

		ButterKnife.bind(this);

		if (!ViewUtils.isLargeScreen(this)) {
			// Screens that are not large are locked to portrait.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setupToolbar();

		isSinglePane = findViewById(R.id.activity_restaurants_settings_container) == null;
		List<Restaurant> restaurants = restaurants();
		// The restaurant count is read from the store once, and it decides both the start screen
		// and whether the detail goes on the back stack.
		isSingleRestaurant = restaurants.size() == 1;

		if (savedInstanceState == null) {
			// With one pane and exactly one restaurant, the list is skipped and the restaurant
			// opens directly.
			if (isSinglePane && isSingleRestaurant) {
				showRestaurant(restaurants.get(0));
			}
			else {
				restaurantsListFragment = RestaurantsListFragment.newInstance();
				String fragmentTag = RestaurantsListFragment.getFragmentTag();
				restaurantsListFragment.setSelectionListener(this::showRestaurant);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.activity_restaurants_list_container, restaurantsListFragment, fragmentTag)
						.commit();
			}
		}
		else {
			// The fragment manager restored the fragments; they get their listeners again.
			restaurantsListFragment = (RestaurantsListFragment) getSupportFragmentManager()
					.findFragmentByTag(RestaurantsListFragment.getFragmentTag());
			if (restaurantsListFragment != null) {
				restaurantsListFragment.setSelectionListener(this::showRestaurant);
			}
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof RestaurantRunningFragment) {
					((RestaurantRunningFragment) fragment).setRestaurantRunningCallback(() -> {
						// Only in two-pane mode is the list visible beside the detail, so only
						// then does it reload.
						if (!isSinglePane) {
							restaurantsListFragment.reloadRestaurants();
						}
					});
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// PRIVATE ////////////////////////////////////////////////////////////////////////////////////

	private void setupToolbar() {
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(view -> onBackPressed());
	}

	private List<Restaurant> restaurants() {
		return RestaurantStore.get().getRestaurants();
	}

	private void showRestaurant(Restaurant restaurant) {
		// The tag is the id as text; for example restaurant 7 gets tag "7", which lets the
		// two-pane branch find it again.
		RestaurantRunningFragment fragment = RestaurantRunningFragment.newInstance(restaurant);
		String fragmentTag = restaurant.getId() + "";

		fragment.setRestaurantRunningCallback(() -> {
			if (!isSinglePane) {
				restaurantsListFragment.reloadRestaurants();
			}
		});
		
		FragmentManager fragmentManager = getSupportFragmentManager();

		if (isSinglePane) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction()
					.replace(R.id.activity_restaurants_list_container, fragment, fragmentTag);
			// With a single restaurant there is no list to go back to, so no back stack entry is
			// added and Back leaves the activity.
			if (!isSingleRestaurant) {
				fragmentTransaction = fragmentTransaction.addToBackStack(null);
			}
			fragmentTransaction.commit();
		}
		else {
			// Selecting the restaurant already shown in the detail pane does nothing, so its
			// fragment is not replaced by a new instance.
			if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
				fragmentManager
						.beginTransaction()
						.replace(R.id.activity_restaurants_settings_container, fragment, fragmentTag)
						.commit();
			}
		}
	}
}
