/*
 * Static helpers used across the app, none of which keep state. They read the version code and
 * asset text, tell Samsung or test-key builds apart, capitalize names and open a package's app or
 * store page. They also turn HTML into Spanned text on any API level and hide the soft keyboard.
 * openAppPage falls back to openMarket, which in turn falls back from the store app to the web
 * page. isCustomSkin combines the two Samsung checks.
 */
package logging;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers shared by the screens and services.
 */
public class AppUtils {
    /**
     * Devices that are sent test ads instead of real ones.
     */
    public static final List<String> testDeviceIds = Arrays.asList(AdRequest.DEVICE_ID_EMULATOR);

    /**
     * The version code of this app, or 0 when the package cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            // The flag 0 asks for no extra package details, only the basic info that holds
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The whole text of an asset, lines ended with "\n"; "" when it cannot be read.
     */
    public static String readAssetText(Context context, String path) {
        StringBuilder text = new StringBuilder();
        // Reads as UTF-8, and try-with-resources closes the stream on both paths.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so each line gets "\n" back: an asset "a\nb" becomes
                // "a\nb\n".
                text.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read that fails midway returns "" and drops what was read so far.
            return "";
        }
        return text.toString();
    }

    public static boolean isSamsungManufacturer() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungBrand() {
        return "samsung".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * A maker's own skin (Samsung's), whose notification area is light, so dark icons show on it.
     */
    public static boolean isCustomSkin() {
        // Either field counts, so a device that reports samsung in only one of them still matches.
        return isSamsungManufacturer() || isSamsungBrand();
    }

    /**
     * A custom ROM (a build not signed with release keys), whose theme may also be light.
     */
    public static boolean isCustomTheme() {
        // TAGS may be null, so it is checked before contains.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * "samsung" gives "Samsung"; null and "" are returned as they are.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Locale.ROOT keeps the first letter from following locale-specific case rules.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /**
     * Opens the store page of a package: the store app when there is one, else the web page.
     */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reuses the same intent, so the new-task flag carries over to the web fallback.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Opens an app when it is installed, else its store page.
     */
    public static void openAppPage(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else {
            openMarket(context, packageName);
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned toHtml(String html) {
        // The flagged form exists from API 24 on; older releases take the one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Hides the soft keyboard of the activity's focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still gives a window token for the hide call.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
