/*
 * Drives the sign-in flow of the running app under Robolectric and checks its outcome. Each test
 * starts OrderActivity, either directly or through Host. OrderActivity opens AuthenticatorActivity
 * through the account system. The test then checks what AccountManager stored, which toast or
 * field error appeared, whether the activities stayed open, and what the screen shows. Setup and
 * cleanup come from HostTest, so every test begins with the server's seed data and ends with its
 * activities closed.
 */
package ru.drasazo.ordermachine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.network.RequestBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends HostTest {
    @Test
    public void courierSignsInThroughTheAccountFlowAndSeesHisOrders() {
        // Host.signIn returns only once the order list fragment is attached and pending requests
        // have had time to finish, so the checks below see the finished state.
        OrderActivity app = Host.signIn("courier@example.com");

        Account account = UserManager.get().getCurrentAccount(app);
        assertEquals("courier@example.com", account.name);
        AccountManager am = AccountManager.get(app);
        // The password typed at sign-in is kept with the account, and the token renewal test below
        // relies on it.
        assertEquals("secret", am.getPassword(account));
        // peekAuthToken only reads the cache, so this proves a token of type "Courier access" was
        // stored during sign-in without asking the authenticator again.
        assertNotNull(am.peekAuthToken(account, "Courier access"));
        assertEquals(UserType.courier, UserManager.get().getCurrentUser(app).getAccountType());
        String screen = Host.screenText(app);
        // Passing the screen text as the message puts everything shown into the failure report;
        // the list must contain #104 and must not contain #101.
        assertTrue(screen, screen.contains("#104") && !screen.contains("#101"));
    }

    @Test
    public void formChecksLoginAndPasswordBeforeSending() {
        // A one-element array serves as an out parameter: Host.launch puts the sign-in activity it
        // drove into slot 0.
        AuthenticatorActivity[] screen = new AuthenticatorActivity[1];
        Host.launch("courier", "secret", screen);
        AuthenticatorActivity auth = screen[0];
        TextInputLayout name = auth.findViewById(R.id.til_name);
        // The login "courier" leaves the invalid-email error on the name field after Host.launch
        // clicks sign in.
        assertEquals(auth.getString(R.string.network_invalid_email), name.getError().toString());

        TextView login = auth.findViewById(R.id.et_auth_name);
        login.setText("");
        // Typing one character at a time, space included, still yields the address without the
        // space, so the field drops a typed space as it arrives.
        for (char c : "cou rier@example.com".toCharArray()) {
            login.append(String.valueOf(c));
        }
        assertEquals("courier@example.com", login.getText().toString());
        ((TextView) auth.findViewById(R.id.et_auth_password)).setText("");
        auth.findViewById(R.id.button_login).performClick();
        // A valid login with an empty password clears the name error, moves the error to the
        // password field, and leaves the form open.
        assertNull(name.getError());
        assertEquals(auth.getString(R.string.network_empty_password),
                ((TextInputLayout) auth.findViewById(R.id.til_password)).getError().toString());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void wrongPasswordAndUnknownRoleKeepTheFormUsable() {
        AuthenticatorActivity[] screen = new AuthenticatorActivity[1];
        Host.launch("courier@example.com", "wrong", screen);
        // A wrong password ends with the auth-error toast, and the login button is enabled again
        // so the form can be retried.
        assertEquals(screen[0].getString(R.string.network_auth_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen[0].findViewById(R.id.button_login).isEnabled());
        assertFalse(screen[0].isFinishing());

        // Host.launch overwrites slot 0 with a fresh sign-in screen. This login is refused with
        // permission-denied, and no account becomes current.
        Host.launch("client@example.com", "secret", screen);
        assertEquals(screen[0].getString(R.string.network_permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(screen[0].isFinishing());
        assertNull(UserManager.get().getCurrentAccount(screen[0]));
    }

    @Test
    public void cancellingTheSignInClosesTheApp() {
        ActivityController<OrderActivity> app = Host.started(Robolectric.buildActivity(OrderActivity.class));
        // The intent OrderActivity started is used to build the sign-in screen, as the system
        // would deliver it.
        AuthenticatorActivity auth = Host.started(Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(app.get()).getNextStartedActivity())).get();
        auth.finish();
        // waitUntil keeps running the main looper, so the cancelled sign-in can reach
        // OrderActivity and make it finish.
        Host.waitUntil("the app to close", () -> app.get().isFinishing());
    }

    @Test
    public void anInvalidatedTokenIsRenewedWithTheStoredPassword() {
        OrderActivity app = Host.signIn("logist@example.com");
        AccountManager am = AccountManager.get(app);
        Account account = UserManager.get().getCurrentAccount(app);
        String old = am.peekAuthToken(account, "Courier access");
        // Ending the server sessions makes the old token useless, and invalidating it drops it
        // from AccountManager's cache, so the next request must obtain a fresh token from the
        // stored password.
        server.expireSessions();
        am.invalidateAuthToken("ru.drasazo.ordermachine", old);

        boolean[] answered = new boolean[1];
        // Only the success callback sets the flag; the error callback does nothing, so a failure
        // shows up only as a timeout in waitUntil.
        RequestBuilder.buildGetCouriersTask(app, response -> answered[0] = true, error -> { }).execute();
        Host.waitUntil("couriers with a new token", () -> answered[0]);
        String renewed = am.peekAuthToken(account, "Courier access");
        assertNotNull(renewed);
        // A new token is cached, and it differs from the invalidated one.
        assertFalse(renewed.equals(old));

        // A renewal for a role the app does not know is refused, and says so.
        server.find("users", 3).getAsJsonObject("account").addProperty("type", "client");
        // The same expire-and-invalidate sequence as above forces another renewal, this time for a
        // record whose account type is now client.
        server.expireSessions();
        am.invalidateAuthToken("ru.drasazo.ordermachine", renewed);
        RequestBuilder.buildGetCouriersTask(app, response -> { }, error -> { }).execute();
        // The refusal is visible only as a toast, so the looper is run until the latest toast
        // matches permission-denied.
        Host.waitUntil("the refusal", () -> app.getString(R.string.network_permission_denied).equals(ShadowToast.getTextOfLatestToast()));
        // After the refused renewal, no token of this type is left in the cache.
        assertNull(am.peekAuthToken(account, "Courier access"));
    }
}
