package com.quavemex.ncssafety;

import android.app.ListActivity;

/**
 * Base of the app's list screens.
 */
public class BOListActivity extends ListActivity
{
}
