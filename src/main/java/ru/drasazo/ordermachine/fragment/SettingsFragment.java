/*
 * Shows the app's preference screen from R.xml.preferences and ties several entries to live
 * behavior. The host activity has to implement SettingsFragmentCallbacks, which onAttach checks,
 * and it gets onLogout when the logout entry is tapped. When the view is built, the IBOX Pro
 * entries are enabled or disabled to match the stored or newly toggled switch. The account entry
 * shows the current user's name and account type, and the FCM token entry shows the token and
 * copies it to the clipboard on tap.
 */
package ru.drasazo.ordermachine.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;

/**
 * This fragment shows the application preferences.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.SettingsFragmentCallbacks} interface
 * to handle interaction events.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    public static final String PREFERENCES = "application_preferences";

    public static final String PREF_ACCOUNT_NAME = "account_name";
    public static final String PREF_LOUD_NOTIFICATIONS = "pref_key_loud_notifications";
    public static final String PREF_LOUD_NOTIFICATIONS_REPEAT = "pref_key_loud_notifications_repeat";
    public static final String PREF_IS_WORKING = "is_working";

    public static final String ACCOUNT_NAME_NO_ACCOUNT = "NO_ACCOUNT";

    // IBOX Pro
    private SharedPreferences mSharedPreferences;
    private Preference mIboxProLogin;
    private Preference mIboxProPassword;
    private Preference mIboxProTaxPercent;
    private Preference mIboxProSwitch;

    // System info
    private Preference mSystemInfoFcmToken;

    /**
     * Set in onAttach, which throws for any other kind of host, so it is non-null by the time the
     * view is created.
     */
    private SettingsFragmentCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof SettingsFragmentCallbacks) {
            mCallbacks = (SettingsFragmentCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key looked up later must exist in this XML, since findPreference returns null for
        // an unknown key and the results are used without checks.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = super.onCreateView(inflater, container, savedInstance);
        // The base class may return no view, and then the wiring below is skipped.
        if (view == null) {
            return null;
        }

        view.setBackgroundColor(getResources().getColor(R.color.settings_background));

        bindWithPreferences();

        getPreferenceManager().findPreference("pref_key_logout").setOnPreferenceClickListener(preference -> {
            mCallbacks.onLogout();
            // Returning true marks the click as handled.
            return true;
        });


        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mIboxProLogin = getPreferenceManager().findPreference("pref_key_ibox_pro_login");
        mIboxProPassword = getPreferenceManager().findPreference("pref_key_ibox_pro_password");
        mIboxProTaxPercent = getPreferenceManager().findPreference("pref_key_ibox_pro_tax_percent");
        mIboxProSwitch = getPreferenceManager().findPreference("pref_key_ibox_pro_switch");

        mSystemInfoFcmToken = getPreferenceManager().findPreference("pref_key_fcm_token");

        mLoudNotifications = getPreferenceManager().findPreference(PREF_LOUD_NOTIFICATIONS);
        mLoudNotificationsRepeat = getPreferenceManager().findPreference(PREF_LOUD_NOTIFICATIONS_REPEAT);

        // Returning true from a change listener lets the new value be stored; the summary then
        // follows the login as entered.
        mIboxProLogin.setOnPreferenceChangeListener((preference, newValue) -> {
            String login = (String) newValue;
            preference.setSummary(login);
            return true;
        });

        mIboxProSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
            // The new value is passed in because the listener runs before the value is saved, so
            // reading the stored switch here would give the old state.
            boolean enabled = (boolean) newValue;
            updatePreferences(enabled);
            return true;
        });

        // The summary holds the token, and the click handler copies that summary text rather than
        // asking UserManager again.
        mSystemInfoFcmToken.setSummary(UserManager.get().getGcmToken(getContext()));
        mSystemInfoFcmToken.setOnPreferenceClickListener(preference -> {

            ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
            ClipData clip = ClipData.newPlainText("fcmToken", mSystemInfoFcmToken.getSummary());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getContext(), "Токен скопирован в буфер", Toast.LENGTH_SHORT).show();
            return true;
        });

        // Applies the stored switch state, false when it was never set, so the IBOX Pro entries
        // start out enabled or disabled to match.
        updatePreferences(mSharedPreferences.getBoolean("pref_key_ibox_pro_switch", false));

        return view;
    }

    private Preference mLoudNotifications;
    private Preference mLoudNotificationsRepeat;

    /**
     * Fills the shared preferences and the four IBOX Pro fields by their keys.
     */
    private void bindWithPreferences() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        PreferenceManager preferenceManager = getPreferenceManager();
        mIboxProLogin = preferenceManager.findPreference("pref_key_ibox_pro_login");
        mIboxProPassword = preferenceManager.findPreference("pref_key_ibox_pro_password");
        mIboxProTaxPercent = preferenceManager.findPreference("pref_key_ibox_pro_tax_percent");
        mIboxProSwitch = preferenceManager.findPreference("pref_key_ibox_pro_switch");
    }

    /**
     * Also refreshes the account entry: the summary gets the user name and the title gets the
     * account type text from UserType.userTypeToString. The login, password and tax entries follow
     * enabled. The login summary shows the stored login only while enabled, so turning the switch
     * off empties it even when a login is stored.
     */
    private void updatePreferences(boolean enabled) {
        User user = UserManager.get().getCurrentUser(getActivity());
        String userName = user.getName();
        String accountType = UserType.userTypeToString(MyApp.get(), user.getAccountType());
        String login = mSharedPreferences.getString("pref_key_ibox_pro_login", null);


        getPreferenceManager().findPreference("pref_key_account_name").setSummary(userName);
        getPreferenceManager().findPreference("pref_key_account_name").setTitle(accountType);

        mIboxProLogin.setEnabled(enabled);
        mIboxProPassword.setEnabled(enabled);
        mIboxProTaxPercent.setEnabled(enabled);


        mIboxProLogin.setSummary((enabled) ? (login) : null);
    }


    /**
     * Implemented by the host activity; onLogout runs when the logout entry is tapped.
     */
    public interface SettingsFragmentCallbacks {

        void onLogout();
    }
}
