/*
 * Binds the activity's required toolbar view into its public field, looking it up by id under the
 * window's decor view unless another root view is given. unbind clears the field and the target,
 * and a second call throws IllegalStateException.
 */
package ru.drasazo.ordermachine.activity;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class RestaurantsActivity_ViewBinding implements Unbinder {
  private RestaurantsActivity target;

  @UiThread
  public RestaurantsActivity_ViewBinding(RestaurantsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RestaurantsActivity_ViewBinding(RestaurantsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_restaurants_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    RestaurantsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
