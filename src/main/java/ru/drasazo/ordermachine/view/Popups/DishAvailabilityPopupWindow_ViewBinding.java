/*
 * Looks up the availability popup's three annotated views by ID in its inflated layout and assigns
 * them to the popup's public fields. unbind clears them again. findRequiredViewAsType throws if an
 * ID is missing or the view has another type.
 */
package ru.drasazo.ordermachine.view.Popups;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class DishAvailabilityPopupWindow_ViewBinding implements Unbinder {
  private DishAvailabilityPopupWindow target;

  public DishAvailabilityPopupWindow_ViewBinding(DishAvailabilityPopupWindow target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.popup_dish_availability_recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.tvApply = Utils.findRequiredViewAsType(source, R.id.popup_dish_availability_apply, "field 'tvApply'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.popup_dish_availability_progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    DishAvailabilityPopupWindow target = this.target;
    // Unbinding works once. A second call throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.tvApply = null;
    target.progressBar = null;
  }
}
