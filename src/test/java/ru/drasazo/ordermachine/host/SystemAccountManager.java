/*
 * Sends AccountManager's addAccount and blockingGetAuthToken to the app's own authenticator binder
 * inside the test process. authenticator() binds AuthenticatorService once per Application and
 * keeps the binder in two static fields. Both overridden methods pass a Request to the binder; the
 * Request serves as the binder's response object and as the future returned to the caller.
 * addAccount returns at once. blockingGetAuthToken returns a cached token if there is one;
 * otherwise it blocks up to 30 s for the authenticator's answer and caches any token it gets.
 */
package ru.drasazo.ordermachine.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.drasazo.ordermachine.authentication.AuthenticatorService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the account system, which Robolectric's own AccountManager does not play:
 * adding an account and getting a token that is not stored go, as on a device, to the app's
 * authenticator, bound through AuthenticatorService; an intent it answers with is started, and
 * what the started activity reports ends the request.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    /**
     * Robolectric creates a new Application for each test, so comparing against boundFor rebinds
     * the service once per test.
     */
    private static Application boundFor;
    private static IAccountAuthenticator bound;

    /** The app's authenticator, bound once an application on the main thread, as the system does. */
    private static IAccountAuthenticator authenticator() {
        Application app = RuntimeEnvironment.getApplication();
        if (boundFor != app) {
            // Off the main thread, the binding is posted to the main looper and this thread waits
            // up to 30 s. The posted call runs only when something runs the main looper, as
            // Host.waitUntil does.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                CountDownLatch ready = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(() -> {
                    authenticator();
                    ready.countDown();
                });
                try {
                    ready.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return bound;
            }
            // ACCOUNT_MANAGER is granted to the application before the service is created and
            // bound.
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
            bound = IAccountAuthenticator.Stub.asInterface(
                    service.onBind(new Intent("android.accounts.AccountAuthenticator")));
            boundFor = app;
        }
        return bound;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // The calling activity goes into the Request so that an intent answer can be started from
        // it.
        Request request = new Request(activity, callback);
        try {
            authenticator().addAccount(request, accountType, authTokenType, requiredFeatures, addAccountOptions);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return request;
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        // The authenticator is asked only when no token is cached, so after invalidateAuthToken
        // the call always reaches it.
        String token = peekAuthToken(account, authTokenType);
        if (token != null) {
            return token;
        }
        // With no activity, an intent answer cannot be started. The bundle becomes the result
        // without a token, so null is returned.
        Request request = new Request(null, null);
        try {
            authenticator().getAuthToken(request, account, authTokenType, new Bundle());
            token = request.getResult(30, TimeUnit.SECONDS).getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return null;
        }
        if (token != null) {
            // The new token is cached so later calls return it without asking the authenticator.
            setAuthToken(account, authTokenType, token);
        }
        return token;
    }

    /** One request to the authenticator, answered through its response. */
    private static class Request extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        /**
         * The latch is released once; further finish calls do nothing to it. result stays null
         * after an error.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private boolean cancelled;

        Request(Activity activity, AccountManagerCallback<Bundle> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            // An intent answer with an activity starts that activity and leaves the request open;
            // only a later onResult or onError completes it.
            if (intent != null && activity != null) {
                activity.startActivity(intent);
                return;
            }
            result = bundle;
            finish();
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // The error code and message are dropped; the request only records that it was
            // cancelled.
            cancelled = true;
            finish();
        }

        private void finish() {
            done.countDown();
            if (callback != null) {
                // The callback is posted to the main looper after the latch is released, so
                // calling getResult inside the callback does not block.
                new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported, and this always reports failure.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            return getResult(0, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            try {
                // A null unit, which the no-argument getResult passes, waits with no time limit.
                if (unit == null) {
                    done.await();
                } else if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            // An error answer and a missing result both end in OperationCanceledException.
            if (cancelled || result == null) {
                throw new OperationCanceledException();
            }
            return result;
        }
    }
}
