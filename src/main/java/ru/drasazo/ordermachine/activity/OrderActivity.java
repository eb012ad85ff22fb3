/*
 * Hosts the order screens and starts the app once a current account exists, signing the user in
 * through the account flow first if there is none. After the version migration step, startApp
 * handles location and notification-policy permissions, sends the push token to the server and
 * shows the order list, opening an order's details straight away when the launching intent names
 * one. Order details and settings are stacked over the list through the support fragment manager's
 * back stack. Logout clears the stored account and cached data, then relaunches the same intent so
 * the sign-in flow runs again.
 */
package ru.drasazo.ordermachine.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;
import java.util.List;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.RestaurantStore;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.fragment.OrderDetailFragment;
import ru.drasazo.ordermachine.fragment.OrderListFragment;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.receiver.LocationReceiver;
import ru.drasazo.ordermachine.service.LocationService;
import ru.drasazo.ordermachine.service.fcm.FcmJobService;

import timber.log.Timber;

public class OrderActivity extends AppCompatActivity implements OrderListFragment.OrderListFragmentCallbacks,
        SettingsFragment.SettingsFragmentCallbacks, ActivityCompat.OnRequestPermissionsResultCallback,
        FragmentManager.OnBackStackChangedListener {

    public static final String TAG = OrderActivity.class.getSimpleName();
    public static final String EXTRA_ORDER_ID = "ru.drasazo.ordermachine.Activity.OrderActivity.BUNDLE_ORDER_ID";
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_POLICY = 2;

    /**
     * Static intent for the location service, created in each onCreate and then used by both
     * startApp and the permission result handler; those paths only run after onCreate has set it.
     */
    public static Intent mLocationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        mLocationService = new Intent(this, LocationService.class);

        // Setup runs only on a fresh start; after recreation the fragment manager restores the
        // fragments itself, and running startApp again would add a second list fragment.
        if (savedInstanceState == null) {
            if (UserManager.get().getCurrentAccount(this) == null) {
                // A cancelled sign-in closes the activity, because nothing can work without an
                // account.
                UserManager.get().addDrasazoAccount(this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        if (future.isCancelled()) {
                            OrderActivity.this.finish();
                        } else {
                            migrateApp(OrderActivity.this::startApp);
                        }
                    }
                });
            } else {
                migrateApp(OrderActivity.this::startApp);
            }
        }
    }

    private void startApp() {
        // The location service runs only for a courier account; other account types skip both the
        // service and the location prompt.
        User currentUser = UserManager.get().getCurrentUser(OrderActivity.this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                if (currentUser != null && currentUser.getAccountType().equals(UserType.courier))
                    startService(mLocationService);
            } catch (IllegalStateException e) {
                Timber.d(e.getMessage());
            }
        } else {
            // Without fine-location permission a courier first sees an explanation dialog, and the
            // permission request is sent only from its button.
            if (currentUser != null && currentUser.getAccountType().equals(UserType.courier))
                showLocationBackgroundDescriptionAlert();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY},
                        PERMISSION_REQUEST_NOTIFICATION_POLICY);
            }
        }

        // The token arrives asynchronously; it is saved locally first so onLogout can send it
        // later, then it is sent to the server, and either outcome is only logged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( instanceIdResult -> {
            String gcmToken = instanceIdResult.getToken();
            Timber.d("FCM token: %s", gcmToken);
            UserManager.get().setGcmToken(OrderActivity.this, gcmToken);
            RequestBuilder.buildPutGcmTokenTask(this,
                            gcmToken,
                            response -> {
                                Timber.d("putGcmTokenRequest is successful");
                            },
                            error -> {
                                Timber.d("putGcmTokenRequest error %s", error.getMessage());
                            })
                    .execute();
        });


        // If the extra is absent the cast gives null, and null is not ORDER_CANCELLED, so only the
        // order id decides whether details open.
        Serializable notificationSerializable = getIntent().getSerializableExtra(FcmJobService.ARG_NOTIFICATION_TYPE);
        FcmJobService.NOTIFICATION_TYPE notificationType = (FcmJobService.NOTIFICATION_TYPE) notificationSerializable;

        // -1 means the intent names no order; for example a notification carrying order 42 of any
        // type but ORDER_CANCELLED pushes the details of order 42 above the list.
        long orderId = getIntent().getLongExtra(FcmJobService.ARG_ORDER_ID, -1);

        OrderListFragment orderListFragment = new OrderListFragment();
        // startApp may run from the account callback after the activity state has been saved, so
        // the commit allows state loss instead of throwing.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, orderListFragment, OrderListFragment.TAG)
                .commitAllowingStateLoss();
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (orderId != -1 && notificationType != FcmJobService.NOTIFICATION_TYPE.ORDER_CANCELLED) {
            onOrderSelected(orderId);
        }
    }

    @Override
    public void onOrderSelected(long orderId) {
        setDefaultStatusBarColor();
        OrderDetailFragment orderDetailFragment = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_ORDER_ID, orderId);
        orderDetailFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.container, orderDetailFragment, "MyOrderListFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDishesClicked() {
        startActivity(new Intent(this, DishesActivity.class));
    }

    @Override
    public void onRestaurantsClicked() {
        startActivity(new Intent(this, RestaurantsActivity.class));
    }

    @Override
    public void onSettingsClicked() {
        setSupportActionBar(findViewById(R.id.list_toolbar));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_stay,
                R.anim.slide_out_stay, R.anim.slide_out_bottom);
        transaction.addToBackStack(null);
        Fragment fragment = new SettingsFragment();
        transaction.add(R.id.container, fragment, null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onLogout() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.network_logout));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        String gcmToken = UserManager.get().getGcmToken(this);
        progressDialog.show();
        RequestBuilder.buildLogoutTask(this,
                gcmToken,
                response -> {
                    Timber.d("LogoutTask is successful");
                    UserManager.get().setCurrentAccountByName(this, null);
                    UserManager.get().clearIboxProAccount(OrderActivity.this);
                    OrderManager.get().clear();
                    RestaurantStore.get().clear();
                    // Clearing the task and restarting the launch intent brings onCreate back with
                    // no current account, so the sign-in flow runs again.
                    finishAffinity();
                    startActivity(getIntent());
                    progressDialog.dismiss();
                },
                error -> {
                    Timber.d("LogoutTask failed");
                    Toast.makeText(OrderActivity.this, "Ошибка подключения к интернету", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                })
                .execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        User currentUser = UserManager.get().getCurrentUser(this);
        boolean courier = false;
        if (currentUser != null && currentUser.getAccountType().equals(UserType.courier))
            courier = true;
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // The result array is empty when the request is interrupted, and element 0 is fine
                // location because that permission is listed first in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     if (courier) startService(mLocationService);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackStackChanged() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            Fragment f = fragments.get(fragments.size() - 1);
            f.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // An explicit broadcast with the location action goes to LocationReceiver before the
        // activity is torn down.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LocationService.BROADCAST_ACTION_LOCATION);
        broadcastIntent.setClass(this, LocationReceiver.class);
        sendBroadcast(broadcastIntent);
        super.onDestroy();
    }

    private void setDefaultStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
    }

    /**
     * The wrapper runs synchronously on the calling thread: it marks the current app version as
     * migrated, then runs the callback, which is always startApp here.
     */
    private void migrateApp(final Runnable runnable) {
        final Context context = this;
        new Runnable() {
            @Override
            public void run() {
                UserManager.get().setCurrentAppVersionMigrated(context);
                runnable.run();
            }
        }.run();
    }

    private void invalidateAuthToken(String authToken) {
        AccountManager.get(this).invalidateAuthToken("ru.drasazo.ordermachine", authToken);
    }

    private void showLocationBackgroundDescriptionAlert() {
        // The positive button requests fine and background location together under one request
        // code, and the handler above reads only the first result.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                        .setTitle(R.string.alert_background_location_title)
                                        .setMessage(R.string.alert_background_location_message)
                                        .setPositiveButton(R.string.alert_background_location_positive_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                ActivityCompat.requestPermissions(OrderActivity.this,
                                                        new String[]{
                                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                                        }, PERMISSION_REQUEST_FINE_LOCATION);
                                            }
                                        })
                                        .show();
        // The dialog is already showing, so this makes the one on screen ignore Back and outside
        // touches, leaving the button as the only way to close it.
        alertDialog.setCancelable(false);
    }
}
