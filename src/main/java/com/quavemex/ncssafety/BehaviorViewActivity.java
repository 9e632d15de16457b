/*
 * Collects a behavior observation form and sends it to the server in the background. The date
 * field is backed by one Calendar: the picker listeners change it and updateDateText shows it. On
 * submit, the click handler checks connectivity and reads the fields in a fixed order into a list
 * of strings, stopping at the first missing required one. It then hands the list to SaveDataTask,
 * which runs the request off the main thread. The task's onPostExecute clears mSaveTask and then
 * either closes the screen or shows an error, so a non-null mSaveTask marks a save in flight.
 */
package com.quavemex.ncssafety;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class BehaviorViewActivity extends Activity
{
	private Button btnSubmit;
	
	/**
	 * Non-null only from a submit that passed validation until its task finishes or is cancelled;
	 * the click handler reads it to ignore repeated submits.
	 */
	private SaveDataTask mSaveTask = null;
	
	/**
	 * Holds the observation's date and time. Created in onCreate, changed by the picker listeners
	 * and formatted on submit; the listeners and dialog callbacks all read it, so it must be set
	 * before any dialog shows.
	 */
	private Calendar date;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog to pick which
	 * picker to build or refresh.
	 */
	private static final int TIME_DIALOG_ID = 1;
	private static final int DATE_DIALOG_ID = 2;
	
	/**
	 * Writes the picked hour (0 to 23) and minute into the shared calendar, leaving its date part
	 * as it was, then refreshes the date text.
	 */
	TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
	{
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	    {
	        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        date.set(Calendar.MINUTE, minute);
	        
	        updateDateText();
		}
	};
	
	/**
	 * Writes the picked year, month and day into the calendar. The month arrives 0-based like
	 * Calendar.MONTH, so it is stored unchanged. The time of day is kept and still goes into the
	 * submitted timestamp.
	 */
	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{	
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{		
			date.set(Calendar.YEAR, year);
			date.set(Calendar.MONTH, monthOfYear);
			date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			updateDateText();
		}
	}; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_behavior_view);
        
        // Must come before updateDateText and addListeners, which read date; starting from the
        // current moment means the submitted time of day is when the screen opened unless the time
        // picker changes it.
        date = Calendar.getInstance(TimeZone.getDefault());
        updateDateText();
        addListeners();
        
        // Only a warning: the form still opens offline, and the same check runs again on submit.
        if (!BOApi.isOnline(this)) 
        {
			Toast.makeText(this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();			
		}
        
        BOApplication data = (BOApplication)getApplication();	        
        
        // The observer field starts with the user name held by the application object but stays
        // editable; clearing it makes submit stop with a prompt.
        EditText observer = (EditText) findViewById(R.id.txtObserver);
        observer.setText(data.getUsersName());
    }
    
    public void addListeners()
    {	
    	// Submit button
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		// Builds the payload as a positional list: user id, the date, observer, location, task,
		// time, the fifteen answers 1.1 to 3.6, the other text, the two reinforcement answers and
		// four behavior/action pairs, 32 strings in all. Inserting or reordering a field shifts
		// every later entry.
		btnSubmit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A submit while a save is running does nothing, so the observation is sent once.
				if (mSaveTask != null) return;
				if (!BOApi.isOnline(BehaviorViewActivity.this)) 
				{
					Toast.makeText(BehaviorViewActivity.this, "There is no Internet Connection!!", Toast.LENGTH_LONG).show();			
					return;
				}
				
				// Formats in the default time zone, the same zone the calendar was created in,
				// with zero padding; a calendar at month 0, day 5, 14:30 gives a string ending
				// -01-05 14:30:00, unlike the unpadded on-screen date text.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String selectedDate = sdf.format(date.getTime());
				
				// Fill content with the field data
				List<String> data = new ArrayList<String>();
				
				BOApplication appInfo = (BOApplication)getApplication();	
				data.add(appInfo.getUserIdString());
				data.add(selectedDate);
				
				EditText txt = (EditText) findViewById(R.id.txtObserver);
				// Each required check focuses the empty field and returns, so the partly filled
				// list is dropped and no task starts; checks run top to bottom, so only the first
				// missing field is reported.
				if (txt.length() <= 0 ) 
				{
					txt.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please enter an Observer", Toast.LENGTH_SHORT).show();			
					return;
				}
				data.add(txt.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtLocation);
				if (txt.length() <= 0 ) 
				{
					txt.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please enter a Location", Toast.LENGTH_SHORT).show();			
					return;
				}
				data.add(txt.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtTask);
				if (txt.length() <= 0 ) 
				{
					txt.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please enter a Task", Toast.LENGTH_SHORT).show();			
					return;
				}
				data.add(txt.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtTime);
				if (txt.length() <= 0 ) 
				{
					txt.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please enter a Time", Toast.LENGTH_SHORT).show();			
					return;
				}
				data.add(txt.getText().toString());
				
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio11);
				int radioButtonId = radioGroup.getCheckedRadioButtonId();
				// getCheckedRadioButtonId gives -1 when nothing in the group is checked, so zero
				// or less means no answer. The checked button's label text, not its id, goes into
				// the list.
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.1", Toast.LENGTH_SHORT).show();			
					return;
				}
				RadioButton radioBtn;		    
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio12);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.2", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio13);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.3", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio14);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.4", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio15);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.5", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio16);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.6", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio17);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 1.7", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio21);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 2.1", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio22);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 2.2", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio31);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 3.1", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio32);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 3.2", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio33);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 3.3", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio34);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 3.4", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio35);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 3.5", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radio36);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for 3.6", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				// The other text and the behavior and action fields are optional. Their text is
				// added even when empty, which keeps each later entry at its fixed position.
				txt = (EditText) findViewById(R.id.txtOther);
				data.add(txt.getText().toString());
				
				radioGroup = (RadioGroup) findViewById(R.id.radioPositive);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for Positive Reinforcement", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				
				radioGroup = (RadioGroup) findViewById(R.id.radioConstructive);
				radioButtonId = radioGroup.getCheckedRadioButtonId();
				if ( radioButtonId <= 0 ) 
				{
					radioGroup.requestFocus();
					Toast.makeText(BehaviorViewActivity.this, "Please select an option for Constructive Coaching", Toast.LENGTH_SHORT).show();			
					return;
				}
				radioBtn = (RadioButton) findViewById(radioButtonId);
				data.add(radioBtn.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtBehavior1);
				data.add(txt.getText().toString());
				txt = (EditText) findViewById(R.id.txtAction1);
				data.add(txt.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtBehavior2);
				data.add(txt.getText().toString());
				txt = (EditText) findViewById(R.id.txtAction2);
				data.add(txt.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtBehavior3);
				data.add(txt.getText().toString());
				txt = (EditText) findViewById(R.id.txtAction3);
				data.add(txt.getText().toString());
				
				txt = (EditText) findViewById(R.id.txtBehavior4);
				data.add(txt.getText().toString());
				txt = (EditText) findViewById(R.id.txtAction4);
				data.add(txt.getText().toString());
				
				// Send the request
				mSaveTask = new SaveDataTask(data);
				// Assigned before execute so a second tap during the request hits the guard at the
				// top; doInBackground runs on a worker thread and onPostExecute back on the main
				// thread.
				mSaveTask.execute((Void) null); 
			}
		});
		
		// Date entry
		EditText txt = (EditText) findViewById(R.id.txtDate);
		// Tapping the date field opens the date picker. onCreateDialog builds it the first time,
		// and onPrepareDialog resets it to the calendar's date on every later showing.
		txt.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showDialog(DATE_DIALOG_ID);
			}
		});
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Builds each picker once, seeded from the calendar; showDialog reuses the built dialog
        // afterwards, which is why onPrepareDialog refreshes it. Any other id gives null.
        switch (id) {
        case TIME_DIALOG_ID:
            // The time picker is built in 24-hour mode.
            return new TimePickerDialog(this,
                    mTimeSetListener, date.get(Calendar.HOUR), date.get(Calendar.MINUTE), true);
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
					mDateSetListener,
					date.get(Calendar.YEAR), date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH));		
        }
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
    	// Runs before every showing, so a reused dialog reflects calendar changes made since it
    	// was built.
    	switch (id) {
        case TIME_DIALOG_ID:
            ((TimePickerDialog) dialog).updateTime(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
            break;
        case DATE_DIALOG_ID:
        	((DatePickerDialog) dialog).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) , date.get(Calendar.DAY_OF_MONTH));
        }
    }
	
	/**
	 * Shows only the date part as year-month-day with no zero padding. Calendar month 0 and day 5
	 * come out as 1 and 5, giving year-1-5, and the time of day is not shown.
	 */
	private void updateDateText() 
	{
		EditText txt = (EditText) findViewById(R.id.txtDate);
		txt.setText(new StringBuilder()
		// Month is 0 based so add 1
		.append(date.get(Calendar.YEAR)).append("-")
		.append(date.get(Calendar.MONTH) + 1).append("-")
		.append(date.get(Calendar.DAY_OF_MONTH)).append(""));
	}
    
    /**
	 * Represents an asynchronous task used to send the behavior observation to the server
	 */
	public class SaveDataTask extends AsyncTask<Void, Void, Boolean> 
	{
		private final static String TAG = "SaveDataTask";
		/**
		 * Set by doInBackground on the worker thread and read in onPostExecute; stays null if the
		 * request threw.
		 */
		private BOResult result = null;	
		
		/**
		 * The positional payload built by the click handler; the task keeps this reference and
		 * sends it as is.
		 */
		private List<String> data = null;
		
		public SaveDataTask(List<String> data) 
		{	
			this.data = data;
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			// Any exception while building or sending the request becomes false, which
			// onPostExecute treats the same as a server-reported error.
			try 
			{
				// Make the HTTP request to the server
				BORequest request = new BORequest("behavior.save", data);

				// Perform the request
				BOApi api = new BOApi(getBaseContext());
				// A returned result can still report an error through a negative message number;
				// onPostExecute checks that.
				result = api.sendRequest(request);
			} 
			catch (Exception e) 
			{
				// A failure is logged; onPostExecute shows the error.
				Log.println(Log.ASSERT, TAG, e.toString());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Cleared first so that after a failed save the user can submit again.
			mSaveTask = null;

			// The activity closes only when the call returned and the message number is zero or
			// more. Otherwise the error shows and the form stays open with its entries.
			if (success) 
			{
				// A negative message number means an error occurred
				if (result != null && result._messageNo >= 0) 
				{
					finish();
					return;
				}
			} 
			// Reached when the request threw, and also when it returned null or a negative message
			// number.
			Toast.makeText(BehaviorViewActivity.this, "Error Saving! Try again...", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() 
		{
			// Clears the guard on cancellation so submit works again, since onPostExecute does not
			// run for a cancelled task.
			mSaveTask = null;
		}
	}
}
