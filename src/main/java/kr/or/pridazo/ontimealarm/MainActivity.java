/*
 * Hosts the main screen, a ViewPager of nine pages from TablePagerAdapter, and runs the start-up
 * work. onCreate resets settings on first run and shows a popup once per version. It starts alarm,
 * date, battery and table-clock scheduling through OnTimeAlarm, asks for the storage and
 * phone-state permissions, and loads one interstitial ad. Pages call back into it to change tab,
 * show that ad or open system settings. Permission results are passed on to every page fragment.
 */
package kr.or.pridazo.ontimealarm;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.joda.time.DateTime;

import logging.AppUtils;

/**
 * 메인 화면: TablePagerAdapter의 9개 페이지를 넘겨 보는 ViewPager
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Given both to the adapter and to the offscreen limit, so changing the page count needs only
     * this value.
     */
    private static final int PAGE_COUNT = 9;
    /**
     * Request code 0 is the one MediaSettingsFragment.onRequestPermissionsResult reads; the result
     * lists the permissions in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private OnTimeAlarm app;
    /**
     * Preferences wrapper that also records the day the interstitial was last shown.
     */
    private AlarmPreferences settings;
    private ViewPager viewPager;
    /**
     * Created and loaded once in onCreate. showInterstitialAd shows it only after that load has
     * finished.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (OnTimeAlarm) getApplication();
        settings = AlarmPreferences.getInstance(this);

        // 처음 실행이면 기본값으로 초기화
        if (settings.isFirst()) {
            // Runs before the pager is built, so pages read the defaults when they first load.
            settings.resetDefaults();
        }

        viewPager = findViewById(R.id.main_viewpager);
        // Every page stays created, so a page that has not been shown yet still gets the
        // permission result passed on below.
        viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        viewPager.setAdapter(new TablePagerAdapter(getSupportFragmentManager(), PAGE_COUNT));

        // 버전별 한 번만 안내 팝업
        if (settings.isPopupFirst()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name) + " Ver. " + UtilStatic.getVersionName(this))
                    .setMessage(R.string.popup_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // Marked done right after show, so the popup does not return even if it is dismissed
            // without OK.
            settings.setPopupFirstDone();
        }

        // 알람, 일자 보기, 배터리 알림, 상시시계 예약 시작
        app.refreshNextAlarm(this);
        app.startUserShowDate(this);
        app.startBatteryAlert(this);
        app.checkTableClockReservation(this);

        // One missing permission is enough to ask for all three in one request, and break keeps it
        // to a single request.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
                break;
            }
        }

        // Test device IDs are set before the first ad request is made.
        MobileAds.initialize(this);
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(AppUtils.testDeviceIds).build());
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment gets the result whatever its request code, so each one must check the
        // code itself, as MediaSettingsFragment does for code 0.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void goToFirstTab() {
        // Page 0 is the first page, where UserVibrationFragment's Cancel lands.
        viewPager.setCurrentItem(0);
    }

    /**
     * Shows the interstitial once it has loaded, at most once a day.
     */
    public void showInterstitialAd() {
        // A day key in yyyy-MM-dd form, so any two calls on the same calendar day compare equal.
        String today = DateTime.now().toString("yyyy-MM-dd");
        if (today.equals(settings.getString("interstitialAdDateSaved", ""))) {
            return;
        }
        // If the ad has not loaded yet, no date is stored, and a later call on the same day can
        // still show it.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            settings.setString("interstitialAdDateSaved", today);
        }
    }

    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // True when this package is exempt from battery optimization.
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    public void showIgnoreBatteryDialog() {
        showSettingDialog(R.string.ignore_battery_dialog_message, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    public void showOverlayPermissionDialog() {
        showSettingDialog(R.string.overlay_permission_dialog_message, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    /**
     * OK opens the system setting for this app.
     */
    private void showSettingDialog(int messageId, final String settingAction) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI points the settings screen at this app.
                        startActivity(new Intent(settingAction, Uri.parse("package:" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
