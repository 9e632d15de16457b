/*
 * Gives the plain screens that extend it the options menu from R.menu.main. Feedback opens
 * FeedbackActivity, and any other item goes to the default Activity handling.
 */
package com.quavemex.ncssafety;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the app's plain screens. Its options menu offers Feedback.
 */
public class BOActivity extends Activity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.action_feedback) 
		{
			startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
			return true;
		}
		// Returns whatever Activity's default handling decides for items not handled here.
		return super.onOptionsItemSelected(item);
	}
}
