package ru.drasazo.ordermachine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Host.server();
    }

    @Test
    public void courierSignsInAndSeesTheOrderList() {
        OrderActivity app = Host.signIn("courier@example.com");
        assertEquals(UserType.courier, UserManager.get().getCurrentUser(app).getAccountType());
        String screen = Host.screenText(app);
        System.out.println(screen);
        assertTrue(screen, screen.contains("#104"));
    }
}
