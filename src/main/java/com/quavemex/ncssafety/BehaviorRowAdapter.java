/*
 * Adapts a list of behavior records to rows that show date, task and location. It also offers an
 * asynchronous task that asks the server to delete a record by id. The adapter keeps the caller's
 * list reference, so the row count and contents follow that list.
 */
package com.quavemex.ncssafety;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BehaviorRowAdapter extends BaseAdapter{
	
	private Context context;
	private List<BehaviorRecord> listRecords;
	
	public BehaviorRowAdapter(Context context, List<BehaviorRecord> listRecords){
		this.context = context;
		this.listRecords = listRecords;		
	}

	@Override
	public int getCount() {
		return this.listRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so an id is not tied to a record if the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BehaviorRecord record = listRecords.get(position);
		
		// A recycled row is reused as is and only a missing view is inflated; every field is
		// rewritten below, so no stale text carries over.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
			convertView = inflater.inflate(R.layout.behavior_record_row, null);						
		}
		
		TextView txtHeader = (TextView)convertView.findViewById(R.id.txtHeader);		
		// Newlines are stripped so a date sent on two lines shows on one header line, with the two
		// parts joined without a space.
		txtHeader.setText(record.form_date.replace("\n", ""));
		TextView txtLeftText = (TextView)convertView.findViewById(R.id.txtLeftText);		
		txtLeftText.setText("Task: " + record.task);
		TextView txtRightText = (TextView)convertView.findViewById(R.id.txtRightText);
		txtRightText.setText("Location: " + record.location);
		
		return convertView;	
	}
	
	/**
	 * Delete Task
	 */
	public class DeleteTask extends AsyncTask<Void, Void, Boolean> {

		//Task Constants
		private final static String TAG = "DeleteTask";

		/**
		 * Submission id of the record to delete, sent as the first request argument ahead of the
		 * user id.
		 */
		private int id;
		public DeleteTask(int id) {
			this.id = id;
		}
		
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
				listArgs.add(Integer.toString(this.id));
				// The adapter is not an activity, so the user id comes from the application
				// singleton and the request uses the adapter's context.
				listArgs.add(BOApplication.getInstance().getUserIdString());
			    BORequest request = new BORequest("behavior.delete", listArgs);
			    api = new BOApi(context);
				this.result = api.sendRequest(request);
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
			if (success) {
				BOResult result = this.result;
				// Every branch is empty, so the outcome is neither applied to listRecords nor
				// reported to the user.
				if (result != null && result._messageNo >= 0) {
					// Request succeeded
				} else {
					// Request failed
				}
			} else {
				// Could not communicate with the server
			}
		}

		/**
		 * If the task is cancelled
		 */
		@Override
		protected void onCancelled() {
		}
	}
}
