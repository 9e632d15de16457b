package com.quavemex.ncssafety;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class HazardMapActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// No logic of its own beyond showing this layout and the menu below.
		setContentView(R.layout.activity_hazardmap);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hazard_map, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
}
