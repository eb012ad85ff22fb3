/*
 * Fills the two view fields of a DishCategoriesFragment by id from its inflated layout and clears
 * them again on unbind.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class DishCategoriesFragment_ViewBinding implements Unbinder {
  private DishCategoriesFragment target;

  public DishCategoriesFragment_ViewBinding(DishCategoriesFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view is not of the given type; the
    // quoted text names the field in that error.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_dish_categories_recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fragment_dish_categories_swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    DishCategoriesFragment target = this.target;
    // Binding can be cleared only once: target is set to null first, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
