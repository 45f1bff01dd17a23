// Stand-in for the RootTools library, which no registry serves: the rooted device is this
// machine, so BusyBox is looked for on its PATH.
package com.stericson.RootTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class RootTools {
	public static boolean isBusyboxAvailable() {
		for (String dir : (System.getenv("PATH") + ":/system/bin:/system/xbin").split(":")) {
			if (new File(dir, "busybox").canExecute()) {
				return true;
			}
		}
		return false;
	}

	public static void offerBusyBox(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=busybox")));
	}
}
