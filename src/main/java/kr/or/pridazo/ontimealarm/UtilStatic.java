/*
 * Static helpers used by the activities and the widget. They read this package's version name and
 * package name, load an ad into a layout view, and read a raw text resource into one string.
 * Errors are printed or dropped, and the method returns its initial empty string.
 */
package kr.or.pridazo.ontimealarm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UtilStatic {

	public static String getVersionName(Context context) {

		PackageManager packageManager = context.getPackageManager();
		String vName = "";

		// If the lookup throws, the trace is printed and "" is returned, so a version label shows
		// empty.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			vName = packageInfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();

		}

		return vName;

	}

	public static String getPackageName(Context context) {

		PackageManager packageManager = context.getPackageManager();
		String pName = "";

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			pName = packageInfo.packageName;

		} catch (Exception e) {
			e.printStackTrace();

		}

		return pName;

	}

	// testMode 0 requests test ads
	public static void adView(Activity activity, int adViewResId, int testMode) {

		AdView adView = activity.findViewById(adViewResId);
		AdRequest request = new AdRequest();
		// Only 0 sets testing; ShowTimeActivity passes 1, which sends a normal request.
		if (testMode == 0) {
			request.setTesting(true);
		}
		adView.loadAd(request);

	}

	public static String readTextFile(Context context, int resId) {

		String txt = "";

		Resources res = context.getResources();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				res.openRawResource(resId)));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			// readLine strips line ends, so one "\n" is added per line: "a\nb" comes back as
			// "a\nb\n".
			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");
			}

			txt = sb.toString();
			in.close();

		} catch (IOException e) {}

		return txt;
	}

}
