/*
 * Shows the signed-in user's trips as a list fetched from the server and lets the user open one or
 * start a new one. onCreate and the refresh menu item each start a GetDataTask, which sends a
 * "trip.records" request off the UI thread. Its onPostExecute turns each returned JSON object into
 * a TripRecord in the records field and rebuilds the adapter from that same list. Row clicks index
 * into records, so the list on screen and records must stay the same object; TripRowAdapter
 * removes deleted rows from it directly. showProgress swaps the status view and the main view.
 */
package com.quavemex.ncssafety;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TripActivity extends BOListActivity {

    ListView listTrips;
    /**
     * Holds the running fetch and is set back to null when it finishes or is cancelled; a refresh
     * replaces it with a new task.
     */
    private GetDataTask mTask = null;
    private View mMainView;
    private View mStatusView;
    private int mMethod;

    /**
     * Backing list for the rows; a clicked position indexes into it, so it must be the same list
     * handed to TripRowAdapter.
     */
    ArrayList<TripRecord> records;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        mMainView = findViewById(R.id.main_view);
        mStatusView = findViewById(R.id.view_status);

        // Offline, only a toast is shown and no task starts, so the list stays empty until a
        // refresh succeeds.
        if (!BOApi.isOnline(this)) {
            Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
        } else {
            mTask = new GetDataTask();
            mTask.execute((Void) null);
        }


        // Setting this after starting the task still works, because onPostExecute runs on the UI
        // thread only after onCreate returns, and it then replaces this list.
        records = new ArrayList<TripRecord>();


        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                // The position maps straight to records because the adapter built in updateList
                // draws its rows from this same list, in order.
                TripRecord selecteditem = records.get(position);

                Intent intent = new Intent(getApplicationContext(), TripResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The whole record travels as a Serializable extra under the key "trip", which
                // TripResultActivity reads back.
                intent.putExtra("trip", selecteditem);
                startActivity(intent);

            }
        });
    }

    /**
     * Builds a new adapter over records each time rather than notifying an old one, since
     * onPostExecute swaps in a new list object.
     */
    private void updateList() {
        TripRowAdapter adapter = new TripRowAdapter(this, records);
        setListAdapter(adapter);
    }


    /**
     * Fetches the user's trip records on a worker thread and applies them on the UI thread; result
     * carries the reply from doInBackground to onPostExecute.
     */
    public class GetDataTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "GetDataTask";
        private BOResult result = null;

        public GetDataTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {


            try {


                List<String> parameters = new ArrayList<String>();
                // The request's only parameter is the user id string from the application object.
                parameters.add(((BOApplication)getApplication()).getUserIdString());
                BORequest request = new BORequest("trip.records", parameters);
                BOApi api = new BOApi(getBaseContext());
                result = api.sendRequest(request);

            } catch (Exception e) {
                // Any failure while building or sending the request becomes false, which
                // onPostExecute reports as a server error.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the finished task is no longer referenced; showProgress(false)
            // brings the main view back.
            mTask = null;
            showProgress(false);

            // Three outcomes: failure shows a message dialog, success with a non-negative message
            // number rebuilds the list, and success with a null result or a negative number
            // changes nothing and shows nothing.
            if (!success) {
                //show a failure message if task has failed
                BOApi.showMessage(getApplicationContext(), "Error", "Could not retrieve data from the server");
                return;
            }
            else if (result != null && result._messageNo >= 0) {
                records = new ArrayList<TripRecord>();
                // Each element of _data is cast to JSONObject and must have id, result, tripname,
                // tripdate, tripans and tripclosed_date, with result becoming the score; an
                // element missing any of them is logged and skipped, so the list can be shorter
                // than the reply.
                for (Object o: result._data) {
                    try {

                        records.add(new TripRecord(((JSONObject) o).getInt("id"), ((JSONObject) o).getInt("result"), ((JSONObject) o).getString("tripname"), ((JSONObject) o).getString("tripdate"), ((JSONObject) o).getString("tripans"), ((JSONObject) o).getString("tripclosed_date")));

                    } catch (Exception e) {
                        Log.println(Log.ASSERT, TAG, e.getMessage());
                    }
                }
                // Called even when every element was skipped, which shows an empty list.
                updateList();
            }

        }

        @Override
        protected void onCancelled() {
            // Cancelling gets the same cleanup as finishing but leaves the list untouched.
            mTask = null;
            showProgress(false);
        }


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Items come from trip_menu; returning true makes the menu show.
        inflater.inflate(R.menu.trip_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.action_new_trip:
                Intent intent = new Intent(getApplicationContext(), TripViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            // Refresh repeats the online check and fetch from onCreate.
            case R.id.action_refresh:
                if (!BOApi.isOnline(this)) {
                    Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
                } else {
                    mTask = new GetDataTask();
                    mTask.execute((Void) null);
                }
                return true;

        }


        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }



    /**
     * Fades the status view and the main view in opposite directions over the platform's short
     * animation time. Both are made visible first so the fade can be seen, and each listener sets
     * the final visibility when its fade ends. For show=false the status view fades to alpha 0 and
     * becomes GONE, while the main view fades to 1 and stays VISIBLE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mStatusView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            mMainView.setVisibility(View.VISIBLE);
            mMainView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
}
