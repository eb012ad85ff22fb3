/*
 * Connects RestaurantRunningFragment to its inflated layout: each bound field is found by id and
 * cast to its view type, and clicks on the save button go to onSaveClick. A lookup fails with an
 * error naming the field when an id is missing or holds another type. unbind undoes this by
 * clearing every field and the click listener, and it may run only once.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.drasazo.ordermachine.R;

public class RestaurantRunningFragment_ViewBinding implements Unbinder {

    private RestaurantRunningFragment target;

    private View saveButtonView;

    public RestaurantRunningFragment_ViewBinding(RestaurantRunningFragment target, View source) {
        this.target = target;

        View view;
        target.tvName = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_name, "field 'tvName'", TextView.class);
        target.switchWorking = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_switch, "field 'switchWorking'", SwitchCompat.class);
        target.tlReason = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_reasonLayout, "field 'tlReason'", TextInputLayout.class);
        target.etReason = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_reasonEditText, "field 'etReason'", TextInputEditText.class);
        target.tlClosedTill = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_dateLayout, "field 'tlClosedTill'", TextInputLayout.class);
        target.etClosedTill = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_dateEditText, "field 'etClosedTill'", TextInputEditText.class);
        // Found as a plain View first because it serves both as the btSave field and as the click
        // target.
        view = Utils.findRequiredView(source, R.id.fragment_restaurant_running_saveButton, "field 'btSave' and method 'onSaveClick'");
        target.btSave = Utils.castView(view, R.id.fragment_restaurant_running_saveButton, "field 'btSave'", Button.class);
        // Kept so that unbind can remove the click listener after the fragment's btSave field has
        // been cleared.
        saveButtonView = view;
        // The debouncing listener ignores a click that comes right after another, so a quick
        // double tap calls onSaveClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSaveClick();
            }
        });

        target.progressBar = Utils.findRequiredViewAsType(source, R.id.fragment_restaurant_running_progreeBar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        RestaurantRunningFragment target = this.target;
        // A null target means unbind already ran, so a second call throws instead of clearing
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvName = null;
        target.switchWorking = null;
        target.tlReason = null;
        target.etReason = null;
        target.tlClosedTill = null;
        target.etClosedTill = null;
        target.btSave = null;
        target.progressBar = null;

        saveButtonView.setOnClickListener(null);
        saveButtonView = null;
    }
}
