/*
 * Runs the behavior observation screens against the test server. saveBehavior posts a record
 * through behavior.save and reads it back by its unique task. The tests then open the list from
 * the Dash, check a row's text, refresh, open a row's report, and walk the new-observation form
 * through its checks in the order it makes them. A last test runs the adapter's DeleteTask on its
 * own.
 */
package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BehaviorTest extends ServerTestBase {

    /**
     * Reads SubmissionId from each list item; position and listWith compare it with the id the
     * server gave the saved record.
     */
    private static final ToIntFunction<Object> ID = r -> ((BehaviorRecord) r).SubmissionId;

    private JSONObject saveBehavior() throws Exception {
        // The save takes 32 positional values, all "Safe" by default, and then the first six
        // positions are overwritten.
        List<String> values = new ArrayList<>(Collections.nCopies(32, "Safe"));
        // System.nanoTime keeps the task text unique, so record finds this save and not one left
        // by an earlier run.
        String task = "Task " + System.nanoTime();
        values.set(0, "1");
        values.set(1, "2026-12-02 08:15:00");
        values.set(2, "Alex Morgan");
        values.set(3, "North Yard");
        values.set(4, task);
        values.set(5, "08:15");
        send("behavior.save", values.toArray(new String[0]));
        // record searches user 1's behavior records for this task and returns null if none
        // matches.
        return record("behavior", "task", task);
    }

    @Test
    public void listsAndRefreshes() throws Exception {
        JSONObject saved = saveBehavior();
        // The list loads asynchronously, so listWith runs the main looper for up to 15 s until the
        // saved id shows up.
        BehaviorActivity screen = listWith(R.id.btnInpsections, BehaviorActivity.class, ID, saved.getInt("SubmissionId"));
        ListView list = screen.getListView();
        // The adapter builds the row view for that position directly, so the row text can be
        // checked without laying out the list.
        View row = list.getAdapter().getView(position(list, ID, saved.getInt("SubmissionId")), null, list);
        assertEquals("2026-12-02 08:15:00", ((TextView) row.findViewById(R.id.txtHeader)).getText().toString());
        // The row prefixes the task with "Task: " and the location with "Location: ".
        assertEquals("Task: " + saved.getString("task"), ((TextView) row.findViewById(R.id.txtLeftText)).getText().toString());
        assertEquals("Location: North Yard", ((TextView) row.findViewById(R.id.txtRightText)).getText().toString());

        JSONObject added = saveBehavior();
        // This record is saved after the list has loaded, so it only appears once the refresh menu
        // item reloads the list from the server.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        waitFor("the refreshed list", () -> position(list, ID, added.optInt("SubmissionId")) >= 0);
    }

    @Test
    public void rowOpensItsReport() throws Exception {
        JSONObject saved = saveBehavior();
        BehaviorActivity screen = listWith(R.id.btnInpsections, BehaviorActivity.class, ID, saved.getInt("SubmissionId"));
        int position = position(screen.getListView(), ID, saved.getInt("SubmissionId"));
        // A null view is enough here; the clicked position is also passed as the item id.
        screen.getListView().performItemClick(null, position, position);
        // opened checks that the report screen was the next one started and builds it from that
        // intent, so it gets the record the list put in the intent.
        BehaviorReportActivity report = opened(screen, BehaviorReportActivity.class);
        // The date comes straight from the record in the intent, while the body shows "Loading..."
        // until the report request answers.
        assertEquals("2026-12-02 08:15:00", ((TextView) report.findViewById(R.id.txtDate)).getText().toString());
        TextView text = report.findViewById(R.id.txtReport);
        waitFor("the report", () -> !text.getText().toString().equals("Loading..."));
        assertTrue(text.getText().toString().contains("Task: " + saved.getString("task")));
    }

    @Test
    public void newObservationChecksEachFieldThenSaves() throws Exception {
        BehaviorActivity list = fromDash(R.id.btnInpsections, BehaviorActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_new_behavior);
        BehaviorViewActivity form = opened(list, BehaviorViewActivity.class);
        // The observer field starts out filled with the signed-in user's name.
        assertEquals("Alex Morgan", ((EditText) form.findViewById(R.id.txtObserver)).getText().toString());

        form.findViewById(R.id.txtDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so index 1 and day 3 are written unpadded as month
        // 2 and day 3. The server later stores them padded (see the startsWith check below).
        datePicker.updateDate(2026, 1, 3);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's date callback write into the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-2-3", ((EditText) form.findViewById(R.id.txtDate)).getText().toString());

        View submit = form.findViewById(R.id.btnSubmit);
        submit.performClick();
        // Location is the first thing submit checks, and each failed check is reported as a toast.
        assertEquals("Please enter a Location", ShadowToast.getTextOfLatestToast());
        String task = "Observed task " + System.nanoTime();
        ((EditText) form.findViewById(R.id.txtLocation)).setText("Harbour Depot");
        ((EditText) form.findViewById(R.id.txtTask)).setText(task);
        ((EditText) form.findViewById(R.id.txtTime)).setText("10:30");
        int[] groups = {R.id.radio11, R.id.radio12, R.id.radio13, R.id.radio14, R.id.radio15, R.id.radio16, R.id.radio17,
                R.id.radio21, R.id.radio22, R.id.radio31, R.id.radio32, R.id.radio33, R.id.radio34, R.id.radio35, R.id.radio36};
        // Fifteen radio groups are answered with child 1. At i == 9 the first nine groups (1.1 to
        // 2.2) are answered, so submit stops at 3.1, which shows that the groups are checked in
        // this order.
        for (int i = 0; i < groups.length; i++) {
            if (i == 9) {
                submit.performClick();
                assertEquals("Please select an option for 3.1", ShadowToast.getTextOfLatestToast());
            }
            ((RadioGroup) form.findViewById(groups[i])).getChildAt(1).performClick();
        }
        submit.performClick();
        // With every numbered group answered, the next check is Positive Reinforcement.
        assertEquals("Please select an option for Positive Reinforcement", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) form.findViewById(R.id.radioPositive)).getChildAt(0).performClick();
        ((RadioGroup) form.findViewById(R.id.radioConstructive)).getChildAt(1).performClick();
        ((EditText) form.findViewById(R.id.txtBehavior1)).setText("No gloves");
        submit.performClick();
        // The form only finishes once the save has answered; waitFor keeps running the looper so
        // that reply gets through.
        waitFor("the form to close", form::isFinishing);

        JSONObject saved = record("behavior", "task", task);
        assertTrue(saved.getString("form_date").startsWith("2026-02-03 "));
        assertEquals("Harbour Depot", saved.getString("location"));
        assertEquals("10:30", saved.getString("observer_time"));
        // Fetches the report directly with the SubmissionId and "1"; the first data item carries
        // the report text.
        String report = ((JSONObject) send("behavior.report", saved.getString("SubmissionId"), "1")._data.get(0)).getString("report");
        // Child 1 of 3.6 reads "At Risk", child 0 of Positive reads YES and child 1 of
        // Constructive reads NO, on consecutive report lines.
        assertTrue(report.contains("\n3.6: At Risk\nPositive Reinforcement: YES\nConstructive Coaching: NO\nBehavior 1: No gloves"));
    }

    @Test
    public void deleteTaskDeletesTheObservation() throws Exception {
        JSONObject saved = saveBehavior();
        // DeleteTask is an inner class, so it needs an adapter instance. Here that is one over an
        // empty list with the application context, and no screen is involved.
        BehaviorRowAdapter.DeleteTask task = new BehaviorRowAdapter(app, new ArrayList<>()).new DeleteTask(saved.getInt("SubmissionId"));
        task.execute();
        // Status becomes FINISHED only after the result has been delivered on the main looper,
        // which waitFor keeps idling.
        waitFor("the delete", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(record("behavior", "task", saved.getString("task")));
    }
}
