/*
 * Drives app start under Robolectric from LauncherActivity to MainActivity. With default
 * preferences cleared, the launcher shows an agreement dialog whose OK button moves on only once
 * its checkbox is ticked; it then starts MainActivity and finishes. Without clearing, no dialog
 * appears and MainActivity starts on a timer. A third case removes Bluetooth LE support and
 * expects MainActivity to toast an error, finish and bind no service.
 */
package com.galvotix.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.galvotix.blelight.fragment.LightFragment;
import com.galvotix.blelight.ui.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void firstRunAsksForTheAgreementThenOpensTheLightScreen() {
        // commit() writes synchronously, so the launcher built on the next line already sees empty
        // preferences and shows the dialog.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().clear().commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue("ok without the box ticked keeps the dialog", dialog.isShowing());
        // getNextStartedActivity removes the intent it returns. Null here means nothing has
        // started yet, so the later call reads the first start.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Built from the launcher's own intent, so MainActivity receives whatever the launcher put
        // in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof LightFragment);
        assertNotNull(main.findViewById(R.id.light_gridview));
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertNotNull("the service is bound", MainActivity.mLeService);
    }

    @Test
    public void laterStartsGoOnAfterTwoSeconds() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // idleFor runs only tasks due by then. Nothing at 1900 ms but a start by 2100 ms puts the
        // launcher's delay above 1900 ms and at most 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhoneWithoutBluetoothLeIsToldSoAndTheScreenClosesCleanly() {
        // Set before the activity is built, so its creation already sees no LE support.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AppHost.app().getString(R.string.error_ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        // Destroying runs the rest of the lifecycle, after which the static service field must
        // still be null.
        controller.destroy();
        assertNull("nothing was bound", MainActivity.mLeService);
    }
}
