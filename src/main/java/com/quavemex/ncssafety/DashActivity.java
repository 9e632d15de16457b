/*
 * A menu screen whose four buttons each open another screen with FLAG_ACTIVITY_CLEAR_TOP. On
 * creation it also asks for the soft keyboard to be hidden. It then checks whether a broadcast
 * PendingIntent for the notification action already exists, and only logs the result.
 */
package com.quavemex.ncssafety;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

public class DashActivity extends BOActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash);
        
     // Incident button
     	Button btnIncident = (Button) findViewById(R.id.btnIncident);
     	btnIncident.setOnClickListener(new View.OnClickListener() 
     	{
     		@Override
     		public void onClick(View v) 
     		{
     			Intent intent = new Intent(getApplicationContext(), IncidentActivity.class);
     			
     			// If the target activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
     			// the activities above it instead of stacking another copy on top.
     			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
     			
     			startActivity(intent);
     		}
     	});
     	
     	// Trip button
     	findViewById(R.id.btnTrip).setOnClickListener(new View.OnClickListener() 
     	{
     		@Override
     		public void onClick(View v) 
     		{	
     			Intent intent = new Intent(getApplicationContext(), TripActivity.class);			
     			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 			
     			startActivity(intent);
     		}
     	});
     	
     	// Training button
     	findViewById(R.id.btnTraining).setOnClickListener(new View.OnClickListener() 
     	{
     		@Override
     		public void onClick(View v) 
     		{	
     			// The Training button opens the hazard map screen.
     			Intent intent = new Intent(getApplicationContext(), HazardMapActivity.class);			
     			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 			
     			startActivity(intent);
     		}
     	});
     	
     	// Inspections button
     	findViewById(R.id.btnInpsections).setOnClickListener(new View.OnClickListener() 
     	{
     		@Override
     		public void onClick(View v) 
     		{	
     			// The Inspections button opens BehaviorActivity.
     			Intent intent = new Intent(getApplicationContext(), BehaviorActivity.class);			
     			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 			
     			startActivity(intent);
     		}
     	});
     	
     	// Just in case
     	InputMethodManager imm = (InputMethodManager)getSystemService(
     		      Context.INPUT_METHOD_SERVICE);
     	// Asks the input method service to hide the keyboard for this window token; flags 0 adds
     	// no extra conditions.
     	imm.hideSoftInputFromInputMethod(btnIncident.getWindowToken(), 0);
     	
     	// Use this check to determine whether BroadcastReceiver is already running
     	boolean alarmRunning = (PendingIntent.getBroadcast(this, 0, 
     	    new Intent("android.media.action.DISPLAY_NOTIFICATION"), 
     	    PendingIntent.FLAG_NO_CREATE) != null);
     	// FLAG_NO_CREATE makes getBroadcast return null rather than create a PendingIntent, so the
     	// check has no side effect. The request code 0 and the intent action must match those of
     	// the existing PendingIntent for it to be found.
     	if(alarmRunning){
     	    Log.d("myTag", "Alarm is already active");
     	}
    }	
}
