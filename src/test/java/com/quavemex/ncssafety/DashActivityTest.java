package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashActivityTest {

    @Test
    public void launcherOpensEachSectionAndFeedback() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity dash = Robolectric.buildActivity(launcher, launch).setup().get();

        int[] buttons = {R.id.btnIncident, R.id.btnTrip, R.id.btnInpsections, R.id.btnTraining};
        Class<?>[] screens = {IncidentActivity.class, TripActivity.class, BehaviorActivity.class, HazardMapActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            dash.findViewById(buttons[i]).performClick();
            assertOpened(dash, screens[i]);
        }

        shadowOf(dash).clickMenuItem(R.id.action_feedback);
        assertOpened(dash, FeedbackActivity.class);
    }

    private static void assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup();
    }
}
