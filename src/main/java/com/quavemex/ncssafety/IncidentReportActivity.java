/*
 * Shows the full report for the incident passed in the "record" extra. onCreate fills in the date,
 * tints the scroll view with the record's status color and puts "Loading..." in txtReport. If a
 * connection is available, it then starts a GetDataTask that sends "incident.report" with the
 * record id and the user id. On the UI thread the task's result replaces the placeholder with the
 * report text or an error message.
 */
package com.quavemex.ncssafety;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IncidentReportActivity extends Activity{

	private IncidentRecord record = null;
	
	private GetDataTask mTask = null;

	private TextView txtReport;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incident_report);
		
		// Get the passed record
		Intent intent = getIntent();
		// The cast expects the IncidentRecord put there by IncidentActivity's click listener; the
		// background task reads record again for its id.
		record = (IncidentRecord) intent.getSerializableExtra("record");
		ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);

		// Get the TextView holding the incident date
		TextView txtIncidentDate = (TextView) findViewById(R.id.txtIncidentDate);
		txtIncidentDate.setText(record.incidentdate);
		
		txtReport = (TextView) findViewById(R.id.txtReport);
		txtReport.setText("Loading...");
		// set the background color of the screen
		scrollView.setBackgroundColor(record.getBGColor());
		
		// Get the incident report
		if (!BOApi.isOnline(this)){
			// With no task started, the text stays "Loading...".
			Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();
		}
		else {
			// Get report from the server
	        mTask = new GetDataTask();
	        mTask.execute((Void) null);
		}
	}

	public class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "GetDataTask";
        private BOResult result = null;
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Build the request parameters
                List<String> listParams = new ArrayList<String>();
                
                // Add the record id and the user id to the request
        		listParams.add(Integer.toString(record.id));
        		// The parameter list is positional, so the record id must stay first and the user
        		// id second.
        		listParams.add(((BOApplication)getApplication()).getUserIdString());
        		
        		BORequest request = new BORequest("incident.report",listParams);
        		result = new BOApi(getBaseContext()).sendRequest(request);
            }
            catch (Exception e) {
            	return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mTask = null;

            if (success) {
            	// A null result or a negative _messageNo shows "Error Loading Report!", while an
            	// exception in doInBackground shows the server message below.
            	if (result != null && result._messageNo.intValue() >= 0) {
            		// Show the report text from the result data
            		for (Object o : result._data) {
            			try {
            				String report = ((JSONObject) o).getString("report");
            				txtReport.setText(report);
            			}
            			catch (Exception e) {
            				Log.println(Log.ASSERT, TAG, e.getMessage());
            			}
            		}
            	}
            	else
            	{
            		txtReport.setText("Error Loading Report!");
            	}
            }	
            else {
            	txtReport.setText("Could not retrieve data from the server!");
            }
        }

        @Override
        protected void onCancelled() {
            mTask = null;
        }
    }		
}
