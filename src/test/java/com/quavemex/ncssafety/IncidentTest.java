/*
 * Runs the incident screens against the test server. saveIncident stores an incident through
 * incident.save and finds it again by its unique description. The tests cover the list (rows,
 * colour, refresh, offline warning), a report and a refused report, the new-incident form
 * (spinners, date and time pickers, site toggle, camera and gallery photos, saved fields),
 * refusing to submit before the lists load, a double submit, and the row DeleteTask.
 */
package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.util.function.ToIntFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IncidentTest extends ServerTestBase {

    /**
     * Reads the id of each list item, so position can find a saved incident in the adapter.
     */
    private static final ToIntFunction<Object> ID = r -> ((IncidentRecord) r).id;

    /** Saves an incident of the signed-in user at North Yard, of type Vehicle Accident, and returns it. */
    private JSONObject saveIncident() throws Exception {
        String description = "Incident " + System.nanoTime();
        // Eight positional values; the description is made unique with System.nanoTime so record
        // can find this save among older ones.
        send("incident.save", "1", "2026-12-01 09:30:00", "1", "North Yard", "", "1", "2", description);
        return record("incident", "description", description);
    }

    @Test
    public void listsRefreshesAndWarnsOffline() throws Exception {
        JSONObject saved = saveIncident();
        IncidentActivity screen = listWith(R.id.btnIncident, IncidentActivity.class, ID, saved.getInt("id"));
        ListView list = screen.getListView();

        // Builds the row view straight from the adapter to check the text the row shows for the
        // saved incident.
        View row = list.getAdapter().getView(position(list, ID, saved.getInt("id")), null, list);
        assertEquals("2026-12-01 09:30:00", ((TextView) row.findViewById(R.id.txtIncidentDate)).getText().toString());
        assertEquals("Status: Reported", ((TextView) row.findViewById(R.id.txtIncidentStatus)).getText().toString());
        assertEquals("Type: Vehicle Accident", ((TextView) row.findViewById(R.id.txtIncidentType)).getText().toString());
        // This record's row background is white, which matches the status-to-colour rule checked
        // in RulesTest.
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());

        JSONObject added = saveIncident();
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // The second incident is saved after the list loaded, so it shows only once refresh
        // reloads.
        waitFor("the refreshed list", () -> position(list, ID, added.optInt("id")) >= 0);

        // With no active network, BOApi.isOnline returns false, and refresh shows the warning
        // toast instead of sending a request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        assertEquals("There is no Internet Connection!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensItsReportAndARefusalShowsAnError() throws Exception {
        JSONObject saved = saveIncident();
        IncidentActivity screen = listWith(R.id.btnIncident, IncidentActivity.class, ID, saved.getInt("id"));
        ListView list = screen.getListView();
        int position = position(list, ID, saved.getInt("id"));
        // A null view is enough; the position also serves as the item id.
        list.performItemClick(null, position, position);

        IncidentReportActivity report = opened(screen, IncidentReportActivity.class);
        TextView text = report.findViewById(R.id.txtReport);
        assertEquals("2026-12-01 09:30:00", ((TextView) report.findViewById(R.id.txtIncidentDate)).getText().toString());
        waitFor("the report", () -> !text.getText().toString().equals("Loading..."));
        assertTrue(text.getText().toString().contains("Description: " + saved.getString("description")));
        // The report's scroll view gets the same white background as the row.
        assertEquals(Color.WHITE, ((ColorDrawable) report.findViewById(R.id.scrollView).getBackground()).getColor());

        // Id -1 is unknown to the server, so the report request is refused. The screen is built
        // directly with the "record" extra.
        IncidentRecord unknown = new IncidentRecord(-1, 1, "", "", "", "", "", 0, "", "", 4, "Closed", 1, "", "", "", "", "", "", "");
        IncidentReportActivity refused = Robolectric.buildActivity(IncidentReportActivity.class,
                new Intent(app, IncidentReportActivity.class).putExtra("record", unknown)).setup().get();
        TextView refusedText = refused.findViewById(R.id.txtReport);
        waitFor("the refusal", () -> !refusedText.getText().toString().equals("Loading..."));
        // A refused report replaces "Loading..." with this error text.
        assertEquals("Error Loading Report!", refusedText.getText().toString());
    }

    @Test
    public void newIncidentIsSavedWithPhotoTypeSiteAndDate() throws Exception {
        IncidentActivity list = fromDash(R.id.btnIncident, IncidentActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_new_incident);
        IncidentViewActivity form = opened(list, IncidentViewActivity.class);
        Spinner types = form.findViewById(R.id.spinnerType);
        Spinner sites = form.findViewById(R.id.spinnerSite);
        // The spinners get adapters only after the type and site lists arrive from the server, so
        // selections before this would fail.
        waitFor("the types and sites", () -> types.getAdapter() != null && sites.getAdapter() != null);
        // Index 2 in each list gives type "Near Miss" and site "Harbour Depot", as the saved
        // record later shows.
        types.setSelection(2);
        sites.setSelection(2);

        form.findViewById(R.id.txtIncidentDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: index 0 with day 15 is written as month 1, unpadded, giving
        // "2026-1-15".
        datePicker.updateDate(2026, 0, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's callback fill the date field before the time picker is opened.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.txtIncidentTime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-1-15", ((EditText) form.findViewById(R.id.txtIncidentDate)).getText().toString());
        // The time field keeps exactly the text the form writes for 14:05, including the suffix
        // and trailing space.
        assertEquals("14:05 PM ", ((EditText) form.findViewById(R.id.txtIncidentTime)).getText().toString());

        // The Other site swaps the site spinner for a name, and NCS swaps it back.
        form.findViewById(R.id.radioSiteOther).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.rowSiteName).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.rowSiteSpinner).getVisibility());
        form.findViewById(R.id.radioSiteNCS).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.rowSiteName).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.rowSiteSpinner).getVisibility());

        // The camera writes temp.jpg where the form told it to; the form keeps it scaled down.
        ImageView photo = form.findViewById(R.id.photo1);
        photo.performClick();
        // Item 0 of the photo chooser is the camera; item 1, used below, is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is simulated by writing a 2400×1800 JPEG to temp.jpg on external storage
        // before the result comes back. The form reads that file itself.
        ImageIO.write(new BufferedImage(2400, 1800, BufferedImage.TYPE_BYTE_GRAY), "jpg", new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        // The data intent is null because the photo is read from the file, not from the result.
        shadowOf(form).receiveResult(camera.intent, IncidentViewActivity.RESULT_OK, null);
        Bitmap taken = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The form scales the 2400×1800 picture to fit within 800×600.
        assertTrue(taken.getWidth() <= 800 && taken.getHeight() <= 600);

        // A gallery pick that the media store has no row for leaves the photo as it was.
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(gallery.intent, IncidentViewActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The very same Bitmap stays in place, so the failed gallery lookup left the photo
        // untouched.
        assertEquals(taken, ((BitmapDrawable) photo.getDrawable()).getBitmap());

        String description = "New incident " + System.nanoTime();
        ((EditText) form.findViewById(R.id.txtDescription)).setText(description);
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor("the form to close", form::isFinishing);

        JSONObject saved = record("incident", "description", description);
        assertEquals("Near Miss", saved.getString("typename"));
        assertEquals("Harbour Depot", saved.getString("locationaddress"));
        assertEquals(1, saved.getInt("location"));
        // Only the date and the hour and minute are fixed; the seconds are whatever the save
        // added.
        assertTrue(saved.getString("incidentdate").startsWith("2026-01-15 14:05:"));
        assertTrue(saved.getString("photo1").endsWith(".jpg"));
        // Only the first photo slot was filled, so photo2 is saved empty.
        assertEquals("", saved.getString("photo2"));
    }

    @Test
    public void submitWaitsForTheListsAndSendsOnce() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Opened with no network, the form never loads its type and site lists. The network is
        // restored before submitting.
        shadowOf(network).setActiveNetworkInfo(null);
        IncidentViewActivity openedOffline = Robolectric.buildActivity(IncidentViewActivity.class).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);
        openedOffline.findViewById(R.id.btnSubmit).performClick();
        // Without loaded lists, submit refuses with this toast and the form stays open.
        assertEquals("Please select a Type and Site", ShadowToast.getTextOfLatestToast());
        assertFalse(openedOffline.isFinishing());

        IncidentViewActivity form = Robolectric.buildActivity(IncidentViewActivity.class).setup().get();
        Spinner types = form.findViewById(R.id.spinnerType);
        Spinner sites = form.findViewById(R.id.spinnerSite);
        waitFor("the types and sites", () -> types.getAdapter() != null && sites.getAdapter() != null);
        String description = "Sent once " + System.nanoTime();
        ((EditText) form.findViewById(R.id.txtDescription)).setText(description);
        form.findViewById(R.id.btnSubmit).performClick();
        // A second click before the form closes must not cause a second save.
        form.findViewById(R.id.btnSubmit).performClick();
        waitFor("the form to close", form::isFinishing);
        // Saves run one after another: this runs once any second save has been sent.
        CountDownLatch sent = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after any
        // save queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        assertTrue(sent.await(15, TimeUnit.SECONDS));
        // Exactly one record with this description proves the double click sent one save.
        assertEquals(1, records("incident").stream().filter(r -> r.optString("description").equals(description)).count());
    }

    @Test
    public void deleteTaskDeletesTheIncident() throws Exception {
        JSONObject saved = saveIncident();
        // DeleteTask is an inner class, built here on an adapter over an empty list so no screen
        // is needed.
        IncidentRowAdapter.DeleteTask task = new IncidentRowAdapter(app, new ArrayList<>()).new DeleteTask(saved.getInt("id"));
        task.execute();
        waitFor("the delete", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        // record returns null once no incident of user 1 has this description.
        assertNull(record("incident", "description", saved.getString("description")));
    }
}
