package ru.drasazo.ordermachine.host;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistandin.ApiServer;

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
    }

    @After
    public void closeApp() {
        Host.close();
    }
}
