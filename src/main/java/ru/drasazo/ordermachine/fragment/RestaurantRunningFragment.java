/*
 * Lets a user switch one restaurant between running and closed, give a closing reason and a
 * reopening time, and send the result to the server. The switch, the reason picker and the date
 * and time pickers write into the working copy, while the confirmed restaurant supplies the values
 * shown whenever the controls are reset. On save, the reason field's text is copied into the
 * working copy and sent through RequestBuilder.buildPutRestaurant. A reply that parses into a
 * restaurant replaces both objects, is written back to the arguments and to RestaurantStore, and
 * is reported through the optional callback. The save button and the progress bar swap places
 * while a request runs.
 */
package ru.drasazo.ordermachine.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.model.Organization;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.view.SelectItemAlertDialog;

import timber.log.Timber;

public class RestaurantRunningFragment extends Fragment {

    /**
     * Public and non-final because RestaurantRunningFragment_ViewBinding assigns each of these
     * fields directly after inflation and sets them back to null on unbind.
     */
    @BindView(R.id.fragment_restaurant_running_name) public TextView tvName;
    @BindView(R.id.fragment_restaurant_running_switch) public SwitchCompat switchWorking;
    @BindView(R.id.fragment_restaurant_running_reasonLayout) public TextInputLayout tlReason;
    @BindView(R.id.fragment_restaurant_running_reasonEditText) public TextInputEditText etReason;
    @BindView(R.id.fragment_restaurant_running_dateLayout) public TextInputLayout tlClosedTill;
    @BindView(R.id.fragment_restaurant_running_dateEditText) public TextInputEditText etClosedTill;
    @BindView(R.id.fragment_restaurant_running_saveButton) public Button btSave;
    @BindView(R.id.fragment_restaurant_running_progreeBar) public ProgressBar progressBar;


    /**
     * Arguments key for the confirmed restaurant as Gson JSON; newInstance and each successful
     * save write it, and onCreateView reads it back.
     */
    private static final String ARG_RESTAURANT = "restaurant";

    /**
     * restaurant is the last state confirmed by the server, and modifiedRestaurant is the working
     * copy the controls edit and that gets sent. Both are set in newInstance, so this fragment
     * must be created through it; the copy the system recreates reads restaurant back from the
     * arguments.
     */
    private Restaurant restaurant;
    private Restaurant modifiedRestaurant;
    /**
     * Holds the last date and time confirmed in the pickers; it is set only in
     * setRestaurantCalendar.
     */
    private Calendar restaurantCalendar;


    /**
     * The JSON copy in the arguments is the only state that outlives recreation; the two fields
     * are set directly on this instance alone.
     */
    public static RestaurantRunningFragment newInstance(Restaurant restaurant) {
        RestaurantRunningFragment fragment = new RestaurantRunningFragment();
        fragment.restaurant = restaurant;
        // The working copy comes from the Restaurant copy constructor, and edits go to it rather
        // than to the restaurant passed in. Only the restaurant goes into the arguments Bundle.
        fragment.modifiedRestaurant = new Restaurant(restaurant);
        Bundle arguments = new Bundle();
        arguments.putString(ARG_RESTAURANT, new Gson().toJson(restaurant));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // restaurant is null only when the system rebuilt the fragment through the no-argument
        // constructor. Both objects are then rebuilt from the JSON argument, so unsent edits in
        // the working copy are not restored.
        if (restaurant == null) {
            restaurant = new Gson().fromJson(getArguments().getString(ARG_RESTAURANT), Restaurant.class);
            modifiedRestaurant = new Restaurant(restaurant);
        }
        View view = inflater.inflate(R.layout.fragment_restaurant_running, container, false);
        ButterKnife.bind(this, view);
        // setup must run after ButterKnife.bind, since it writes to the bound views.
        setup();
        return view;
    }

    /**
     * The dialog callback hands back the picked subject and an optional detail. The combined text
     * goes into the working copy and the reason field, and then the dialog is dismissed.
     */
    public void ShowReasonPicker(List<String> reasons) {
        SelectItemAlertDialog.createDialog(getContext(), reasons, (listener, subject, reason) -> {
            putReasonToRestaurant(modifiedRestaurant, subject, reason);
            listener.dismiss();
        });
    }

