package com.quavemex.ncssafety;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application. It gives the signed-in user, whom the sign-in stores in "NCSHSEPrefs".
 */
public class BOApplication extends Application
{
	private static BOApplication instance;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		instance = this;
	}

	public static BOApplication getInstance() 
	{
		return instance;
	}

	private SharedPreferences getPrefs() 
	{
		return getSharedPreferences("NCSHSEPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * The signed-in user's id as a String, the form the requests send it in.
	 */
	public String getUserIdString() 
	{
		return Integer.toString(getPrefs().getInt("userid", 0));
	}

	public String getUsersName() 
	{
		return getPrefs().getString("usersname", "");
	}
}
