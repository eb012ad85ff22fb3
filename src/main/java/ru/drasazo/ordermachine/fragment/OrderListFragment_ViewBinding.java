/*
 * ButterKnife binding that fills the fragment's annotated view fields from the inflated layout and
 * sends clicks on two toolbar icons to its methods. The constructor does all the binding in one
 * pass. unbind clears every field and listener it set and nulls the target, so a second unbind
 * fails. ButterKnife.bind in the fragment's onCreateView creates it.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.view.ListToolbar;

public class OrderListFragment_ViewBinding implements Unbinder {
  private OrderListFragment target;

  /**
   * Kept so unbind can remove the click listener it set on this view.
   */
  private View view2131296471;

  private View view2131296472;

  public OrderListFragment_ViewBinding(final OrderListFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup fails if the id is not in source or the view has another type; the quoted string
    // names the field in that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.order_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.order_list_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.layoutNoOrders = Utils.findRequiredViewAsType(source, R.id.layout_order_list_no_orders, "field 'layoutNoOrders'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_list_toolbar_title, "field 'tvToolbarTitle'", TextView.class);
    target.mSwitchArchive = Utils.findRequiredViewAsType(source, R.id.switch_archive_list_toolbar, "field 'mSwitchArchive'", MaterialAnimatedSwitch.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.list_toolbar, "field 'mToolbar'", ListToolbar.class);
    target.llNotificationBar = Utils.findRequiredViewAsType(source, R.id.fragment_order_list_notificationBar, "field 'llNotificationBar'", LinearLayout.class);
    target.tvNotification = Utils.findRequiredViewAsType(source, R.id.fragment_order_list_notification_title, "field 'tvNotification'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_restaurants_list_toolbar, "method 'onRestaurantsClicked'");
    view2131296471 = view;
    // Debouncing listeners drop repeat clicks that come before the current one has been handled on
    // the main thread, so a quick double tap calls the fragment once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestaurantsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_settings_list_toolbar, "method 'onSettingsClicked'");
    view2131296472 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked icon is passed on so the settings popup anchors to it.
        target.onSettingsClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    OrderListFragment target = this.target;
    // Throws on a second unbind, since the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;
    target.layoutNoOrders = null;
    target.tvToolbarTitle = null;
    target.mSwitchArchive = null;
    target.mToolbar = null;
    target.llNotificationBar = null;
    target.tvNotification = null;

    // The listeners are removed so the views no longer call into the fragment.
    view2131296471.setOnClickListener(null);
    view2131296471 = null;
    view2131296472.setOnClickListener(null);
    view2131296472 = null;

    this.target = null;
  }
}
