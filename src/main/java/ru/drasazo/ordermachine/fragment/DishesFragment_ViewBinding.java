/*
 * Fills the two view fields of a DishesFragment by id from its inflated layout and clears them
 * again on unbind.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class DishesFragment_ViewBinding implements Unbinder {
  private DishesFragment target;

  public DishesFragment_ViewBinding(DishesFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or has the wrong type; the quoted text
    // names the field in that error.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_dishes_recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fragment_dishes_swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    DishesFragment target = this.target;
    // Unbinding works once only: target is set to null first, so a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
