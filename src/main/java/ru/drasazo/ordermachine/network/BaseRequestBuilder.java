package ru.drasazo.ordermachine.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;
import ru.drasazo.ordermachine.data.UserManager;
import timber.log.Timber;

/**
 * Base of the request factories: the task that fetches the auth token first.
 */
public class BaseRequestBuilder {

    /**
     * Gets the current account's auth token from AccountManager in the background and hands it to
     * onPostExecute, where a subclass sends its request. The token is null when there is no
     * current account or none could be had; AccountManager asks DrasazoAuthenticator for a new one
     * once the stored token was invalidated.
     */
    public static class GetAuthTokenTask extends AsyncTask<Void, Void, String> {
        protected Context mContext;

        public GetAuthTokenTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            Account account = UserManager.get().getCurrentAccount(mContext);
            if (account == null) {
                return null;
            }
            try {
                return AccountManager.get(mContext).blockingGetAuthToken(account,
                        DrasazoAuthenticator.AUTHTOKEN_TYPE_COURIER_ACCESS, true);
            } catch (Exception e) {
                Timber.e("Can't get auth token: %s", e.getMessage());
                return null;
            }
        }
    }
}
