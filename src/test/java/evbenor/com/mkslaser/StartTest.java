/*
 * Checks the app's start under Robolectric: the package's launcher intent opens MainActivity, the
 * application is an AppContext, and the first-run disclaimer handles each of its three buttons.
 * Each test launches through launch(), then disclaimer() idles the main looper and takes the
 * latest dialog. Agreeing stores ACCEPT as "true" in the MKSLASER preferences, disagreeing
 * finishes MainActivity, and the neutral button starts DisclaimerActivity.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import evbenor.com.mkslaser.Activitys.DisclaimerActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;

/** The start: launcher intent, AppContext, and the first-run disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the package manager, so this checks that MainActivity is the
        // launcher entry. setup() then brings it to resumed.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private AlertDialog disclaimer() {
        // The dialog may be shown from posted work, so the looper is idled before fetching it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherStartsMainActivityWithDisclaimer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
        launch();
        AlertDialog dialog = disclaimer();
        assertTrue(dialog.isShowing());
        // The title view is looked up by AppCompat's alertTitle id because the dialog is an
        // androidx AlertDialog.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Disclaimer", title.getText().toString());
    }

    @Test
    public void agreeIsStoredAndNotAskedAgain() {
        ActivityController<MainActivity> controller = launch();
        AlertDialog dialog = disclaimer();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("true", app.getSharedPreferences("MKSLASER", Context.MODE_PRIVATE).getString("ACCEPT", ""));
        // Pausing and resuming would be where a new disclaimer appears. Seeing the same dialog as
        // the latest one, still hidden, means no new one was shown.
        controller.pause().resume();
        assertTrue(disclaimer() == dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void disagreeFinishes() {
        ActivityController<MainActivity> controller = launch();
        disclaimer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void readOpensDisclaimer() {
        ActivityController<MainActivity> controller = launch();
        disclaimer().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
    }
}
