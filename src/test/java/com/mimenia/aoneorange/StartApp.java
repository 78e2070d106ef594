/*
 * Runs the app under Robolectric: it starts StubServer, launches SplashScreen and then loops. Each
 * pass builds any newly started activity, advances the main looper by 50 ms, and prints each new
 * screen class and toast text. The loop ends after 5 seconds pass without a new activity starting.
 */
package com.mimenia.aoneorange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mimenia.aoneorange.wizards.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The start command (README: mvn test -Dtest=StartApp): starts the stand-in servers, launches the
 * launcher activity and runs the host's loop until the app settles, printing each screen and toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(app, SplashScreen.class);
        int toasts = 0;
        long quietSince = System.currentTimeMillis();
        // quietSince is reset whenever a screen is launched, so a chain of screens keeps the loop
        // running.
        while (System.currentTimeMillis() - quietSince < 5000) {
            if (next != null && next.getComponent() != null) {
                String screen = next.getComponent().getClassName();
                System.out.println("screen: " + screen);
                Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), next).setup();
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Comparing against the running toast count prints each new toast once. Only the
            // latest text is read, so two toasts shown in one step print only the second.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
    }
}
