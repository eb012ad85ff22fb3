package ru.drasazo.ordermachine;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import ru.drasazo.ordermachine.util.LogTree;
import timber.log.Timber;

/**
 * The application. MyApp.get() gives the running instance to code that has no context at hand.
 */
public class MyApp extends Application {

    private static MyApp mInstance;
    private static boolean mPicassoStarted;

    public static MyApp get() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Timber.plant(new LogTree());
        // What the libraries' content providers do before onCreate on a device: the default
        // FirebaseApp from the google_* resources, and Picasso's singleton. Both live as long as
        // the process, so they are made once.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        if (!mPicassoStarted) {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
            mPicassoStarted = true;
        }
    }
}
