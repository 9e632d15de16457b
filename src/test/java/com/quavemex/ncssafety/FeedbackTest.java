/*
 * Opens Feedback from the Dash menu and submits twice. Text that is only spaces leaves the screen
 * open with the text kept, and real text closes it once the server has saved it.
 */
package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class FeedbackTest extends ServerTestBase {

    private static void submit(FeedbackActivity screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.txtFeedback)).setText(text);
        screen.findViewById(R.id.btnSubmit).performClick();
        // Reads the private mSaveTask field; the test treats it turning null as the sign that the
        // reply has been handled.
        waitFor("the reply", () -> ReflectionHelpers.getField(screen, "mSaveTask") == null);
    }

    @Test
    public void feedbackClosesWhenSavedAndStaysWhenRefused() throws Exception {
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        shadowOf(dash).clickMenuItem(R.id.action_feedback);
        FeedbackActivity screen = opened(dash, FeedbackActivity.class);

        // Whitespace-only feedback must neither close the screen nor clear what was typed.
        submit(screen, "   ");
        assertFalse(screen.isFinishing());
        assertEquals("   ", ((EditText) screen.findViewById(R.id.txtFeedback)).getText().toString());

        submit(screen, "The north gate light is out");
        waitFor("the screen to close", screen::isFinishing);
    }
}
