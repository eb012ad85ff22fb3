/*
 * Binds the settings popup's eight annotated fields by ID in its inflated menu layout and nulls
 * them again on unbind. The four plain row views use findRequiredView. The text views, switch and
 * progress bar use findRequiredViewAsType, which also checks the class. Either call throws when an
 * ID is missing, so the layout must contain all eight views even though setupItems later hides
 * some rows.
 */
package ru.drasazo.ordermachine.view.Popups;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class MenuSettingsPopupWindow_ViewBinding implements Unbinder {
  private MenuSettingsPopupWindow target;

  /**
   * ButterKnife.bind reaches this from the popup's constructor before setupItems runs, so every
   * field is set when the rows are configured.
   */
  public MenuSettingsPopupWindow_ViewBinding(MenuSettingsPopupWindow target, View source) {
    this.target = target;

    target.itemAccount = Utils.findRequiredView(source, R.id.menu_item_account, "field 'itemAccount'");
    target.itemDishes = Utils.findRequiredView(source, R.id.menu_item_dishes, "field 'itemDishes'");
    target.itemRestaurants = Utils.findRequiredView(source, R.id.menu_item_restaurants, "field 'itemRestaurants'");
    target.itemWorking = Utils.findRequiredView(source, R.id.menu_item_working, "field 'itemWorking'");
    target.tvRestaurantsRunning = Utils.findRequiredViewAsType(source, R.id.menu_item_restaurants_running, "field 'tvRestaurantsRunning'", TextView.class);
    target.itemWorkingTitle = Utils.findRequiredViewAsType(source, R.id.menu_item_working_title, "field 'itemWorkingTitle'", TextView.class);
    target.itemWorkingSwitch = Utils.findRequiredViewAsType(source, R.id.menu_item_working_switch, "field 'itemWorkingSwitch'", SwitchCompat.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.menu_item_working_progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    MenuSettingsPopupWindow target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemAccount = null;
    target.itemDishes = null;
    target.itemRestaurants = null;
    target.itemWorking = null;
    target.tvRestaurantsRunning = null;
    target.itemWorkingTitle = null;
    target.itemWorkingSwitch = null;
    target.progressBar = null;
  }
}
