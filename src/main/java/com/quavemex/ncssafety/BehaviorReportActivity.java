/*
 * Shows the full text report for one behavior record passed in through the intent extra record.
 * onCreate shows the record's date and a loading message, then, if online, starts a GetDataTask.
 * That task sends a behavior.report request and, on the UI thread, writes the returned report text
 * or an error message into txtReport.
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

public class BehaviorReportActivity extends Activity {
	
	private BehaviorRecord record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_behavior_report);
		
		Intent i = getIntent();
		// The extra must be present and hold a BehaviorRecord, because record is read both here
		// and by the background task.
		record = (BehaviorRecord) i.getSerializableExtra("record");
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		TextView txtDate = (TextView) findViewById(R.id.txtDate);
		txtDate.setText(record.form_date);
		txtReport = (TextView)findViewById(R.id.txtReport);
		txtReport.setText("Loading...");
		
		if(!BOApi.isOnline(this)){
			Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();					
		}
		else {
			mTask = new GetDataTask();
			mTask.execute((Void) null);
		}
	}
	
	private GetDataTask mTask = null;
	private TextView txtReport;
	
	public class GetDataTask extends AsyncTask<Void, Void, Boolean> {

		//Task Constants
		private final static String TAG = "GetDataTask";

		// ============================
		// = Private Class Variables
		// ============================
		/**
		 * Result from service
		 */
		private BOResult result = null;

		// ================================
		// = Asyncronous Overrides
		// ================================
		/**
		 * Execute background task
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			BOApi api = null;
			try {
				List<String> listArgs = new ArrayList<String>(); 
				// Arguments go in this order: the record's submission id, then the user id string.
				listArgs.add(Integer.toString(record.SubmissionId));
				listArgs.add(((BOApplication)getApplication()).getUserIdString());
			    BORequest request = new BORequest("behavior.report", listArgs);
			    api = new BOApi(getBaseContext());
				result = api.sendRequest(request);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		
		/**
		 * Task after execution
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			mTask = null;
			
			if (success) {
				BOResult result = this.result;
				if (result != null && result._messageNo >= 0) {
					// Each returned object overwrites the text, so with several rows the last
					// readable report is shown; with no rows the text stays at Loading....
					for (Object obj : this.result._data) {
						try {
							txtReport.setText(((JSONObject) obj).getString("report"));
						} catch (Exception e) {
							// An object without a report string is logged and skipped, leaving the
							// previous text on screen.
							Log.println(Log.ASSERT, TAG, e.getMessage());
						}
					}
					
				} else {
					txtReport.setText("Error Loading Report!");
				}
			} else {
				txtReport.setText("Could not retrieve data from the server!");
			}
		}

		/**
		 * If the task is cancelled
		 */
		@Override
		protected void onCancelled() {
			mTask = null;
		}
	}

}
