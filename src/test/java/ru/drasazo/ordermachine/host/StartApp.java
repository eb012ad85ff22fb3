/*
 * Resets the server, then signs in with the login and password system properties; each is empty
 * when unset. It picks whichever activity ended up in front and dumps that screen. NATIVE graphics
 * mode makes root.draw paint real pixels into the bitmap.
 */
package ru.drasazo.ordermachine.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import ru.drasazo.ordermachine.activity.AuthenticatorActivity;
import ru.drasazo.ordermachine.activity.OrderActivity;

/**
 * The start command (README): runs the app under Robolectric against the API stand-in, signs in
 * with -Dlogin and -Dpassword, prints what the screen then shows and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in on " + Host.server().baseUrl());
        AuthenticatorActivity[] signIn = new AuthenticatorActivity[1];
        OrderActivity app = Host.launch(System.getProperty("login", ""), System.getProperty("password", ""), signIn).get();
        // The sign-in screen is chosen while it is still open, meaning sign-in failed or was
        // refused. The order activity is chosen when sign-in finished, or when no sign-in screen
        // was started and slot 0 stayed null.
        Activity shown = signIn[0] != null && !signIn[0].isFinishing() ? signIn[0] : app;
        if (shown == app) {
            // The wait for the order list applies only when the order activity is shown.
            Host.waitUntil("the order list", () -> app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment") != null);
            Host.settle();
        }
        System.out.println("---- " + shown.getClass().getSimpleName() + " ----");
        System.out.print(Host.screenText(shown));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        View root = shown.getWindow().getDecorView();
        // Math.max keeps each side at least 1, because Bitmap.createBitmap rejects a zero width or
        // height from a view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- written to target/screen.png ----");
    }
}
