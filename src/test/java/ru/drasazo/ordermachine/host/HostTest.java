package ru.drasazo.ordermachine.host;

import android.Manifest;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistandin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A test of the app under Robolectric against the API stand-in, in the seed's state; what a test
 * started is closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ApiServer server;
    protected Context context;

    @Before
    public void startHost() throws Exception {
        server = Host.server();
        context = RuntimeEnvironment.getApplication();
        // A normal permission the manifest asks for, which a device grants at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
    }

    @After
    public void closeApp() {
        Host.close();
    }
}
