/*
 * Collects a driving-risk questionnaire, turns each answer into points, and saves the trip with
 * the device's GPS position through a background server call. On creation the activity either asks
 * for location permissions or registers for GPS updates. The listener stores each fix in the
 * latitude and longitude fields and unregisters after the first fix. A click on the calculate
 * button runs calcScore to fill the TripScore from the widgets, then starts ServerTask, which
 * sends the trip. On success ServerTask schedules a wake-up alarm broadcast carrying the trip and
 * opens the result screen. mServerTask is shared between the click handler and the task, and
 * blocks a second save while one is running.
 */
package com.quavemex.ncssafety;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TripViewActivity extends Activity {
    String tripName;
    TripScore score;
    /**
     * calcScore overwrites this with 2, 6 or 8 to match the chosen drive time; onPostExecute adds
     * one hour to it to set the alarm delay.
     */
    int travelTime = 2; // estimated travel time hours
    /**
     * Built in doInBackground from the current score; onPostExecute fills its tripID from the
     * server reply and passes it to the alarm intent and the result screen.
     */
    TripRecord trip;
    /**
     * Non-null while a save is in flight; it is cleared on the UI thread in onPostExecute or
     * onCancelled.
     */
    private ServerTask mServerTask = null;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_view);
        setupUI(findViewById(R.id.main_parent));

        score = new TripScore();
        addListenerOnButton();

        EditText editText = (EditText) findViewById(R.id.txtTripName);
        // The default trip name is the local date and time to the minute, and the user may edit it
        // before saving.
        String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        editText.setText(currentDateTime, TextView.BufferType.EDITABLE);

        // The request is made unless both location permissions are held, as GPS needs fine. Before
        // Android M, or when both are held, the code goes straight to registering for GPS updates.
        if (
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
               (ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ||
               ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED)
           ) {
           ActivityCompat.requestPermissions(
                   this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION },
                    MY_PERMISSION_ACCESS_COURSE_LOCATION
           );
        } else {
            try {
                locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
                locationListener = new MyLocationListener();
                // Updates come at most every 10 seconds and only after moving 10 metres. Any
                // exception from registering is swallowed, and the coordinates stay 0.0.
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 10000L, 10F, locationListener );
            } catch (Exception e) { }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS updates that no fix has ended yet.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any other request code falls through the switch without action.
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COURSE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                {
                    // This is the same registration as in onCreate, but it has no try/catch around
                    // it.
                    locationManager = ( LocationManager ) getSystemService( Context.LOCATION_SERVICE );
                    locationListener = new MyLocationListener();
                    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 10000L, 10F, locationListener );
                }
                break;
        }
    }

    /**
     * Records the coordinates of each fix and stops updates after the first one, so the saved
     * position is the earliest fix received.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged( Location location ) {
            // Each fix overwrites the coordinates that ServerTask later sends; until a fix arrives
            // both stay 0.0.
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            // removeUpdates is called only when both permissions are still granted at the time of
            // the fix; otherwise updates keep arriving and keep overwriting the coordinates.
            if (
                ContextCompat.checkSelfPermission( TripViewActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( TripViewActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED
            ) {
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged( String s, int i, Bundle b ) {

        }

        @Override
        public void onProviderDisabled( String s ) {

        }

        @Override
        public void onProviderEnabled( String s ) {

        }

    }

    /**
     * Written by MyLocationListener and read by ServerTask when it builds the request body.
     */
    private double longitude;

    private double latitude;

    /**
     * Any exception is swallowed, for example when getCurrentFocus returns null because no view
     * has focus, so a touch can never crash the screen.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Walks the view tree depth first from the given root, so every view except the text boxes
     * hides the keyboard when touched. Text boxes keep the keyboard open for typing.
     */
    public void setupUI(View view) {

        try {
            // Set up touch listener for non-text box views to hide keyboard.
            if (!(view instanceof EditText)) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        hideSoftKeyboard(TripViewActivity.this);
                        // Returning false leaves the touch unconsumed, so buttons, spinners and
                        // checkboxes still respond normally after the keyboard is hidden.
                        return false;
                    }
                });
            }

            // If a layout container, iterate over children and seed recursion.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    View innerView = ((ViewGroup) view).getChildAt(i);

                    setupUI(innerView);
                }
            }
        } catch (Exception e) {
        }
    }

    public void addListenerOnButton() {
        Button btnCalculate = (Button) findViewById(R.id.btnCalculate);
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while a save is running does nothing, so the trip is saved once.
                if (mServerTask != null) return;
                // The score is calculated before the connectivity check. When offline, a toast is
                // shown and no task starts, so mServerTask stays null and a later click can retry.
                calcScore();

                if (BOApi.isOnline(TripViewActivity.this) == false) {
                    Toast.makeText(TripViewActivity.this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The task is stored before execute, so a click that arrives during the save
                // returns at the guard above.
                mServerTask = new ServerTask();
                mServerTask.execute((Void) null);

            }
        });
    }

    /**
     * Copies each widget into its matching ScoreValue: the text of the answer, plus points chosen
     * by the spinner position or toggle state. Example: sleep position 2 gives 100 points, and
     * with every other answer at its lowest value the tally is 100 - 10 = 90, which falls in the
     * "Do not proceed" band.
     */
    public void calcScore() {
        EditText editText = (EditText) findViewById(R.id.txtTripName);
        tripName = editText.getText().toString();
        editText = (EditText) findViewById(R.id.txtFromLocation);
        score.fromLocation = editText.getText().toString();
        editText = (EditText) findViewById(R.id.txtToLocation);
        score.toLocation = editText.getText().toString();

        CheckBox chkBox = (CheckBox) findViewById(R.id.chkEssential);
        score.swEssential.updateScore((chkBox.isChecked() ? "YES" : "NO"), (chkBox.isChecked() ? 10 : 0));

        Spinner sleepHours = (Spinner) findViewById(R.id.spnSleep);
        int val = sleepHours.getSelectedItemPosition();
        // A position outside 0 to 2 matches no case and leaves the previous answer and points in
        // place. These start empty and at 0, except sgTime, which starts at -10.
        switch (val) {
            case 0:
                score.sgNumSleep.updateScore(sleepHours.getSelectedItem().toString(), 0);
                break;
            case 1:
                score.sgNumSleep.updateScore(sleepHours.getSelectedItem().toString(), 5);
                break;
            case 2:
                score.sgNumSleep.updateScore(sleepHours.getSelectedItem().toString(), 100);
                break;
        }

        ToggleButton tb = (ToggleButton) findViewById(R.id.btnMedication);
        score.swMedication.updateScore((tb.isChecked() ? "YES" : "NO"), (tb.isChecked() ? 10 : 0));

        Spinner visibility = (Spinner) findViewById(R.id.spnVisibility);
        val = visibility.getSelectedItemPosition();
        switch (val) {
            case 0:
                score.sgVisibility.updateScore(visibility.getSelectedItem().toString(), 0);
                break;
            case 1:
                score.sgVisibility.updateScore(visibility.getSelectedItem().toString(), 30);
                break;
            case 2:
                score.sgVisibility.updateScore(visibility.getSelectedItem().toString(), 50);
                break;
        }

        Spinner roads = (Spinner) findViewById(R.id.spnSurface);
        val = roads.getSelectedItemPosition();
        switch (val) {
            case 0:
                score.sgRoads.updateScore(roads.getSelectedItem().toString(), 0);
                break;
            case 1:
                score.sgRoads.updateScore(roads.getSelectedItem().toString(), 30);
                break;
            case 2:
                score.sgRoads.updateScore(roads.getSelectedItem().toString(), 50);
                break;
        }

        tb = (ToggleButton) findViewById(R.id.btnDaylight);
        // This toggle is inverted relative to the others: checked records "NO" with 0 points, and
        // unchecked records "YES" with 10.
        score.sgDaylight.updateScore((tb.isChecked() ? "NO" : "YES"), (tb.isChecked() ? 0 : 10));

        Spinner driveTime = (Spinner) findViewById(R.id.spnTime);
        val = driveTime.getSelectedItemPosition();
        switch (val) {
            case 0:
                score.sgTime.updateScore(driveTime.getSelectedItem().toString(), -10);
                // travelTime is set here alongside the time points, and it later sets how many
                // hours pass before the check-back alarm fires.
                travelTime = 2;
                break;
            case 1:
                score.sgTime.updateScore(driveTime.getSelectedItem().toString(), 5);
                travelTime = 6;
                break;
            case 2:
                score.sgTime.updateScore(driveTime.getSelectedItem().toString(), 10);
                travelTime = 8;
                break;
        }

        tb = (ToggleButton) findViewById(R.id.btnType);
        // Checked records "YES" with 0 points; unchecked records "NO" with 10 points.
        score.sgType.updateScore((tb.isChecked() ? "YES" : "NO"), (tb.isChecked() ? 0 : 10));

        Spinner drivingConditions = (Spinner) findViewById(R.id.spnConditions);
        val = drivingConditions.getSelectedItemPosition();
        switch (val) {
            case 0:
                score.sgExperience.updateScore(drivingConditions.getSelectedItem().toString(), 0);
                break;
            case 1:
                score.sgExperience.updateScore(drivingConditions.getSelectedItem().toString(), 20);
                break;
            case 2:
                score.sgExperience.updateScore(drivingConditions.getSelectedItem().toString(), 50);
                break;
        }

        chkBox = (CheckBox) findViewById(R.id.chkRest);
        // The rest answer always carries 0 points. When the rest box is unchecked, sgRestTime is
        // not updated and keeps its earlier answer. tallyScore adds neither value, so both affect
        // only the text summary.
        score.sgRest.updateScore((chkBox.isChecked() ? "YES" : "NO"), 0);

        Spinner drivingTime = (Spinner) findViewById(R.id.spnDrive);
        val = drivingTime.getSelectedItemPosition();
        switch (val) {
            case 0:
                if (chkBox.isChecked())
                    score.sgRestTime.updateScore(drivingTime.getSelectedItem().toString(), -50);
                break;
            case 1:
                if (chkBox.isChecked())
                    score.sgRestTime.updateScore(drivingTime.getSelectedItem().toString(), -25);
                break;
            case 2:
                if (chkBox.isChecked())
                    score.sgRestTime.updateScore(drivingTime.getSelectedItem().toString(), 0);
                break;
        }
    }

    /**
     * Holds the question text, answer text and points for each question, plus the two typed
     * locations. tallyScore sums nine of the eleven values, and getResultString maps that sum to
     * advice.
     */
    public class TripScore {
        public String toLocation = "";
        public String fromLocation = "";
        public ScoreValue swEssential;
        public ScoreValue sgNumSleep;
        public ScoreValue swMedication;
        public ScoreValue sgVisibility;
        public ScoreValue sgRoads;
        public ScoreValue sgDaylight;
        public ScoreValue sgTime;
        public ScoreValue sgType;
        public ScoreValue sgExperience;
        public ScoreValue sgRest;
        public ScoreValue sgRestTime;

        /**
         * The question is fixed at construction; updateScore replaces only the answer and the
         * points.
         */
        public class ScoreValue {
            public String scoreQues = "";
            public String scoreAnswer = "";
            public Integer scoreValue = 0;

            public ScoreValue( String q, String a, Integer s ) {
                scoreQues = q;
                scoreAnswer = a;
                scoreValue = s;
            }

            public void updateScore( String a, Integer s ) {
                scoreAnswer = a;
                scoreValue = s;
            }
        }

        public TripScore() {
            swEssential = new ScoreValue( "Is this Trip Essential?", "", 0 );
            sgNumSleep = new ScoreValue( "Hours of Sleep in the last 24 hours?", "", 0 );
            swMedication = new ScoreValue( "Taking any Medication?", "", 0 );
            sgVisibility = new ScoreValue( "Driving Visibility?", "", 0 );
            sgRoads = new ScoreValue( "Road Surface Condition?", "", 0 );
            sgDaylight = new ScoreValue( "Is the MAJORITY of the trip in:", "", 0 );
            // Starts at -10, the same as the points for the first drive-time choice.
            sgTime = new ScoreValue( "Anticipated Driving Time?", "", -10 );
            sgType = new ScoreValue( "Trip Type?", "", 0 );
            sgExperience = new ScoreValue( "Driver Experience Level for Road Conditions?","",0 );
            sgRest = new ScoreValue( "Is this Trip to a place of Rest?", "", 0 );
            sgRestTime = new ScoreValue( "If yes, how long is the drive?","",0 );
        }

        /**
         * sgRest and sgRestTime are left out of the sum. All nine fields are set in the
         * constructor, so unboxing them here never meets null.
         */
        public Integer tallyScore() {
            return swEssential.scoreValue + sgNumSleep.scoreValue + swMedication.scoreValue + sgVisibility.scoreValue +
                    sgRoads.scoreValue + sgDaylight.scoreValue + sgTime.scoreValue + sgType.scoreValue + sgExperience.scoreValue;
        }

        /**
         * The bands are at most 25, 26 to 70, 71 to 99, and 100 or more. Example: essential 10 +
         * sleep 5 + visibility 30 + time -10 = 35, which gives the caution message. Negative
         * totals, such as -10 when only the time answer scores, fall in the first band.
         */
        public String getResultString() {
            Integer score = tallyScore();

            if (score <= 25) return "Proceed and re-evaluate in 4 hours or as soon as weather or road conditions change.";
            if (score > 25 && score <= 70) return "Proceed with caution and re-evaluate in 2 hours or as soon as weather or road conditions change.";
            if (score > 70 && score < 100) return "Do not proceed until you have contacted the your manager and developed and agreed on a new trip plan to mitigate the identified risks";

            return "Conference with Manager. The trip should only be authorized after the complete assessment of the need, hazards and fitness of the driver.  Authorization will only be issued when there are no other available options and a complete trip plan has been prepared.";

        }

        /**
         * Builds a multi-line summary of every question and answer, followed by the total and its
         * advice. doInBackground passes this text to the TripRecord it builds.
         */
        public String toString() {
            String result = "";

            result += String.format( "From Location: %s\n", fromLocation );
            result += String.format( "To Location: %s\n", toLocation );
            result += String.format( "%s: %s\n", swEssential.scoreQues, swEssential.scoreAnswer );
            result += String.format( "%s: %s\n", sgNumSleep.scoreQues,sgNumSleep.scoreAnswer);
            result += String.format( "%s: %s\n", swMedication.scoreQues, swMedication.scoreAnswer );
            result += String.format( "%s: %s\n", sgVisibility.scoreQues, sgVisibility.scoreAnswer );
            result += String.format( "%s: %s\n", sgRoads.scoreQues, sgRoads.scoreAnswer );
            result += String.format( "%s: %s\n", sgDaylight.scoreQues, sgDaylight.scoreAnswer );
            result += String.format( "%s: %s\n", sgTime.scoreQues, sgTime.scoreAnswer );
            result += String.format( "%s: %s\n", sgType.scoreQues, sgType.scoreAnswer );
            result += String.format( "%s: %s\n", sgExperience.scoreQues, sgExperience.scoreAnswer );
            result += String.format( "%s: %s\n", sgRest.scoreQues, sgRest.scoreAnswer );
            result += String.format( "%s: %s\n", sgRestTime.scoreQues, sgRestTime.scoreAnswer );
            // tallyScore runs here and again inside getResultString; both read the same fields, so
            // the total shown always matches the advice.
            result += String.format( "\nScore Result: %s\n\n %s\n", tallyScore(), getResultString() );

            return result;
        }
    }

    /**
     * doInBackground runs off the UI thread and only builds and sends the request; onPostExecute
     * runs on the UI thread, where it starts the alarm and the next activity.
     */
    public class ServerTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "ServerTask";

        /**
         * Set in the background and read in onPostExecute; it stays null if sending threw before a
         * reply.
         */
        private BOResult result = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The saved date is the day only, unlike the minute-precision default trip name.
                String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                // tripID is overwritten in onPostExecute from the id in the server reply.
                trip = new TripRecord( 0, score.tallyScore(), tripName, currentDate, score.toString(), "" );
                // The body items are, in order: user id, trip name, score, answer text, latitude,
                // longitude. The coordinates are 0.0 if no GPS fix has arrived.
                final List<String> bodyItems = new ArrayList<String>();
                bodyItems.add(((BOApplication) getApplication()).getUserIdString());
                bodyItems.add(trip.tripName);
                bodyItems.add(Integer.toString(trip.tripScore));
                bodyItems.add(trip.tripAns);
                bodyItems.add(Double.toString(latitude));
                bodyItems.add(Double.toString(longitude));


                BORequest request = new BORequest("trip.save", bodyItems);

                // Any exception in this block is logged and turns the task result into false.
                result = new BOApi(getBaseContext()).sendRequest(request);
            } catch (Exception e) {
                Log.println(Log.ASSERT, "BOAPI", e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so after any outcome the button can start a new save.
            mServerTask = null;

            if (success) {
                // A reply counts as success only when it is non-null and its message number is not
                // negative; any other reply shows the same toast as the exception path.
                if (result != null && result._messageNo >= 0) {
                    // The id is read from the first element of the reply data as a JSONObject;
                    // optInt yields 0 when the key is missing.
                    trip.tripID = ((JSONObject) result._data.get(0)).optInt("id");
                    // at this point we need to start an alarm to check back with the driver in a bit
                    AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
                    // The broadcast is addressed by action string with the default category, so
                    // any receiver registered for that action gets the trip.
                    Intent intent = new Intent("com.quavemex.ncssafety.ALARMS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("trip", trip);
                    // A fixed request code, so a new alarm replaces the previous one
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(TripViewActivity.this, 100,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Calendar calendar = Calendar.getInstance();
                    // Example: drive-time position 1 sets travelTime to 6, so the alarm fires 7
                    // hours after the save.
                    calendar.add(Calendar.HOUR, 1 + travelTime); // one additional hour before alarm
                    //This alarm will go off and wake up the device if asleep
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // From KitKat on, set may be deferred or batched by the system, so
                        // setExact is used to keep the check-back time.
                        am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                    }
                    Intent home = new Intent(getApplicationContext(), TripResultActivity.class);

                    // If TripResultActivity is already in the task, the activities above it are
                    // cleared instead of a second copy being stacked.
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Give it a trip
                    home.putExtra( "trip", trip );

                    startActivity(home);
                } else {
                    Toast.makeText(getApplicationContext(), "Error Saving! Try again...", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error Saving! Try again...", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard so a cancelled save does not block later clicks.
            mServerTask = null;
        }
    }
}
