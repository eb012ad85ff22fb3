/*
 * Fills the three @BindView fields of a DishesActivity by id lookup and clears them again on
 * unbind. The one-argument constructor searches from the window's decor view; each lookup fails
 * with an exception naming the field if the view is absent or of another type.
 */
package ru.drasazo.ordermachine.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import ru.drasazo.ordermachine.R;

public class DishesActivity_ViewBinding implements Unbinder {
  private DishesActivity target;

  @UiThread
  public DishesActivity_ViewBinding(DishesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DishesActivity_ViewBinding(DishesActivity target, View source) {
    this.target = target;

    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.activity_dishes_collapsingToolbar, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.activity_dishes_toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarImageView = Utils.findRequiredViewAsType(source, R.id.activity_dishes_appBarImage, "field 'appBarImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    DishesActivity target = this.target;
    // Unbinding twice is an error: target is nulled on the first call, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.collapsingToolbarLayout = null;
    target.toolbar = null;
    target.appBarImageView = null;
  }
}
