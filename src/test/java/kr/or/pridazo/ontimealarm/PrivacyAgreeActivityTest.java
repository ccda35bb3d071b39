/*
 * Tests the launcher screen's privacy agreement. Outside Korean it forwards to MainActivity at
 * once; under the ko-rKR qualifier it shows the policy and waits for a button. agreed() reads the
 * flag the OK button stores, and assertOpensMain checks the hand-off that both paths end in.
 */
package kr.or.pridazo.ontimealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import logging.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAgreeActivityTest {

    /**
     * Reads the preference file and key both named key_privacyAgree, giving false when the key is
     * absent.
     */
    private static boolean agreed() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("key_privacyAgree", Context.MODE_PRIVATE)
                .getBoolean("key_privacyAgree", false);
    }

    /**
     * Consumes the next started-activity intent, so each start can be checked only once.
     */
    private static void assertOpensMain(PrivacyAgreeActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outsideKoreanItGoesStraightToMain() {
        assertOpensMain(Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void inKoreanOkSavesTheAgreementAndOpensMain() {
        // The policy view must show the asset text unchanged.
        PrivacyAgreeActivity activity = Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get();
        assertEquals(AppUtils.readAssetText(activity, "text/privacy_policy.txt"),
                ((TextView) activity.findViewById(R.id.privacy_agree_tv_policy)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.privacy_agree_tv_content_1)).getText().toString()
                .startsWith("By tapping Agree"));
        // Unlike the default locale, the activity stays open until a button is pressed.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.privacy_agree_btn_ok).performClick();
        // the agreement is saved on a worker thread
        assertTrue(AppTestSupport.waitFor(activity::isFinishing));
        // waitFor idled the looper until the activity finished; only then is the stored flag read.
        assertTrue(agreed());
        assertOpensMain(activity);

        // once agreed, the next start goes straight on
        assertOpensMain(Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void inKoreanCancelClosesWithoutSaving() {
        PrivacyAgreeActivity activity = Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get();
        // Cancel finishes the activity without starting another one or storing the flag.
        activity.findViewById(R.id.privacy_agree_btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(agreed());
    }
}
