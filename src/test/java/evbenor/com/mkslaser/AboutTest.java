/*
 * Drives the about screen under Robolectric. The framework does not launch activities here: each
 * step takes the next intent that was started and builds that activity from it. The language test
 * opens AboutActivity from MainActivity's about option, picks a row in the popup and follows the
 * restart back to MainActivity. Other tests cover the cache size and clearing through the confirm
 * dialog, and the version line and navigation rows.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import evbenor.com.mkslaser.Activitys.AboutActivity;
import evbenor.com.mkslaser.Activitys.DisclaimerActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Activitys.UserAgreementActivity;
import evbenor.com.mkslaser.Common.Constants;

/** The about screen: language, cache, version, disclaimer and user agreement. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        TestSupport.acceptDisclaimer();
        // Constants is static and shared across tests. BluetoothLinkTest sets IS_WIFI to false, so
        // it is reset before each test.
        Constants.IS_WIFI = true;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a) {
        // Clicks may post their work, so the looper is idled before the started intent is read.
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks a language in the about popup; returns the MainActivity it restarts to. */
    private MainActivity pickLanguage(MainActivity main, int position) {
        main.findViewById(R.id.about_option).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main)).setup().get();
        about.findViewById(R.id.language_line).performClick();
        idle();
        // The popup is not reachable from the activity, so it is taken as the latest one known to
        // the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.language_list);
        // Position 0 picks Chinese and 1 picks English, following the popup's row order.
        shadowOf(list).performItemClick(position);
        Intent restart = next(about);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Choosing a language finishes both screens, closes the popup and starts MainActivity
        // again.
        assertTrue(main.isFinishing() && about.isFinishing() && !popup.isShowing());
        // The new MainActivity is built from the restart intent, so the test checks the labels it
        // shows after the switch.
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    private String languageShown(MainActivity main) {
        main.findViewById(R.id.about_option).performClick();
        // A fresh AboutActivity each time, so the label reflects the saved choice.
        return text(Robolectric.buildActivity(AboutActivity.class, next(main)).setup().get(), R.id.about_language);
    }

    @Test
    public void languageSwitchesToChineseAndBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "Draw" is the English label the app shows under the test's default locale.
        assertEquals("Draw", text(main, R.id.draw_btn));
        main = pickLanguage(main, 0);
        assertEquals("绘图", text(main, R.id.draw_btn));
        assertEquals("中文", languageShown(main));
        main = pickLanguage(main, 1);
        assertEquals("Draw", text(main, R.id.draw_btn));
        assertEquals("English", languageShown(main));
    }

    @Test
    public void cacheClearsAfterConfirm() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        new File(cache, "sub").mkdirs();
        // 2048 bytes inside a subfolder must show as 2.0KB, so the size counts nested files.
        Files.write(new File(cache, "sub/a.png").toPath(), new byte[2048]);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("2.0KB", text(about, R.id.cache_line_size));

        about.findViewById(R.id.cache_line).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.clearCache_confirm),
                ((TextView) dialog.findViewById(R.id.pd_title)).getText().toString());
        dialog.findViewById(R.id.CancelBtn).performClick();
        // Cancel closes the dialog and leaves the file in place.
        assertTrue(!dialog.isShowing() && new File(cache, "sub/a.png").exists());

        about.findViewById(R.id.cache_line).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Confirm removes the subfolder as well, leaving the cache directory empty, and the size
        // line refreshes to 0.0B.
        assertEquals(0, cache.listFiles().length);
        assertEquals("0.0B", text(about, R.id.cache_line_size));
    }

    @Test
    public void versionAndTextScreens() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The leading space is part of the expected text.
        assertEquals(" V 2.1.19", text(about, R.id.version_line));
        about.findViewById(R.id.disclaimer_line).performClick();
        assertEquals(DisclaimerActivity.class.getName(), next(about).getComponent().getClassName());
        about.findViewById(R.id.useragreement_line).performClick();
        assertEquals(UserAgreementActivity.class.getName(), next(about).getComponent().getClassName());
        about.findViewById(R.id.re_back_btn).performClick();
        assertTrue(about.isFinishing());
    }
}
