/*
 * Signs a user in with an e-mail login and password and hands the result to the Android account
 * framework. submit checks both fields locally, percent-encodes them and starts the login request
 * built by RequestBuilder. Its success callback parses the JSON reply into a User plus the token
 * under meta, then finishLogin adds or updates the Account, records the current user with
 * UserManager and returns the extras to the caller. loadingStart and loadingStop grey out and
 * disable the form while a request is in flight, and every failure path restores it.
 */
package ru.drasazo.ordermachine.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Intent extra keys: PARAM_PASSWORD carries the typed password from the login callback to
     * finishLogin, while the ARG_ keys are read from the intent that started this activity.
     */
    public static final String PARAM_USER_NAME = "ru.drasazo.ordermachine.PARAM_USER_NAME";
    public static final String PARAM_PASSWORD = "ru.drasazo.ordermachine.PARAM_PASSWORD";
    public static final String PARAM_AVATAR_URL = "ru.drasazo.ordermachine.PARAM_AVATAR_URL";
    public static final String PARAM_COURIER_ID = "ru.drasazo.ordermachine.PARAM_COURIER_ID";
    public static final String ARG_ACCOUNT_NAME = "ru.drasazo.ordermachine.ACCOUNT_NAME";
    public static final String ARG_ACCOUNT_TYPE = "ru.drasazo.ordermachine.ARG_ACCOUNT_TYPE";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "ru.drasazo.ordermachine.ARG_IS_ADDING_NEW_ACCOUNT";
    public static final String ARG_AUTH_TYPE = "ru.drasazo.ordermachine.ARG_AUTH_TYPE";

    private static final String TAG = "AuthenticatorActivity";

    private AccountManager mAccountManager;
    /**
     * Token type under which a new account's token is stored; onCreate falls back to "Courier
     * access" when the starting intent gives none.
     */
    private String mAuthTokenType;
    /**
     * Account type from the starting intent, used both for the Account built in finishLogin and
     * for KEY_ACCOUNT_TYPE in the result.
     */
    private String mAccountType;

    private TextView tvAccountName;
    private TextView tvAccountPassword;
    private Button btnLogin;
    private ProgressBar progressBar;
    private RelativeLayout layoutContent;
    private TextInputLayout tilName;
    private TextInputLayout tilPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authenticatior);

        tvAccountName = findViewById(R.id.et_auth_name);
        tvAccountPassword = findViewById(R.id.et_auth_password);
        progressBar = findViewById(R.id.login_progress_bar);
        layoutContent = findViewById(R.id.login_content);

        tilName = findViewById(R.id.til_name);
        tilPassword = findViewById(R.id.til_password);

        // Запрет ввода пробелов
        tvAccountName.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // A single space character anywhere in the inserted text rejects the whole
                // insertion, not just that character: pasting "a b" inserts nothing, while
                // returning null keeps the input as typed.
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        }});

        btnLogin = findViewById(R.id.button_login);
        btnLogin.setOnClickListener(view -> submit());

        mAccountManager = AccountManager.get(getBaseContext());

        String accName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        mAccountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);

        if (mAuthTokenType == null)
            mAuthTokenType = "Courier access";


        // When an existing account is being re-authenticated its name is prefilled; the password
        // still has to be typed.
        if (accName != null) {
            ((TextView) findViewById(R.id.et_auth_name)).setText(accName);
        }
    }

    /**
     * Validation stops at the first bad field, so with an invalid name the password is not checked
     * and its error is left as it was. The request starts only when both checks pass.
     */
    public void submit() {
        final String userName = tvAccountName.getText().toString();
        final String userPass = tvAccountPassword.getText().toString();

        final String errorNameMessage = isNameValid(userName);
        final String errorPasswordMessage = isPasswordValid(userPass);

        if (errorNameMessage != null) {
            tilName.setError(errorNameMessage);
            return;
        }
        tilName.setError(null);

        if (errorPasswordMessage != null) {
            tilPassword.setError(errorPasswordMessage);
            return;
        }
        tilPassword.setError(null);

        final String userLogin = Uri.encode(userName);
        final String userPassword = Uri.encode(userPass);

        // The form is disabled before the asynchronous call; each failure branch below calls
        // loadingStop, while success finishes the activity instead.
        loadingStart();
        RequestBuilder.buildLoginTask(this, userLogin, userPassword, response -> {
            Timber.d("Login request is successful");

            JsonElement rootElement = new JsonParser().parse(response.toString());
            User user = ApiDeserializer.userFromJson(rootElement);

            if (user == null) {
                Timber.d("User is null");
                Toast.makeText(getApplicationContext(), R.string.network_auth_error, Toast.LENGTH_SHORT).show();
                loadingStop();
                return;
            }

            // A user without an account type counts as having no access here, even though the
            // server accepted the login.
            if (user.getAccountType() == null) {
                Timber.d("Permission denied");
                Toast.makeText(getApplicationContext(), R.string.network_permission_denied, Toast.LENGTH_SHORT).show();
                loadingStop();
                return;
            }

            // Read only once a user is there: a reply without one may carry no token either.
            String token = rootElement.getAsJsonObject().getAsJsonObject("meta")
                    .getAsJsonPrimitive("token").getAsString();
            // The result uses AccountManager keys so the same extras can go back to the
            // authenticator caller; the account name comes from the server's login, not from the
            // typed text.
            Intent res = new Intent();
            res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
            res.putExtra(AccountManager.KEY_ACCOUNT_NAME, user.getLogin());
            res.putExtra(AccountManager.KEY_AUTHTOKEN, token);
            res.putExtra(PARAM_PASSWORD, userPass);
            finishLogin(res, user);

        }, error -> {
            loadingStop();
            error.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_auth_error), Toast.LENGTH_SHORT).show();
            Timber.d("Login request error");
        }).execute();
    }

    /**
     * Only a new account (ARG_IS_ADDING_NEW_ACCOUNT true) is created and gets the token stored
     * under mAuthTokenType. For an existing account only the password is replaced, and the fresh
     * token is just passed back in the result.
     */
    private void finishLogin(Intent intent, User user) {
        String accName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accPassword = intent.getStringExtra(PARAM_PASSWORD);
        String accToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        final Account account = new Account(accName, mAccountType);

        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            String authToken = mAuthTokenType;

            mAccountManager.addAccountExplicitly(account, accPassword, null);
            mAccountManager.setAuthToken(account, authToken, accToken);
        } else {
            mAccountManager.setPassword(account, accPassword);
        }

        // Runs in both branches, so the current user is recorded whether the account was added or
        // updated.
        UserManager.get().setCurrentUser(AuthenticatorActivity.this, account.name, user);

        // Delivers the extras to the AccountManager response that launched this activity, before
        // the activity result is set and the activity closes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }


    private String isNameValid(String email) {
        final Pattern emailPattern = Pattern.compile(
                "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                Pattern.CASE_INSENSITIVE);
        final Matcher matcher = emailPattern.matcher(email);
        if (!matcher.find()) {
            return getResources().getString(R.string.network_invalid_email);
        }

        return null;
    }

    /**
     * Only an empty password is rejected; any other text, spaces included, is accepted, since the
     * space filter is set on the name field alone.
     */
    private String isPasswordValid(String password) {

        if (password.isEmpty()) {
            return getResources().getString(R.string.network_empty_password);
        }

        return null;
    }

    /**
     * Alpha 0.05 leaves the form nearly invisible behind the progress bar, and the disabled
     * children keep the button from starting a second request.
     */
    private void loadingStart() {
        disableEnableView(false, layoutContent);
        layoutContent.animate().alpha(0.05f);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadingStop() {
        disableEnableView(true, layoutContent);
        layoutContent.animate().alpha(1.0f);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Walks the whole view tree under group depth-first and sets enabled on each descendant; the
     * group itself is left unchanged.
     */
    private static void disableEnableView(boolean enable, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            child.setEnabled(enable);

            if (child instanceof ViewGroup) {
                disableEnableView(enable, (ViewGroup) child);
            }
        }
    }
}
