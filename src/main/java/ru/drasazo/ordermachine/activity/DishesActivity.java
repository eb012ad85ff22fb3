/*
 * Shows a menu as dish categories plus the dishes of a chosen category, in one pane or two
 * depending on the layout. onCreate binds the toolbar views, locks smaller screens to portrait and
 * places the categories fragment. That fragment's selection listener then drives updateToolbar,
 * which shows the category name and photo in the collapsing bar, and showDishesForCategory, which
 * swaps in a DishesFragment. isSinglePane, fixed in onCreate from whether the layout has a menu
 * container, decides where that fragment goes.
 */
package ru.drasazo.ordermachine.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.fragment.DishCategoriesFragment;
import ru.drasazo.ordermachine.fragment.DishesFragment;
import ru.drasazo.ordermachine.model.DishCategory;
import ru.drasazo.ordermachine.util.ViewUtils;

public class DishesActivity extends AppCompatActivity {
    @BindView(R.id.activity_dishes_appBarImage)
    public ImageView appBarImageView;

    @BindView(R.id.activity_dishes_collapsingToolbar)
    public CollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.activity_dishes_toolbar)
    public Toolbar toolbar;

    /**
     * True when the layout has no separate dishes container; set once in onCreate, before any
     * category can be picked.
     */
    private boolean isSinglePane;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dishes);
        // Fills the @BindView fields, so it must come before setupToolbar, which uses toolbar.
        ButterKnife.bind(this);

        if (!ViewUtils.isLargeScreen(this)) {
            // Screens that are not large stay in portrait; large screens may rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setupToolbar();

        // Without a separate menu container the dishes replace the categories list
        isSinglePane = findViewById(R.id.activity_dishes_menu_container) == null;

        // Added only on first creation. After recreation the fragment manager restores the
        // categories fragment itself, and it gets its listener again.
        if (savedInstanceState == null) {
            DishCategoriesFragment dishCategoriesFragment = new DishCategoriesFragment();

            dishCategoriesFragment.setSelectionListener(category -> {
                updateToolbar(category);
                showDishesForCategory(category);
            });

            String dishCategoryTag = DishCategoriesFragment.getFragmentTag();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_dishes_categories_container, dishCategoriesFragment, dishCategoryTag)
                    .commit();
        } else {
            // The tag used when the fragment was added is how the restored instance is found here;
            // if nothing comes back, no listener is attached.
            DishCategoriesFragment dishCategoriesFragment = (DishCategoriesFragment) getSupportFragmentManager()
                    .findFragmentByTag(DishCategoriesFragment.getFragmentTag());
            if (dishCategoriesFragment != null) {
                dishCategoriesFragment.setSelectionListener(category -> {
                    updateToolbar(category);
                    showDishesForCategory(category);
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    private void updateToolbar(DishCategory dishCategory) {
        // Runs on every selection, before the dishes fragment is shown. fit() waits until
        // appBarImageView has a size, and centerCrop fills it, cutting off the photo's excess.
        collapsingToolbarLayout.setTitle(dishCategory.getName());

        Picasso.get()
                .load(dishCategory.getPhoto().getUrl(this))
                .fit()
                .centerCrop()
                .into(appBarImageView);
    }

    private void showDishesForCategory(DishCategory category) {
        DishesFragment dishesFragment = DishesFragment.newInstance(category);
        // The category id doubles as the fragment tag, e.g. category 7 gets tag "7", which lets
        // the two-pane branch spot a category already on screen.
        String dishesFragmentTag = String.valueOf(category.getId());
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (isSinglePane) {
            // In one pane the dishes take the place of the categories list and the change goes on
            // the back stack, so back returns to the list.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.activity_dishes_categories_container, dishesFragment, dishesFragmentTag)
                    .addToBackStack(null)
                    .commit();
        } else {
            // In two panes, picking the category already shown does nothing; any other one
            // replaces the current dishes without a back-stack entry, so back does not step
            // through earlier categories.
            if (fragmentManager.findFragmentByTag(dishesFragmentTag) == null) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.activity_dishes_menu_container, dishesFragment, dishesFragmentTag)
                        .commit();
            }
        }
    }

}
