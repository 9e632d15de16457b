/*
 * Shows one trip handed over by TripActivity, tracks the device's GPS position, and lets the user
 * close an open trip on the server with that position attached. onCreate reads the TripRecord from
 * the "trip" extra, fills the views and starts GPS updates once location permission is held,
 * asking for it on Android M and later. MyLocationListener writes latitude and longitude and then
 * stops the updates. The close menu item, shown only for open trips, runs CloseTripTask, which
 * sends the stored coordinates and on success clears the trip's notification and returns to
 * TripActivity.
 */
package com.quavemex.ncssafety;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TripResultActivity extends Activity {

    /**
     * Request code that ties the permission request in onCreate to its answer in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 1;
    private TripRecord trip;
    /**
     * Last GPS fix, written by MyLocationListener and read by CloseTripTask; both stay 0.0 until a
     * fix arrives, so closing before then sends "0.0" for each.
     */
    private double longitude;
    private double latitude;
    /**
     * Set together with locationListener whenever updates start, so onDestroy can test the
     * listener alone.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    private CloseTripTask mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_result);

        // The activity must be started with a TripRecord under "trip", as TripActivity does; every
        // later use of trip assumes it is present.
        trip = (TripRecord)getIntent().getSerializableExtra("trip");
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);

        ((TextView)findViewById(R.id.tvTripName)).setText(trip.tripName);
        ((TextView)findViewById(R.id.tvTripAns)).setText(trip.tripAns);
        // The background reflects the trip's open state and score through TripRecord.getBGColor.
        scrollView.setBackgroundColor(trip.getBGColor());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for fine and coarse location unless both are held, as GPS needs fine; holding
            // both starts GPS updates directly.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COURSE_LOCATION);
            } else {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationListener = new MyLocationListener();
                // Updates come from GPS no more often than every 10000 ms and only after a move of
                // 10 m; the listener stops them after its first fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);

            }
        }
        else
        {
            // Before Android M the permissions are granted at install, so updates start directly.
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  10000,  10, locationListener);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COURSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked above, so both permissions are checked
                    // again before GPS starts; if only coarse location is granted, updates never
                    // start and the coordinates stay 0.0.
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        locationListener = new MyLocationListener();
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);

                    }
                }
                return;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS updates that no fix has ended yet.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The close item is added only for open trips, which have an empty tripClosed; closed
        // trips get no items.
        if(trip.tripClosed.length() <= 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_tripresult, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.action_closetrip:
                // The user id comes from the "userid" preference, defaulting to 0, so with no
                // stored id nothing is sent and the tap has no visible effect.
                SharedPreferences settings = getSharedPreferences("NCSHSEPrefs", Context.MODE_PRIVATE);
                int userId = settings.getInt("userid", 0);
                if (userId > 0) {

                    CloseTripTask closeTask = new CloseTripTask(userId, trip.tripID);
                    closeTask.execute();
                }
                return true;



        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends "trip.close" with the user id, trip id, latitude and longitude, in that order, as
     * strings; a latitude of 51.5 is sent as "51.5".
     */
    public class CloseTripTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "CloseTripTask";
        private BOResult result = null;
        private int userid = 0;
        private int TripId = 0;
        public CloseTripTask(int userId, int tripId) {
            this.userid = userId;
            TripId = tripId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            try {


                List<String> parameters = new ArrayList<String>();
                parameters.add(Integer.toString(userid));
                parameters.add(Integer.toString(TripId));
                parameters.add(Double.toString(latitude));
                parameters.add(Double.toString(longitude));
                BORequest request = new BORequest("trip.close", parameters);
                BOApi api = new BOApi(getBaseContext());
                result = api.sendRequest(request);

            } catch (Exception e) {
                // Failures are logged at ASSERT level under "BOAPI" and reported as false.
                Log.println(Log.ASSERT, "BOAPI", e.toString());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTask = null;


            // Success needs the request to have run and a non-negative message number; anything
            // else, including an exception in the steps below, falls through to the error toast.
            if (success && result != null && result._messageNo >= 0) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels any notification posted with the trip id as its id.
                    notificationManager.cancel(trip.tripID);

                    Intent intent = new Intent(getApplicationContext(), TripActivity.class);
                    // CLEAR_TOP returns to a TripActivity already in the back stack and removes
                    // this screen above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }
                catch (Exception e)
                {
                    Log.println(Log.ASSERT, "onPostExecute:CloseTrip", e.getMessage());
                }
            }

            //show a failure message if task has failed
            runOnUiThread(new Runnable() {
                public void run() {
                    // The same message covers a failed request and a negative server answer.
                    Toast.makeText(TripResultActivity.this, "An error occured, please check your internet connection and try again!", Toast.LENGTH_LONG).show();
                }
            });

        }

        @Override
        protected void onCancelled() {
            mTask = null;
        }
    }

    /*----------Listener class to get coordinates ------------- */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Stores the fix for CloseTripTask; once both permissions are held the updates are
            // removed, so only the first fix is kept and later moves are not recorded.
            longitude = loc.getLongitude();
            latitude = loc.getLatitude();

            if (ContextCompat.checkSelfPermission(TripResultActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(TripResultActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
        }
        /**
         * Provider changes are ignored; while GPS is off no fix arrives and the coordinates keep
         * their last values.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

}
