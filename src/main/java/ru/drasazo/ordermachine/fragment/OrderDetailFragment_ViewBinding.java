/*
 * Wires an OrderDetailFragment to its inflated layout. The constructor looks up each view by
 * resource id, stores it in the fragment's fields and attaches click handlers that call the
 * fragment's methods; unbind undoes all of it. The fragment's view fields are usable only between
 * construction and unbind, and after unbind they are null. One binding serves one target: unbind
 * clears it, and a second call to unbind throws. The private View fields keep the clickable views
 * so unbind can detach their listeners, including the back button, which has no field in the
 * fragment.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

/**
 * Binds the views and click handlers declared by annotations on OrderDetailFragment.
 */
public class OrderDetailFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. The constructor sets it, unbind clears it, and unbind reads a null
   * here as the sign that the bindings are already cleared.
   */
  private OrderDetailFragment target;

  /**
   * Clickable views are kept here, apart from the fragment's fields, so unbind can still reach
   * them to drop their listeners after it has nulled those fields.
   */
  private View viewBtnClientSign;

  private View viewTvOrderDetailClientAddress;

  private View viewBtnNextAction;

  private View viewBtnAcceptNearRestaurant;

  private View viewBtnUndo;

  private View viewBtnDispose;

  private View viewBtnPlaceOutsource;

  private View viewBtnCancelOutsource;

  private View viewBtnAcceptPayment;

  /**
   * The back button has no fragment field, so this reference is the only handle unbind has on it.
   */
  private View viewBtnBack;

  /**
   * source is the root view to search. Every lookup is required: if the layout lacks one of these
   * ids, or holds a view of another class under it, the library throws here with the quoted field
   * description in its message, rather than leaving a null field.
   */
  public OrderDetailFragment_ViewBinding(final OrderDetailFragment target, View source) {
    this.target = target;

    // Reused for each view that gets both a field and a click handler, since the handler goes on
    // the plain View found before the cast.
    View view;
    target.layoutContent = Utils.findRequiredViewAsType(source, R.id.order_detail_scrollview, "field 'layoutContent'", ScrollView.class);
    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.order_detail_map_container, "field 'mapContainer'", FrameLayout.class);
    target.tvClientName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_client_name, "field 'tvClientName'", TextView.class);
    target.tvOrderSourceName = Utils.findRequiredViewAsType(source, R.id.tv_order_source_name, "field 'tvOrderSourceName'", TextView.class);
    // One lookup serves both the field and the click handler. The description names both uses, so
    // an error message points at either.
    view = Utils.findRequiredView(source, R.id.tv_order_detail_client_address, "field 'tvClientAddress' and method 'onAddressClicked'");
    target.tvClientAddress = Utils.castView(view, R.id.tv_order_detail_client_address, "field 'tvClientAddress'", TextView.class);
    viewTvOrderDetailClientAddress = view;
    // DebouncingOnClickListener lets a tap through, then ignores further taps until the main
    // thread posts its reset, so a fast double tap calls onAddressClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddressClicked();
      }
    });
    target.tvClientPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_client_phone, "field 'tvClientPhone'", TextView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.order_detail_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tv_detail_toolbar_order_number, "field 'tvNumber'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_detail_toolbar_order_status, "field 'tvStatus'", TextView.class);
    target.tvPickUpTime = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_pick_up_time, "field 'tvPickUpTime'", TextView.class);
    target.tvDeliveryTime = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_delivery_time, "field 'tvDeliveryTime'", TextView.class);
    target.tvRestaurantName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_restaurant_name, "field 'tvRestaurantName'", TextView.class);
    target.tvRestaurantAddress = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_restaurant_address, "field 'tvRestaurantAddress'", TextView.class);
    target.tvRestaurantPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_restaurant_phone, "field 'tvRestaurantPhone'", TextView.class);
    target.tvCourierName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_courier_name, "field 'tvCourierName'", TextView.class);
    // The field name and the view id differ here (tvCantSetAsDelivery and
    // tv_cant_set_as_delivered), so search by the id when changing the layout.
    target.tvCantSetAsDelivery = Utils.findRequiredViewAsType(source, R.id.tv_cant_set_as_delivered, "field 'tvCantSetAsDelivery'", TextView.class);
    target.tvExternalCourierName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_name, "field 'tvExternalCourierName'", TextView.class);
    target.tvNoCourier = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_no_courier, "field 'tvNoCourier'", TextView.class);
    // Both courier sections are cast to RelativeLayout; turning either into another container type
    // in the layout makes binding throw.
    target.ownCourierSection = Utils.findRequiredViewAsType(source, R.id.own_courier, "field 'ownCourierSection'", RelativeLayout.class);
    target.externalCourierSection = Utils.findRequiredViewAsType(source, R.id.external_courier, "field 'externalCourierSection'", RelativeLayout.class);
    target.tvExternalCourierPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_phone, "field 'tvExternalCourierPhone'", TextView.class);
    target.tvExternalCourierStatus = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_status, "field 'tvExternalCourierStatus'", TextView.class);
    // tvExternalCourierProvider is bound to the id ending in _status_label, not to an id with
    // provider in its name.
    target.tvExternalCourierProvider = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_status_label, "field 'tvExternalCourierProvider'", TextView.class);
    target.layoutItemsContent = Utils.findRequiredViewAsType(source, R.id.layout_order_detail_items_content, "field 'layoutItemsContent'", LinearLayout.class);
    target.layoutMessagesContent = Utils.findRequiredViewAsType(source, R.id.layout_order_messages_content, "field 'layoutMessagesContent'", LinearLayout.class);
    target.externalOrderMessages = Utils.findRequiredViewAsType(source, R.id.external_order_messages, "field 'externalOrderMessages'", CardView.class);
    // messagesDivider and marginBottom are bound as plain View, so any view class under those ids
    // is accepted.
    target.messagesDivider = Utils.findRequiredViewAsType(source, R.id.order_external_messages_divider, "field 'messagesDivider'", View.class);
    target.pbItems = Utils.findRequiredViewAsType(source, R.id.pb_order_detail_item_list, "field 'pbItems'", ProgressBar.class);
    // tvPaymentStatusTitle uses tv_order_detail_payment_status1, one character apart from the id
    // of tvPaymentStatus on the next line; swapping the two still binds without error, since both
    // are TextViews.
    target.tvPaymentStatusTitle = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_status1, "field 'tvPaymentStatusTitle'", TextView.class);
    target.tvPaymentStatus = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_status, "field 'tvPaymentStatus'", TextView.class);
    target.tvPaymentSource = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_source, "field 'tvPaymentSource'", TextView.class);
    target.tvCourierPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_courier_phone, "field 'tvCourierPhone'", TextView.class);
    target.tvTotalSum = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_total_sum, "field 'tvTotalSum'", TextView.class);
    target.tvDeliveryPrice = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_delivery_price, "field 'tvDeliveryPrice'", TextView.class);
    target.tvFinalSum = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_final_sum, "field 'tvFinalSum'", TextView.class);
    target.tvChange = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_change, "field 'tvChange'", TextView.class);
    // layoutAddressComment accepts any ViewGroup, looser than the RelativeLayout and LinearLayout
    // casts used for the other containers.
    target.layoutAddressComment = Utils.findRequiredViewAsType(source, R.id.layout_address_comment, "field 'layoutAddressComment'", ViewGroup.class);
    target.tvAddressComment = Utils.findRequiredViewAsType(source, R.id.tv_address_comment, "field 'tvAddressComment'", TextView.class);
    target.tvOrderComment = Utils.findRequiredViewAsType(source, R.id.tv_order_comment, "field 'tvOrderComment'", TextView.class);
    target.layoutChange = Utils.findRequiredViewAsType(source, R.id.layout_order_detail_payment_change, "field 'layoutChange'", RelativeLayout.class);
    // Each button below follows the same steps: find it as a View, cast it into the fragment
    // field, remember the View for unbind, then attach a debounced listener that calls the named
    // fragment method.
    view = Utils.findRequiredView(source, R.id.btnClientSign, "field 'btnClientSign' and method 'onSignClick'");
    target.btnClientSign = Utils.castView(view, R.id.btnClientSign, "field 'btnClientSign'", Button.class);
    viewBtnClientSign = view;
    // The handler captures the constructor's target parameter, not this.target, so it would keep
    // calling the fragment after unbind had cleared the field; unbind removes it from the button
    // for that reason.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignClick();
      }
    });
    // The next-action button always calls onActionButtonClicked; which action that runs is decided
    // inside the fragment, and the binding only forwards the tap.
    view = Utils.findRequiredView(source, R.id.btnNextAction, "field 'btnNextAction' and method 'onActionButtonClicked'");
    target.btnNextAction = Utils.castView(view, R.id.btnNextAction, "field 'btnNextAction'", Button.class);
    viewBtnNextAction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionButtonClicked();
      }
    });
    // The arrival button calls onArrivedButtonClicked, a method name that does not follow the
    // field name.
    view = Utils.findRequiredView(source, R.id.btnAcceptNearRestaurant, "field 'btnAcceptNearRestaurant' and method 'onArrivedButtonClicked'");
    target.btnAcceptNearRestaurant = Utils.castView(view, R.id.btnAcceptNearRestaurant, "field 'btnAcceptNearRestaurant'", Button.class);
    viewBtnAcceptNearRestaurant = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onArrivedButtonClicked();
      }
    });
    // Undo and dispose each forward straight to their own fragment method; the binding adds
    // nothing between the tap and the call.
    view = Utils.findRequiredView(source, R.id.btnUndo, "field 'btnUndo' and method 'onUndoButtonClicked'");
    target.btnUndo = Utils.castView(view, R.id.btnUndo, "field 'btnUndo'", Button.class);
    viewBtnUndo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUndoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDispose, "field 'btnDispose' and method 'onDisposeButtonClicked'");
    target.btnDispose = Utils.castView(view, R.id.btnDispose, "field 'btnDispose'", Button.class);
    viewBtnDispose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDisposeButtonClicked();
      }
    });
    // Cancel-outsource is bound before place-outsource, the reverse of the private field order;
    // each lookup stands alone, so the order of these blocks has no effect.
    view = Utils.findRequiredView(source, R.id.btnCancelOutsource, "field 'btnCancelOutsource' and method 'onCancelOutsourceButtonClicked'");
    target.btnCancelOutsource = Utils.castView(view, R.id.btnCancelOutsource, "field 'btnCancelOutsource'", Button.class);
    viewBtnCancelOutsource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelOutsourceButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPlaceOutsource, "field 'btnPlaceOutsource' and method 'onPlaceOutsourceButtonClicked'");
    target.btnPlaceOutsource = Utils.castView(view, R.id.btnPlaceOutsource, "field 'btnPlaceOutsource'", Button.class);
    viewBtnPlaceOutsource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlaceOutsourceButtonClicked();
      }
    });
    // As with the other buttons, only the lookup and the handler are set here; visibility and
    // enabled state are left to the fragment.
    view = Utils.findRequiredView(source, R.id.btnAcceptPayment, "field 'btnAcceptPayment' and method 'onAcceptPaymentClicked'");
    target.btnAcceptPayment = Utils.castView(view, R.id.btnAcceptPayment, "field 'btnAcceptPayment'", Button.class);
    viewBtnAcceptPayment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAcceptPaymentClicked();
      }
    });
    // The remaining fields have no handlers, so they need no entry among the private View
    // references.
    target.pbOrderDetailButton = Utils.findRequiredViewAsType(source, R.id.progress_bar_order_detail_btn, "field 'pbOrderDetailButton'", ProgressBar.class);
    target.marginBottom = Utils.findRequiredViewAsType(source, R.id.view_order_detail_margin, "field 'marginBottom'", View.class);
    target.cancelReason = Utils.findRequiredViewAsType(source, R.id.tv_cancel_reason, "field 'cancelReason'", TextView.class);
    target.cancelComment = Utils.findRequiredViewAsType(source, R.id.tv_cancel_comment, "field 'cancelComment'", TextView.class);
    // btn_back only gets a handler: finishFragment runs on a tap, and no fragment field receives
    // the button.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'finishFragment'");
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishFragment();
      }
    });
  }

  /**
   * Needs to run once, when the fragment's views go away; afterwards every bound field is null, so
   * fragment code that still touches them must first check that the view exists.
   */
  @Override
  public void unbind() {
    // Read into a local so the body works on the fragment while the field itself is cleared only
    // on the last line.
    OrderDetailFragment target = this.target;
    // A second call finds target null and throws IllegalStateException rather than passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields drops the fragment's references to the old view tree, so the fragment
    // does not keep it alive after its view is gone; a new binding fills them again.
    target.layoutContent = null;
    target.mapContainer = null;
    target.tvClientName = null;
    target.tvOrderSourceName = null;
    target.tvClientAddress = null;
    target.tvClientPhone = null;
    target.mSwipeRefreshLayout = null;
    target.tvNumber = null;
    target.tvStatus = null;
    target.tvPickUpTime = null;
    target.tvDeliveryTime = null;
    target.tvRestaurantName = null;
    target.tvRestaurantAddress = null;
    target.tvRestaurantPhone = null;
    target.tvCourierName = null;
    target.tvCantSetAsDelivery = null;
    target.tvExternalCourierName = null;
    target.tvNoCourier = null;
    target.ownCourierSection = null;
    target.externalCourierSection = null;
    target.tvExternalCourierPhone = null;
    target.tvExternalCourierStatus = null;
    target.tvExternalCourierProvider = null;
    target.layoutItemsContent = null;
    target.layoutMessagesContent = null;
    target.externalOrderMessages = null;
    target.messagesDivider = null;
    target.pbItems = null;
    target.tvPaymentStatusTitle = null;
    target.tvPaymentStatus = null;
    target.tvPaymentSource = null;
    target.tvCourierPhone = null;
    target.tvTotalSum = null;
    target.tvDeliveryPrice = null;
    target.tvFinalSum = null;
    target.tvChange = null;
    target.layoutAddressComment = null;
    target.tvAddressComment = null;
    target.tvOrderComment = null;
    target.layoutChange = null;
    target.btnClientSign = null;
    target.btnNextAction = null;
    target.btnAcceptNearRestaurant = null;
    target.btnUndo = null;
    target.btnDispose = null;
    target.btnCancelOutsource = null;
    target.btnPlaceOutsource = null;
    target.btnAcceptPayment = null;
    target.pbOrderDetailButton = null;
    target.marginBottom = null;
    target.cancelReason = null;
    target.cancelComment = null;

    // The listeners are removed through the stored views because the fragment's fields are already
    // null at this point, which is why those views were kept separately.
    viewBtnClientSign.setOnClickListener(null);
    viewBtnClientSign = null;
    viewTvOrderDetailClientAddress.setOnClickListener(null);
    viewTvOrderDetailClientAddress = null;
    viewBtnNextAction.setOnClickListener(null);
    viewBtnNextAction = null;
    viewBtnAcceptNearRestaurant.setOnClickListener(null);
    viewBtnAcceptNearRestaurant = null;
    viewBtnUndo.setOnClickListener(null);
    viewBtnUndo = null;
    viewBtnDispose.setOnClickListener(null);
    viewBtnDispose = null;
    viewBtnPlaceOutsource.setOnClickListener(null);
    viewBtnPlaceOutsource = null;
    viewBtnCancelOutsource.setOnClickListener(null);
    viewBtnCancelOutsource = null;
    viewBtnAcceptPayment.setOnClickListener(null);
    viewBtnAcceptPayment = null;
    // The back button's listener is removed too, though the fragment never had a field for it.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;

    // Cleared last; this is the state the check at the top of unbind reads.
    this.target = null;
  }
}
