package ru.drasazo.ordermachine.host;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import apistandin.ApiServer;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.OrganizationManager;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.network.RequestQueueSingleton;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives the app and Robolectric does not: the API stand-in the app is pointed at,
 * a fresh process for each run, time for the network, and the system's sign-in flow.
 */
public final class Host {
    public static final String PASSWORD = "secret";
    private static ApiServer server;
    private static final List<ActivityController<?>> running = new ArrayList<>();

    private Host() {
    }

    /**
     * Starts the stand-in once a JVM, and points network/URL at it before that class loads; each
     * call gives it the seed's state again and drops the app's in-process stores.
     */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(0, ApiServer.SEED);
            System.setProperty("ordermachine.api.host", server.host());
            System.setProperty("ordermachine.api.port", String.valueOf(server.port()));
        }
        server.reset();
        for (Class<?> store : new Class<?>[]{OrderManager.class, OrganizationManager.class,
                LocationManager.class, RestaurantStore.class}) {
            for (Field field : store.getDeclaredFields()) {
                if (field.getType() == store) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view as a person would: one tap, then the frame goes on. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets requests under way finish. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        waitUntil("time", () -> System.currentTimeMillis() > end);
    }

    /**
     * Launches the app as its launcher would and goes through the sign-in screen the account
     * flow opens. Gives the launched OrderActivity and leaves the sign-in screen in *signInScreen.
     */
    public static ActivityController<OrderActivity> launch(String login, String password,
                                                          AuthenticatorActivity[] signInScreen) {
        ActivityController<OrderActivity> app = started(Robolectric.buildActivity(OrderActivity.class));
        Intent next = shadowOf(app.get()).getNextStartedActivity();
        if (next == null) {
            return app;
        }
        AuthenticatorActivity auth = started(Robolectric.buildActivity(AuthenticatorActivity.class, next)).get();
        if (signInScreen != null) {
            signInScreen[0] = auth;
        }
        ((TextView) auth.findViewById(R.id.et_auth_name)).setText(login);
        ((TextView) auth.findViewById(R.id.et_auth_password)).setText(password);
        auth.findViewById(R.id.button_login).performClick();
        waitUntil("the sign-in answer", () -> auth.isFinishing()
                || auth.findViewById(R.id.login_progress_bar).getVisibility() != View.VISIBLE);
        return app;
    }

    /** Sets the activity up, to be closed by close(). */
    public static <T extends Activity> ActivityController<T> started(ActivityController<T> controller) {
        running.add(controller);
        return controller.setup();
    }

    /**
     * Ends the activities a test started, as the system does when the app is closed, once the
     * requests they made have been answered: the queue outlives a test, and an answer left on the
     * way would reach a fragment of this test in the next one.
     */
    public static void close() {
        waitForRequests();
        for (int i = running.size() - 1; i >= 0; i--) {
            try {
                running.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        running.clear();
    }

    /** Runs the main looper until no token task runs and Volley has no request, a few times over. */
    private static void waitForRequests() {
        try {
            Field instance = RequestQueueSingleton.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            Object singleton = instance.get(null);
            if (singleton == null) {
                return;
            }
            Field queue = RequestQueueSingleton.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(singleton));
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            int[] quiet = {0};
            waitUntil("the requests under way", () -> {
                boolean none;
                synchronized (requests) {
                    none = requests.isEmpty();
                }
                none = none && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
                quiet[0] = none ? quiet[0] + 1 : 0;
                return quiet[0] >= 3;
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in with a seed login and waits for the current-orders list. */
    public static OrderActivity signIn(String login) {
        OrderActivity app = launch(login, PASSWORD, null).get();
        waitUntil("the order list", () -> app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
        settle();
        return app;
    }

    /** The texts shown in the activity's window, in layout order. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
