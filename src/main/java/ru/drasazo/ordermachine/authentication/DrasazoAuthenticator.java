/*
 * Serves the Android account framework for this app's account type. addAccount and a failed
 * getAuthToken both answer with an intent for AuthenticatorActivity, which the framework can
 * launch to collect credentials. getAuthToken first uses a token already cached by AccountManager.
 * Only when none is cached and a password is stored does it log in synchronously through
 * getUserWithAuthTokenSync, which posts a form to the session endpoint, blocks on a Volley
 * RequestFuture and stores the returned user as current in UserManager. The remaining operations
 * return null.
 */
package ru.drasazo.ordermachine.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestQueueSingleton;
import ru.drasazo.ordermachine.network.URL;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;

import timber.log.Timber;

public class DrasazoAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "DrasazoAuthenticator";

    private final Context mContext;

    public DrasazoAuthenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    // The authenticator type (this account authenticator)
    public final static String ACCOUNT_TYPE = "ru.drasazo.ordermachine";

    // The auth token's type
    public final static String AUTHTOKEN_TYPE_COURIER_ACCESS = "Courier access";

    /**
     * Returns an intent that opens the login screen to add a new account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType,
                             String authTokenType,
                             String[] packageNames,
                             Bundle options) throws NetworkErrorException {

        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        // Marks the launch as creating a new account; the getAuthToken fallback passes the
        // existing account name instead, and both carry the framework's response object under
        // AccountManager's key.
        intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * Returns a cached auth token, or requests a new one with the stored password.
     * If no token can be obtained, returns an intent that opens the login screen.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account attachedAccount,
                               String authTokenType,
                               Bundle options) throws NetworkErrorException {
        AccountManager am = AccountManager.get(mContext);

        // peekAuthToken reads only AccountManager's cache and makes no network call; a null or
        // empty result falls through to a fresh login.
        String authToken = am.peekAuthToken(attachedAccount, authTokenType);

        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(attachedAccount);

            // Without a stored password there is nothing to send, so the method goes straight to
            // the login-screen intent.
            if (password != null) {
                Pair<User, String> userWithauthToken = getUserWithAuthTokenSync(attachedAccount.name, password);

                if (userWithauthToken != null) {
                    // The current user is updated only after a successful login; a cached token
                    // leaves UserManager untouched.
                    UserManager.get().setCurrentUser(mContext, attachedAccount.name, userWithauthToken.first);

                    authToken = userWithauthToken.second;
                }
            }
        }

        // A bundle holding KEY_AUTHTOKEN is the framework's success answer. A bundle with
        // KEY_INTENT instead hands the calling side an intent for the login activity, carrying the
        // account name, type and requested token type.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, attachedAccount.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, attachedAccount.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        } else {
            final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, attachedAccount.type);
            intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, attachedAccount.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    /**
     * Logs in with the given credentials and returns the parsed user with the session token. It
     * returns null when the request fails or is interrupted, when the response yields no user, or
     * when the user has no account type; the last two cases also show a toast.
     */
    private Pair<User, String> getUserWithAuthTokenSync(String login, String password) {
        String params;
        try {
            // Both values are URL-encoded so separators inside them stay data: a login of a b&c is
            // sent as a+b%26c.
            params = String.format("login=%s&password=%s",
                    URLEncoder.encode(login, "utf-8"),
                    URLEncoder.encode(password, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            params = "";
        }

        final String body = params;
        String url = URL.URL_POST_SESSION;


        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The request is built with no JSON body. getBodyContentType and getBody are overridden to
        // send the form string instead, while the response is still parsed as a JSON object. The
        // future acts as both the success and the error listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, future, future) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return body.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        // Volley's DefaultRetryPolicy with a 3000 ms first timeout, 2 retries and backoff
        // multiplier 1. Each retry adds the current timeout times 1, so the three attempts wait
        // 3000, 6000 and 12000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(3000,
                2,
                1));

        RequestQueueSingleton.get(mContext).addToRequest(request);

        try {
            // get() blocks this thread until the request completes; a network or server error
            // arrives as ExecutionException and ends in a null result.
            JSONObject response = future.get();
            Timber.d("GetAuthToken request is successful");

            JsonParser parser = new JsonParser();
            // The org.json response is parsed again into a Gson tree because ApiDeserializer and
            // the meta lookup work on Gson elements.
            JsonElement jsonElement = parser.parse(response.toString());

            User user = ApiDeserializer.userFromJson(jsonElement);

            // This runs on a binder thread, which has no Looper, so the toasts are shown from the
            // main thread. The token is read from meta.token once the user is checked.
            Handler mainThread = new Handler(Looper.getMainLooper());
            if (user == null) {
                Timber.d("User is null");
                mainThread.post(() -> Toast.makeText(mContext, R.string.network_auth_error, Toast.LENGTH_SHORT).show());
            } else if (user.getAccountType() == null) {
                Timber.d("Permission denied");
                mainThread.post(() -> Toast.makeText(mContext, R.string.network_permission_denied, Toast.LENGTH_SHORT).show());
            } else {
                JsonObject meta = jsonElement.getAsJsonObject().getAsJsonObject("meta");
                String authToken = meta.getAsJsonPrimitive("token").getAsString();
                return new Pair<>(user, authToken);
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            Timber.d("getUserWithAuthTokenRequest failed");
        }

        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // not supported
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account,
                                     Bundle options) throws NetworkErrorException {
        // not supported
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account,
                                    String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        // not supported
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account,
                              String[] features) throws NetworkErrorException {
        // not supported
        return null;
    }
}
