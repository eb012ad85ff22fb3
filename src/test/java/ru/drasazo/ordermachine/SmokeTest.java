package ru.drasazo.ordermachine;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.drasazo.ordermachine.activity.AuthenticatorActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void inflates() {
        AuthenticatorActivity a = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.button_login));
    }
}
