/*
 * Builds the two menu dialogs, each a one-button AlertDialog shown at once over the given
 * activity. The About text takes the version name from the package manager.
 */
package cz.obteren._library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import cz.obteren.psc_cr.R;

/**
 * Dialogs of the menu: About and License.
 */
public class D {

	public static void aboutDialogCreate(Activity activity) {
		// Stays empty if the package lookup fails, so the message then reads only "Verze ".
		String sVersion = "";
		try {
			sVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage("Verze " + sVersion)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void licenseDialogCreate(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("License").setMessage(R.string.license)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
