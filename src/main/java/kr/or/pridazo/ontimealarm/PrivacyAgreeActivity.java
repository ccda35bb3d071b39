/*
 * Launch gate for the Korean privacy notice. If the stored agreement flag is unset and the device
 * locale is exactly Korean or Korea, it shows the policy and consent texts with agree and cancel
 * buttons. In every other case it opens MainActivity at once and finishes. Agreeing stores the
 * flag and moves on, so later launches skip the screen; cancelling just closes it, so the notice
 * comes back next time.
 */
package kr.or.pridazo.ontimealarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import logging.AppUtils;

public class PrivacyAgreeActivity extends Activity
{
    /**
     * Used both as the preference file name and as the boolean key inside it.
     */
    String prefKey = "key_privacyAgree";
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    Button okButton;
    Button cancelButton;
    TextView policyView;
    TextView contentView;

    private Locale getDeviceLocale(Context context)
    {
        int sdkInt = Build.VERSION.SDK_INT;
        Configuration configuration = context.getResources().getConfiguration();
        // Android N added a locale list; before it only the single deprecated locale field exists.
        return sdkInt >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
    }

    private void openMainActivity()
    {
        Intent mainIntent = new Intent(context, MainActivity.class);
        startActivity(mainIntent);
        // finish removes this activity so pressing back from MainActivity does not return here.
        finish();
    }

    private boolean isAgreed()
    {
        return preferences.getBoolean(prefKey, false);
    }

    private void saveAgreement()
    {
        preferencesEditor.putBoolean(prefKey, true);
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a later
        // isAgreed call sees true.
        preferencesEditor.apply();
    }

    private void initViews()
    {
        policyView = findViewById(R.id.privacy_agree_tv_policy);
        policyView.setMovementMethod(new ScrollingMovementMethod());
        policyView.setText(AppUtils.readAssetText(context, "text/privacy_policy.txt"));

        contentView = findViewById(R.id.privacy_agree_tv_content_1);
        contentView.setMovementMethod(new ScrollingMovementMethod());
        contentView.setText(AppUtils.readAssetText(context, "text/privacy_agree.txt"));

        okButton = findViewById(R.id.privacy_agree_btn_ok);
        cancelButton = findViewById(R.id.privacy_agree_btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves first and then opens MainActivity, in that order, on a background thread.
                Thread backCall = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        saveAgreement();
                        openMainActivity();
                    }
                });
                backCall.start();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing is saved, so the notice shows again on the next launch.
                finish();
            }
        });
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = PrivacyAgreeActivity.this;
        preferences = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        boolean isPrivacyAgreed = isAgreed();

        // 개인정보보호정책 안내확인 데이터가 없으면, 한국어 전용으로 개인정보보호정책 안내 표시
        if (!isPrivacyAgreed)
        {
            Locale currentLocale = getDeviceLocale(context);
            // equals is exact: only ko and ko_KR match, so a ko locale with another region or a
            // script goes straight to MainActivity.
            if (currentLocale.equals(Locale.KOREAN) || currentLocale.equals(Locale.KOREA))
            {
                setContentView(R.layout.activity_privacy_agree);

                // Load components, bind UI components with method calls
                initViews();
            }
            else
            {
                // 개인정보보호정책 한국어 전용으로, 외국어는 개인정보보호정책 사용동의 없이 MainActivity 즉시 실행
                openMainActivity();
            }
        }
        else
        {
            // preferences이 data존재하면, MainActivity 즉시 실행
            openMainActivity();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
