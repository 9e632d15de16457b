/*
 * Lists the current user's behavior records fetched from the server and opens one in a report
 * screen when tapped. onCreate and the refresh menu item each start a GetDataTask if the device is
 * online. The task sends a behavior.records request off the UI thread, then on the UI thread
 * rebuilds records from the returned JSON objects and installs a new BehaviorRowAdapter. The click
 * listener and the adapter both index the same records list, so a row position maps directly to
 * the record that is sent on. The new-behavior menu item opens BehaviorViewActivity.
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

public class BehaviorActivity extends BOListActivity 
{
	ListView listView;
	/**
	 * Replaced wholesale on each successful load rather than edited in place, and read by position
	 * in the click listener.
	 */
	ArrayList<BehaviorRecord> records;
	
	private GetDataTask mTask = null;
	private View mMainView;
	private View mStatusView;
	private int mMethod;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_behavior);
		
		mMainView = findViewById(R.id.main_view);
		mStatusView = findViewById(R.id.view_status);
		
		// When offline, only a toast is shown and no fetch starts, so the list stays empty until a
		// refresh succeeds.
		if(!BOApi.isOnline(this)){
			Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();					
		}
		else {
			mTask = new GetDataTask();
			mTask.execute((Void) null);
		}

		// onPostExecute is delivered on the UI thread after onCreate returns, so this empty list
		// is in place before any fetched records replace it.
		records = new ArrayList<BehaviorRecord>();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long l) {
				BehaviorRecord record = records.get(position);
				
				Intent intent = new Intent(getApplicationContext(), BehaviorReportActivity.class);
				// The record travels as a Serializable extra under the key record, which
				// BehaviorReportActivity reads back with getSerializableExtra.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("record", record);
				startActivity(intent);
				
			}
		});
	}
	
	private void updateList(){
		// A fresh adapter is set each time instead of notifying the old one, since records points
		// to a new list after every load.
		setListAdapter(new BehaviorRowAdapter(this, records));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.behavior_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_new_behavior:
	        	//new behavior form
	        	Intent intent = new Intent(getApplicationContext(),
	        			BehaviorViewActivity.class);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	        	startActivity(intent);
	            return true;
	        case R.id.action_refresh:
	        	if(!BOApi.isOnline(this)){
					Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();					
				}
				else {
					mTask = new GetDataTask();
					mTask.execute((Void) null);
				}
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Shows the progress UI and hides the main UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mStatusView.setVisibility(View.VISIBLE);
			// The status view is made visible first so a fade-in can be seen; when fading out, the
			// end listener then sets it to GONE so it takes no layout space.
			mStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mMainView.setVisibility(View.VISIBLE);
			mMainView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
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
				// The single argument is the user id string taken from the application object.
				listArgs.add(((BOApplication)getApplication()).getUserIdString());					
			    BORequest request = new BORequest("behavior.records", listArgs);
			    api = new BOApi(getBaseContext());
				result = api.sendRequest(request);
			} catch (Exception e) {
				// Any failure while building or sending the request becomes false, which
				// onPostExecute reports with an error dialog.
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
			showProgress(false);
			if (success) {
				BOResult result = this.result;
				// A non-negative message number counts as success; on a negative one nothing is
				// shown and the previous list stays in place.
				if (result != null && result._messageNo >= 0) {
					records = new ArrayList<BehaviorRecord>();
					for (Object obj : this.result._data) {
						try {
							records.add(new BehaviorRecord(((JSONObject) obj).getInt("SubmissionId"), ((JSONObject) obj).getString("form_date"), ((JSONObject) obj).getString("observer"), ((JSONObject) obj).getString("location"), ((JSONObject) obj).getString("task"), ((JSONObject) obj).getString("observer_time")));
						} catch (Exception e) {
							// A row missing any of the six keys, or holding a wrong type, is
							// logged at ASSERT priority and skipped while the other rows are kept.
							Log.println(Log.ASSERT, TAG, e.getMessage());
						}
					}
					
					updateList();
				}
			} else {
				BOApi.showMessage(getApplicationContext(), "Error", "Could not retrieve data from the server");
			}
		}

		/**
		 * If the task is cancelled
		 */
		@Override
		protected void onCancelled() {
			mTask = null;
			showProgress(false);
		}
	}
	
}
