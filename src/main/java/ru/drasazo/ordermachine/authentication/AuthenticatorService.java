package ru.drasazo.ordermachine.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands DrasazoAuthenticator to AccountManager, which binds this service for the app's account
 * type (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

    private DrasazoAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new DrasazoAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
