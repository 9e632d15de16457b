/*
 * Shows the signed-in user's incidents as a colored list and opens the report screen when a row is
 * tapped. On create, and again from the refresh menu item, it checks BOApi for a connection and
 * then starts a GetDataTask that sends an "incident.records" request off the UI thread. The task's
 * onPostExecute runs on the UI thread and turns each JSON entry into an IncidentRecord. It then
 * replaces the shared records list and installs a fresh IncidentRowAdapter over that list. The
 * click listener reads the same records field, so row positions line up with what the adapter
 * shows, and a second menu item opens IncidentViewActivity.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IncidentActivity extends BOListActivity{
	/**
	 * Shared by the task's result handling and the click listener; each successful load replaces
	 * the whole list rather than changing it in place, so the adapter built from it and the
	 * positions the listener looks up stay in step.
	 */
	ArrayList<IncidentRecord> records;
	ListView listIncidents; 
		
	// Status information
	/**
	 * Keep track of the GetDataTask
	 */
	private GetDataTask mTask = null;
	/**
	 * showProgress swaps mStatusView and mMainView, fading one in while the other fades out.
	 */
	private View mStatusView;
	private View mMainView;

	private int mMethod; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incident);
		
		// Setup status information
		mMainView = findViewById(R.id.main_view);
		mStatusView = findViewById(R.id.view_status);
		// Get data
		// First attempt online
		if (!BOApi.isOnline(this)){
			Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
		}
		else {
			// Get data from the server
	        mTask = new GetDataTask();
	        mTask.execute((Void) null);
		}
		// Although this comes after the task starts, it takes effect first: onPostExecute is
		// posted to the UI thread and cannot run until onCreate returns, so the loaded list
		// replaces this empty one and is not overwritten by it.
		records = new ArrayList<IncidentRecord>();
        // Set the on click listener for each item
        ListView lstIncidents = getListView();
        lstIncidents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> l, View view, int position, long id) {
                	// Get the data item
                	IncidentRecord r = records.get(position);
                	// Open the Incident Report Activity
                	Intent reportIntent = new Intent(getApplicationContext(), IncidentReportActivity.class);
            		// If an instance of the report screen is already in this task, the activities
            		// above it are closed instead of another copy being stacked.
            		reportIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		// Add the incident record
            		reportIntent.putExtra("record", r);
            		// Start the Incident Report Activity
                    startActivity(reportIntent);
                }

        });
	}
	private void updateList()
	{
		// A new adapter is built each time rather than notifying the old one, because records
		// points to a different list after every load.
		IncidentRowAdapter adapter = new IncidentRowAdapter(this,records);
		this.setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.incident_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Returning true marks the item as handled; any other id goes to the superclass.
		switch (id) {
		case R.id.action_refresh:
			// Refresh the incident list  
			// First attempt online
			if (!BOApi.isOnline(this)){
				Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
			}
			else {
				// Get data from the server
		        mTask = new GetDataTask();
		        mTask.execute((Void) null);
			}
			return true;
		case R.id.action_new_incident:
			// Open the Incident View Activity
			Intent incidentIntent = new Intent(getApplicationContext(), IncidentViewActivity.class);
			incidentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Start the Incident View Activity
			startActivity(incidentIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Shows the progress UI and hides the main view.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
	    // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
	    // for very easy animations. If available, use these APIs to fade-in
	    // the progress spinner.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

	        // Both views are made visible before the fade so the one fading out stays on screen
	        // during it, and the end listener then sets it GONE so it takes no layout space.
	        // Example: with show false, the status view goes to alpha 0 and then GONE, while the
	        // main view goes to alpha 1 and stays VISIBLE.
	        mStatusView.setVisibility(View.VISIBLE);
	        mStatusView.animate().setDuration(shortAnimTime).alpha(
	                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	            }
	        });

	        mMainView.setVisibility(View.VISIBLE);
	        mMainView.animate().setDuration(shortAnimTime).alpha(
	                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	                mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
	            }
	        });
	    } else {

	        // Older platforms skip the fade and switch visibility at once.
	        mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	        mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
	    }
	}
	
	/**
	 * Inner class so it can call getApplication, getBaseContext and showProgress, and write the
	 * activity's mTask and records fields.
	 */
	public class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "GetDataTask";
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter on the UI
         * thread only after the former has returned.
         */
        private BOResult result = null;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Build the request parameters
                List<String> listParams = new ArrayList<String>();
                
                // Add the user id to the request
        		listParams.add(((BOApplication)getApplication()).getUserIdString());
        		
        		// incident.records takes one parameter, the user id from getUserIdString.
        		BORequest request = new BORequest("incident.records",listParams);
        		// Any exception while building or sending the request becomes false, which
        		// onPostExecute reports through BOApi.showMessage.
        		result = new BOApi(getBaseContext()).sendRequest(request);
            }
            catch (Exception e) {
            	return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so the field only ever holds a task that is still running.
            mTask = null;
            showProgress(false);

            if (success) {
            	if (result != null) {
            		// A negative _messageNo is treated as a failed request: nothing is parsed and
            		// the current list stays on screen with no message.
            		if (result._messageNo.intValue() >= 0) {
	            		// Convert the result data to a list
	            		records = new ArrayList<IncidentRecord>();
	            		// Each entry must be a JSONObject holding all twenty keys; getInt and
	            		// getString throw on a missing key or a value of the wrong type.
	            		for (Object o : result._data) {
	            			// A bad entry is logged and skipped rather than ending the load, so
	            			// the list can be shorter than result._data; for example, 5 entries
	            			// with one lacking "photo6" give 4 rows.
	            			try {
	            				int id = ((JSONObject) o).getInt("id");
	            				int location = ((JSONObject) o).getInt("location");
	            				String created = ((JSONObject) o).getString("created");
	            				String description = ((JSONObject) o).getString("description");
	            				String incidentdate = ((JSONObject) o).getString("incidentdate");
	            				String locationaddress = ((JSONObject) o).getString("locationaddress");
	            				String locationgps = ((JSONObject) o).getString("locationgps");
	            				int onduty = ((JSONObject) o).getInt("onduty");
	            				String reportedby = ((JSONObject) o).getString("reportedby");
	            				String reportedon = ((JSONObject) o).getString("reportedon");
	            				int status = ((JSONObject) o).getInt("status");
	            				String statusname = ((JSONObject) o).getString("statusname");
	            				int type = ((JSONObject) o).getInt("type");
	            				String typename = ((JSONObject) o).getString("typename");
	            				String photo1 = ((JSONObject) o).getString("photo1");
	            				String photo2 = ((JSONObject) o).getString("photo2");
	            				String photo3 = ((JSONObject) o).getString("photo3");
	            				String photo4 = ((JSONObject) o).getString("photo4");
	            				String photo5 = ((JSONObject) o).getString("photo5");
	            				String photo6 = ((JSONObject) o).getString("photo6");	            				
	            				// Arguments must follow the IncidentRecord constructor's parameter
	            				// order exactly; many are Strings side by side, so a swap would
	            				// still compile.
	            				records.add(new IncidentRecord(id,location,created,description,incidentdate,locationaddress,locationgps,
	            						onduty,reportedby,reportedon,status,statusname,type,typename,
	            						photo1,photo2,photo3,photo4,photo5,photo6));
	            			}
	            			catch (Exception e) {
	            				Log.println(Log.ASSERT, TAG, e.getMessage());
	            			}
	            		}
	            		// Update the list
	            		updateList();
            		}
            	}  	
            }	
            else {
            	BOApi.showMessage(getApplicationContext(),"Error","Could not retrieve data from the server");
            }
        }

        @Override
        protected void onCancelled() {
            // On cancel the task is cleared and the main view is restored.
            mTask = null;
            showProgress(false);
        }
    }	

}
