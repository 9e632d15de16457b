package com.quavemex.ncssafety;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends free-text feedback as a "feedback.submit" request.
 */
public class FeedbackActivity extends BOActivity
{
	private Button btnSubmit;
	
	private SaveDataTask mSaveTask = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        
        // Submit button
 		btnSubmit = (Button) findViewById(R.id.btnSubmit);
 		btnSubmit.setOnClickListener(new View.OnClickListener() 
 		{
 			@Override
 			public void onClick(View v) 
 			{
 				// A submit while one is on its way does nothing, so the feedback is sent once.
 				if (mSaveTask != null) return;
 				// When offline, no request is built or sent.
 				if (!BOApi.isOnline(FeedbackActivity.this)) 
 				{
 					Toast.makeText(FeedbackActivity.this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();			
 					return;
 				}
 				
 				// Fill content with the field data
 				List<String> data = new ArrayList<String>();
 				
 				BOApplication appInfo = (BOApplication)getApplication();	
 				// Positional: user id, then the feedback text. Empty text is not rejected and is
 				// sent as an empty string.
 				data.add(appInfo.getUserIdString());
 				EditText txt = (EditText) findViewById(R.id.txtFeedback);
 				data.add(txt.getText().toString());
 				
 				// Send the request
 				mSaveTask = new SaveDataTask(data);
 				mSaveTask.execute((Void) null);				
 			}
 		});
    }
	
	private void logout()
	{
	}
	
	/**
	 * Represents an asynchronous task used to send the feedback to the server
	 */
	public class SaveDataTask extends AsyncTask<Void, Void, Boolean> 
	{
		private final static String TAG = "SaveDataTask";
		private BOResult result = null;	
		
		private List<String> data = null;
		
		public SaveDataTask(List<String> data) 
		{	
			this.data = data;
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				// Make the HTTP request to the server
				BORequest request = new BORequest("feedback.submit", data);

				// Perform the request
				BOApi api = new BOApi(getBaseContext());
				result = api.sendRequest(request);
			} 
			catch (Exception e) 
			{
				// A failure is logged; the activity stays open with the text and shows the error.
				Log.println(Log.ASSERT, TAG, e.toString());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			mSaveTask = null;

			// Closes only when the call returned and the message number is zero or more. Otherwise
			// the error shows and the text stays for another try.
			if (success) 
			{
				// A negative message number means an error occurred
				if (result != null && result._messageNo >= 0) 
				{
					finish();
					return;
				}
			} 
			Toast.makeText(FeedbackActivity.this, "Error Saving! Try again...", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() 
		{
			mSaveTask = null;
		}
	}
}
