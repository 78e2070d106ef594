package com.mimenia.aoneorange.wizards;

import static com.mimenia.aoneorange.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mimenia.aoneorange.ui.GetStartedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J1: the launcher fetches the dialer settings and routes. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() {
        reset();
    }

    private SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private Intent next(SplashScreen splash) {
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallWaitsForCountriesThenGetStarted() {
        SplashScreen splash = launch();
        assertEquals(GetStartedActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(prefs().getBoolean("configload", false));
        assertEquals("sip.vendor.example", prefs().getString("sipdomainip", ""));
    }

    @Test
    public void failedFetchToastsAndCloses() {
        StubServer.stop();
        try {
            SplashScreen splash = launch();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Please try after some time", ShadowToast.getTextOfLatestToast());
            later(2000);
            assertTrue(splash.isFinishing());
        } finally {
            StubServer.start();
        }
    }
}
