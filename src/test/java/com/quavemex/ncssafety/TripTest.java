package com.quavemex.ncssafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class TripTest extends ServerTestBase {

    private static final ToIntFunction<Object> ID = r -> ((TripRecord) r).tripID;

    private JSONObject saveTrip() throws Exception {
        String name = "Trip " + System.nanoTime();
        send("trip.save", "1", name, "40", "answers", "0.0", "0.0");
        return record("trip", "tripname", name);
    }

    @Test
    public void listsRefreshesAndDeletesAfterAsking() throws Exception {
        JSONObject saved = saveTrip();
        TripActivity screen = listWith(R.id.btnTrip, TripActivity.class, ID, saved.getInt("id"));
        ListView list = screen.getListView();
        View row = list.getAdapter().getView(position(list, ID, saved.getInt("id")), null, list);
        assertEquals(saved.getString("tripname"), ((TextView) row.findViewById(R.id.txtTripRecordName)).getText().toString());
        assertEquals(saved.getString("tripdate") + " (40)", ((TextView) row.findViewById(R.id.txtTripRecordResult)).getText().toString());
        assertEquals(Color.parseColor("#1CCAFF"), ((ColorDrawable) row.getBackground()).getColor());

        JSONObject added = saveTrip();
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        waitFor("the refreshed list", () -> position(list, ID, added.optInt("id")) >= 0);

        row = list.getAdapter().getView(position(list, ID, added.getInt("id")), null, list);
        row.findViewById(R.id.btnTripRecordDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, position(list, ID, added.getInt("id")));
        waitFor("the delete", () -> {
            try {
                return record("trip", "tripname", added.getString("tripname")) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static TripViewActivity newTripForm(String name) {
        TripActivity list = fromDash(R.id.btnTrip, TripActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_new_trip);
        TripViewActivity form = opened(list, TripViewActivity.class);
        ((EditText) form.findViewById(R.id.txtTripName)).setText(name);
        return form;
    }

    private static void calculate(TripViewActivity form) throws Exception {
        form.findViewById(R.id.btnCalculate).performClick();
        waitFor("the result screen", () -> shadowOf(form).peekNextStartedActivity() != null);
    }

    @Test
    public void newTripIsScoredSavedAndScheduled() throws Exception {
        String name = "New trip " + System.nanoTime();
        TripViewActivity form = newTripForm(name);
        ((EditText) form.findViewById(R.id.txtFromLocation)).setText("Head Office");
        ((EditText) form.findViewById(R.id.txtToLocation)).setText("North Yard");
        ((CheckBox) form.findViewById(R.id.chkEssential)).setChecked(true);
        ((Spinner) form.findViewById(R.id.spnSleep)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spnTime)).setSelection(1);
        long clicked = System.currentTimeMillis();
        calculate(form);

        // Essential 10 + sleep 5 + daylight 10 + time 5 + trip type 10; six hours' drive.
        JSONObject saved = record("trip", "tripname", name);
        assertEquals(40, saved.getInt("result"));
        assertTrue(saved.getString("tripans").startsWith("From Location: Head Office\nTo Location: North Yard\n"));
        assertTrue(saved.getString("tripans").contains("Score Result: 40"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - clicked - 7 * 3600000L) < 60000);
        Intent checkIn = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.quavemex.ncssafety.ALARMS", checkIn.getAction());
        assertEquals(name, ((TripRecord) checkIn.getSerializableExtra("trip")).tripName);

        TripResultActivity result = opened(form, TripResultActivity.class);
        assertEquals(name, ((TextView) result.findViewById(R.id.tvTripName)).getText().toString());
        assertEquals(saved.getString("tripans"), ((TextView) result.findViewById(R.id.tvTripAns)).getText().toString());
    }

    @Test
    public void rowOpensResultThatClosesAnOpenTrip() throws Exception {
        JSONObject saved = saveTrip();
        TripActivity screen = listWith(R.id.btnTrip, TripActivity.class, ID, saved.getInt("id"));
        int position = position(screen.getListView(), ID, saved.getInt("id"));
        screen.getListView().performItemClick(null, position, position);
        TripResultActivity result = opened(screen, TripResultActivity.class);
        assertEquals("answers", ((TextView) result.findViewById(R.id.tvTripAns)).getText().toString());

        shadowOf(result).clickMenuItem(R.id.action_closetrip);
        waitFor("the trip list", () -> shadowOf(result).peekNextStartedActivity() != null);
        opened(result, TripActivity.class);
        assertNotEquals("", record("trip", "tripname", saved.getString("tripname")).getString("tripclosed_date"));

        // A closed trip offers no Close trip; one the server refuses to close shows the error.
        TripRecord closed = new TripRecord(saved.getInt("id"), 40, "Closed", "", "", "Dec 1, 2026 9:00 AM");
        TripResultActivity closedResult = Robolectric.buildActivity(TripResultActivity.class,
                new Intent(app, TripResultActivity.class).putExtra("trip", closed)).setup().get();
        assertNull(shadowOf(closedResult).getOptionsMenu().findItem(R.id.action_closetrip));
        TripRecord unknown = new TripRecord(-1, 40, "Unknown", "", "", "");
        TripResultActivity refused = Robolectric.buildActivity(TripResultActivity.class,
                new Intent(app, TripResultActivity.class).putExtra("trip", unknown)).setup().get();
        shadowOf(refused).clickMenuItem(R.id.action_closetrip);
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occured, please check your internet connection and try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkInAlarmNotifiesAndItsTapClosesTheTrip() throws Exception {
        String name = "Checked trip " + System.nanoTime();
        TripViewActivity form = newTripForm(name);
        calculate(form);
        opened(form, TripResultActivity.class);
        int id = record("trip", "tripname", name).getInt("id");

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification checkIn = notifications.getNotification(id);
        assertTrue(checkIn.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(name));

        checkIn.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        TripResultActivity result = opened(form, TripResultActivity.class);
        shadowOf(result).clickMenuItem(R.id.action_closetrip);
        waitFor("the trip list", () -> shadowOf(result).peekNextStartedActivity() != null);
        opened(result, TripActivity.class);
        assertNull(notifications.getNotification(id));
        assertNotEquals("", record("trip", "tripname", name).getString("tripclosed_date"));
    }

    @Test
    public void gpsStartsOnlyWithFineLocationAndStopsWithTheScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ActivityController<TripResultActivity> result = Robolectric.buildActivity(TripResultActivity.class,
                new Intent(app, TripResultActivity.class).putExtra("trip", new TripRecord(1, 40, "Trip", "", "", ""))).setup();
        ActivityController<TripViewActivity> form = Robolectric.buildActivity(TripViewActivity.class).setup();
        for (Activity screen : new Activity[] {result.get(), form.get()}) {
            assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                    .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        }
        assertEquals(0, gps.getLocationUpdateListeners().size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        result.get().onRequestPermissionsResult(1, asked, granted);
        form.get().onRequestPermissionsResult(1, asked, granted);
        assertEquals(2, gps.getLocationUpdateListeners().size());
        // Both screens are left before a fix arrives.
        result.destroy();
        form.destroy();
        assertEquals(0, gps.getLocationUpdateListeners().size());
    }
}
