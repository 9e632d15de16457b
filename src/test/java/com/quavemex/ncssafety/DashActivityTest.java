/*
 * Starts whatever activity the manifest declares as the launcher and checks that its four section
 * buttons open their screens and its menu opens Feedback. A second test opens the Training
 * button's screen and checks its image and title.
 */
package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashActivityTest extends ServerTestBase {

    @Test
    public void launcherOpensEachSectionAndFeedback() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is taken from the package's launch intent, so the test follows the
        // manifest rather than a fixed class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity dash = Robolectric.buildActivity(launcher, launch).setup().get();

        int[] buttons = {R.id.btnIncident, R.id.btnTrip, R.id.btnInpsections, R.id.btnTraining};
        Class<?>[] screens = {IncidentActivity.class, TripActivity.class, BehaviorActivity.class, HazardMapActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            dash.findViewById(buttons[i]).performClick();
            // opened consumes each started intent in turn, so every click is matched against its
            // own screen.
            opened(dash, screens[i].asSubclass(Activity.class));
        }

        shadowOf(dash).clickMenuItem(R.id.action_feedback);
        opened(dash, FeedbackActivity.class);
    }

    @Test
    public void trainingShowsTheHazardMap() {
        HazardMapActivity map = fromDash(R.id.btnTraining, HazardMapActivity.class);
        ViewGroup content = map.findViewById(android.R.id.content);
        // The image is the first child of the layout's root view inside the content frame.
        ImageView art = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertNotNull(art.getDrawable());
        assertEquals(map.getString(R.string.title_training), map.getTitle());
    }
}
