/*
 * Builds an ACTION_VIEW intent for a package's Play Store details page, and openRatingPage starts
 * it from the stored context.
 */
package com.melvofen.luckyapps.general.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class RateIntent extends Intent {
	
	private Context c;

    public RateIntent(Context c){
    	this(c, null);
    }
	
	public RateIntent(Context context, String packageName) {
		super(android.content.Intent.ACTION_VIEW);
		
        if(packageName == null)
        {
            try {
                // When no package is given, looks up the app's own package name; if the lookup
                // throws, packageName stays null.
                packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            }
            catch (PackageManager.NameNotFoundException e) 
            {
            }
        }

        setData( Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
        c = context;
	}
	
	public void openRatingPage()
	{
		c.startActivity(this);
	}
}