    /**
     * The parameter shadows the field of the same name, and callers pass the working copy. For
     * example, subject "Repair" with reason "no gas" gives "Repair: no gas", while a null or empty
     * reason leaves just "Repair". The field is filled as well, because initModifiedRestaurant
     * reads it back at save time.
     */
    private void putReasonToRestaurant(Restaurant restaurant, String subject, String reason) {
        boolean reasonAdded = reason != null && !reason.isEmpty();
        restaurant.setClosedMessage(reasonAdded ?
            String.format("%s: %s", subject, reason) :
            subject
        );

        etReason.setText(restaurant.getClosedMessage());
    }

    /**
     * Reached through the binding class's debouncing click listener on the save button.
     */
    @OnClick(R.id.fragment_restaurant_running_saveButton)
    public void onSaveClick() {
        sendRestaurantChanges();
    }

    private void setup() {
        tvName.setText(restaurant.getName());
        setRunning(restaurant.isRunning());

        // Hidden after setRunning because setRunning always shows the save button; in the other
        // order, the button would show before the user changed anything.
        btSave.setVisibility(View.INVISIBLE);

        // The listener is attached after the first setRunning, so showing the starting state is
        // not treated as a user change. setRunning's own setChecked call sets the state the switch
        // already has, so CompoundButton does not fire the listener again.
        switchWorking.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setRunning(isChecked);
        });
    }

    /**
     * Every call sets the working copy's running flag and shows the save button. Switching to
     * closed refills the reason and closed-till fields from the confirmed restaurant, so a reason
     * or time picked earlier is dropped when the switch goes on and off again.
     */
    private void setRunning(boolean working) {
        modifiedRestaurant.setRunning(working);
        if (working) {
            switchWorking.setChecked(true);
            switchWorking.setText(R.string.settings_pref_restaurant_working);

            tlReason.setVisibility(View.GONE);
            tlClosedTill.setVisibility(View.GONE);

        } else {
            switchWorking.setChecked(false);
            switchWorking.setText(R.string.settings_pref_restaurant_not_working);

            etReason.setText(restaurant.getClosedMessage());

            // The working copy takes the server's time back with the field.
            modifiedRestaurant.setClosedTill(restaurant.getClosedTill());
            etClosedTill.setText(restaurant.getClosedTillToDisplay());
            // The date field can't be typed into; a tap opens the date and time pickers instead.
            etClosedTill.setFocusableInTouchMode(false);
            etClosedTill.setFocusable(false);
            etClosedTill.setOnClickListener(view -> showDatePicker());

            // Looked up each time the switch goes to closed; null when OrganizationManager has no
            // organization for this restaurant's id.
            final Organization organization = OrganizationManager.get().getOrganization(restaurant.getOrganizationId());

            // When the organization lists disable reasons, the reason field can only be filled by
            // picking. With no organization loaded, no feature or an empty list it stays free text.
            if (organization != null && organization.getFeatures().hasDisableFeature()) {
                final List<String> reasons = organization.getFeatures().getRestaurantDisableReasons();

                if (!reasons.isEmpty()) {
                    etReason.setFocusableInTouchMode(false);
                    etReason.setFocusable(false);
                    // The list is read again from the organization at tap time, not taken from the
                    // reasons captured above.
                    etReason.setOnClickListener(view -> ShowReasonPicker(organization.getFeatures().getRestaurantDisableReasons()));
                }
            }

            tlReason.setVisibility(View.VISIBLE);
            tlClosedTill.setVisibility(View.VISIBLE);
        }
        btSave.setVisibility(View.VISIBLE);
    }

    /**
     * The date dialog opens at today's date, and picking a date opens a 24-hour time dialog at the
     * current hour and minute. Only confirming the time reaches setRestaurantCalendar, so
     * cancelling either dialog leaves the working copy unchanged. Seconds and milliseconds keep
     * their values from when the calendar was created.
     */
    private void showDatePicker() {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        DatePickerDialog datePickerDialog = new DatePickerDialog(
            getContext(),
            (view, year, monthOfYear, dayOfMonth) -> {
                cal.set(Calendar.YEAR, year);
                // The picker's month is zero-based, like Calendar.MONTH, so it is set with no
                // adjustment.
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DATE, dayOfMonth);

                TimePickerDialog timePickerDialog = new TimePickerDialog(
                    getContext(),
                    (view1, hour, minute) -> {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);

                        setRestaurantCalendar(cal);
                    },
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    true
                );
                timePickerDialog.show();
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }

    /**
     * One instant is formatted twice: DATE_SENDING_FORMAT gives the value sent to the server, and
     * DATE_DISPLAYING_FORMAT gives the text in the field.
     */
    private void setRestaurantCalendar(Calendar calendar) {
        restaurantCalendar = calendar;

        modifiedRestaurant.setClosedTill(Restaurant.DATE_SENDING_FORMAT.format(calendar.getTime()));
        etClosedTill.setText(Restaurant.DATE_DISPLAYING_FORMAT.format(calendar.getTime()));

        btSave.setVisibility(View.VISIBLE);
    }

    /**
     * Copies whatever the reason field shows into the working copy, so typed text and picked
     * reasons are sent the same way.
     */
    private void initModifiedRestaurant() {
        modifiedRestaurant.setClosedMessage(etReason.getText().toString());
    }

    /**
     * The reply body is parsed with ApiDeserializer. A null result leaves both objects unchanged
     * but still ends the sending state.
     */
    private void sendRestaurantChanges() {
        setSending(true);
        initModifiedRestaurant();

        RequestBuilder.buildPutRestaurant(
            getActivity(),
            modifiedRestaurant,
            response -> {
                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(response.toString());
                Restaurant updatedRestaurant = ApiDeserializer.restaurantFromJson(json);
                if (updatedRestaurant != null) {
                    restaurant = updatedRestaurant;
                    modifiedRestaurant = new Restaurant(restaurant);
                    // Writing the reply into the arguments makes a recreated fragment start from
                    // the saved state rather than from the one it opened with.
                    getArguments().putString(ARG_RESTAURANT, new Gson().toJson(restaurant));
                    RestaurantStore.get().setRestaurant(updatedRestaurant);
                    if (restaurantRunningCallback != null) {
                        restaurantRunningCallback.onRestaurantChanged();
                    }
                }
                setSending(false);
                // Hidden again after setSending(false) shows it, since nothing is left unsent; on
                // error the button stays visible for a retry.
                btSave.setVisibility(View.INVISIBLE);
            },
            error -> {
                Timber.e("sendWorking error");
                error.printStackTrace();
                setSending(false);

                showError(error);
            }
        ).execute();
    }

    /**
     * Shows either the save button or the progress bar, never both.
     */
    private void setSending(boolean sending) {
        if (sending) {
            btSave.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            btSave.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The generic network_undefined_error text is replaced only by a 422 reply whose body is a
     * JSON object with an "error" member. Any other status, a missing network response or a body
     * without that member keeps the generic text. getView() must still exist when the error
     * arrives, and the Snackbar stays until its OK action is tapped.
     */
    private void showError(VolleyError error) {
        NetworkResponse errResponse = error.networkResponse;
        String message = getResources().getString(R.string.network_undefined_error);
        if (errResponse != null && errResponse.statusCode == 422) {
            String strResponse = new String(errResponse.data);
            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(strResponse);
            if (json.isJsonObject()) {
                final JsonObject jsonObject = json.getAsJsonObject();
                String errorMsg = jsonObject.has("error") ? jsonObject.get("error").getAsString() : null;
                if (errorMsg != null) {
                    message = errorMsg;
                }
            }
        }

        Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.ok, view -> { })
            .show();
    }

    /**
     * Optional; with no callback set, a successful save only updates the fragment and the store.
     */
    public void setRestaurantRunningCallback(RestaurantRunningCallback callback) {
        restaurantRunningCallback = callback;
    }

    private RestaurantRunningCallback restaurantRunningCallback;

    /**
     * Called after each save whose reply parsed into a restaurant.
     */
    public interface RestaurantRunningCallback {
        void onRestaurantChanged();
    }
}
