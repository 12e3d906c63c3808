/*
 * Runs when the main activity exits or goes back, and may first show an offer of more software.
 * Without a market address, or after the user opted out, it goes straight to processExit or
 * processBackButton, as exit selects. Otherwise it counts calls and the time of the first call in
 * the "moresoft" preferences, and shows the dialog once both thresholds are met. When the dialog
 * shows, its buttons decide whether to continue with exit or back.
 */
package com.zenvetec.jetscanlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class MoreSoft {
	private final static int LAUNCHES_UNTIL_PROMPT = 3;
	private final static int DAYS_UNTIL_PROMPT = 1;

	public static void app_stoped(final MainActivity activity, final boolean exit)
	{
		if (Customization.moreSoftMarketAddress == null)
		{	
			if (exit)
				activity.processExit();
			else
				activity.processBackButton();

		}
		else
		{	
			//get shared preferences (app stuff)
			final SharedPreferences prefs = activity.getSharedPreferences("moresoft", 0);
			//check if user doesn't want to see the offer again
			if (prefs.getBoolean("ms_dontshowagain", false)) 
			{ 
				if (exit)
					activity.processExit();
				else
					activity.processBackButton();

				return ;
			}
			SharedPreferences.Editor editor = prefs.edit();
			//count the app launches
			long launch_count  = prefs.getLong("ms_launch_count", 0) + 1;
			editor.putLong("ms_launch_count", launch_count);
			//date of the first app launch
			Long date_firstLaunch = prefs.getLong("ms_date_firstlaunch", 0);
			boolean shown = false;
			//check of it is the nth day of app use
			if ((launch_count >= LAUNCHES_UNTIL_PROMPT) && System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT * (24 * 60 * 60 * 1000))))
			{
				showMoreSoftDialog(activity,editor,exit);
				shown = true;
			}
			//if it is the first time that the app is used
			if (date_firstLaunch == 0) 
			{
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("ms_date_firstlaunch", date_firstLaunch);
			}
			// Saves the count and date now; the dialog's buttons commit again later through the
			// same editor.
			editor.commit();
			// When the dialog is shown, continuing with exit or back is left to its buttons.
			if (!shown)
			{
				if (exit)
					activity.processExit();
				else
					activity.processBackButton();
			}
		}
	}

	/**
	 * A null editor means neither button can remember the opt-out.
	 */
	public static void showMoreSoftDialog(final MainActivity activity, final SharedPreferences.Editor editor, final boolean exit) 
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(activity.getString(R.string.moresoft));
		ad.setMessage(activity.getString(R.string.moresoft_msg));

		ad.setPositiveButton(activity.getString(R.string.moresoft_app_btn), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try {
					// The opt-out flag is set only if startActivity did not throw. This button
					// does not call processExit or processBackButton.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Customization.moreSoftMarketAddress)));
					if(editor != null)
					{
						editor.putBoolean("ms_dontshowagain", true);
						editor.commit();
					}					
				} catch (Exception e) {} 
			}
		});

		ad.setNeutralButton(activity.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// The flag stays unset, and the count keeps rising, so the dialog comes back on
				// every later call.
				if (exit)
					activity.processExit();
				else
					activity.processBackButton();
			}	
		});

		ad.setNegativeButton(activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try {
					if(editor != null)
					{
						editor.putBoolean("ms_dontshowagain", true);
						editor.commit();
					}
					dialog.dismiss();
					if (exit)
						activity.processExit();
					else
						activity.processBackButton();

				} catch (Exception e) {}
			}	
		});


		ad.show();
	}
}
