/*
 * Tests the password settings screen against fake lights, using the password-change flow for
 * connected lights and the password-reset flow for lights that are not connected. Each test
 * scripts how a FakeLight answers its frames, drives the drawer and setting rows to open
 * PwSetActivity, taps a light's row and fills the dialog that follows. It then checks the frames
 * written to the light, the password the app stores, the toast shown and the disconnect requests
 * recorded by the AskedGatt shadow. Both flows are run once for a normal light and once for a
 * magic light, and a third test covers each way a change or reset is refused.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.remembered;
import static com.galvotix.blelight.AppHost.store;
import static com.galvotix.blelight.AppHost.storedPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotix.blelight.ui.PwSetActivity;
import com.galvotix.blelight.ui.SetPasswordDialog;
import com.galvotix.blelight.utils.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The AskedGatt shadow records every mac the app asks to disconnect in its static disconnects
 * list, which the reset tests read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LightsTest.AskedGatt.class)
public class PasswordsTest {

    private static final String NORMAL = "AA:BB:CC:DD:43:01";
    private static final String MAGIC = "AA:BB:CC:DD:43:02";
    private MainActivity main;

    @Before
    public void setUp() {
        // The disconnects list is static and shared across tests, so it is emptied before each
        // one.
        LightsTest.AskedGatt.disconnects.clear();
        // Both lights are stored before the app starts, so each test sees them as known lights
        // even before they connect.
        store(NORMAL, 5);
        store(MAGIC, 7);
    }

    /** Connects the light through the service until the handshake's password check has passed. */
    private static void link(FakeLight light, String passedFrame) {
        light.connectThroughService();
        // The caller names the frame that marks a passed check: these tests use B80107 for the
        // normal light and 3C09 for the magic one.
        assertTrue(AppHost.waitFor(() -> light.wrote(passedFrame), 5000));
    }

    /** Setting (drawer row 4, or 3 without the Music row), then the row, then the screen it opens. */
    private PwSetActivity openSetting(int row, int flag) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // With the Music row present the drawer has 7 rows and Setting sits at position 4; with
        // any other count it is taken to sit at 3.
        int setting = drawer.getCount() == 7 ? 4 : 3;
        drawer.performItemClick(null, setting, setting);
        AppHost.idle();
        main.findViewById(row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The flag is 0 for the modify row and 1 for the reset row, and it travels as an int extra
        // keyed by the activity's class name.
        assertEquals(flag, intent.getIntExtra("com.galvotix.blelight.ui.PwSetActivity", -1));
        // The screen is built from the same intent, so it reads the flag that was just checked.
        return Robolectric.buildActivity(PwSetActivity.class, intent).setup().get();
    }

    private static ListView list(PwSetActivity screen) {
        return screen.findViewById(R.id.pw_set_list);
    }

    /** The list row showing the light (its name is its mac here), or -1. */
    private static int row(PwSetActivity screen, String mac) {
        ListView list = list(screen);
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView builds a fresh row view for every position, so rows that
            // are not laid out on screen are checked as well.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_name);
            if (mac.equals(name.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(PwSetActivity screen, String mac) {
        int i = row(screen, mac);
        assertTrue(mac + " is listed", i >= 0);
        list(screen).performItemClick(null, i, i);
        AppHost.idle();
    }

    /** Fills the change-password dialog and taps OK. */
    private static void change(String old, String next) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SetPasswordDialog);
        ((EditText) dialog.findViewById(R.id.password_et_old)).setText(old);
        ((EditText) dialog.findViewById(R.id.password_et_new)).setText(next);
        dialog.findViewById(R.id.password_btn_submit).performClick();
        AppHost.idle();
    }

    private static AlertDialog resetDialog() {
        // The reset dialog only appears after the light connects, so this polls for up to 3 s
        // until the latest dialog is a showing AlertDialog.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean failed() {
        return AppHost.app().getString(R.string.setting_pw_fail).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The screen's 3 s check (a Timer) passes without a failure. */
    private static void noFailure() {
        // The wait of 3500 ms outlasts the screen's 3 s check, so a failure toast raised by that
        // timer would be caught here.
        assertFalse("no failure once confirmed", AppHost.waitFor(PasswordsTest::failed, 3500));
    }

    @Test
    public void changeSetsTheNewPasswordOnEachKindOfLight() {
        // The normal light reports 000000 and the magic light reports its own reply type; the
        // magic light also answers 3C01 with 4C01.
        FakeLight normal = new FakeLight(NORMAL).replyTo("B80200", FakeLight.passwordReply("000000", 1));
        FakeLight magic = new FakeLight(MAGIC).replyTo("B80200", FakeLight.magicPasswordReply("000000", 0))
                .replyTo("3C01", DataUtil.hexToBytes("4C01"));
        main = AppHost.startMain().get();
        link(normal, "B80107");
        link(magic, "3C09");
        PwSetActivity screen = openSetting(R.id.setting_lay_pw_modify, 0);
        // Both lights are linked, so both are listed for a change.
        assertEquals(2, list(screen).getCount());

        tap(screen, NORMAL);
        // Tapping a row writes B80401 to the light before the dialog is used.
        assertTrue(normal.wrote("B80401"));
        // The reply is swapped before the change, so a later B80200 read returns 123456 and the
        // change can be confirmed.
        normal.replyTo("B80200", FakeLight.passwordReply("123456", 1));
        change("000000", "123456");
        assertTrue(AppHost.waitFor(() -> "123456".equals(storedPassword(NORMAL)), 3000));
        assertTrue(normal.wrote("B80205" + DataUtil.encodePw("123456") + "00"));
        assertTrue(AppHost.waitFor(() -> normal.wrote("B80400"), 1000));
        assertEquals(AppHost.app().getString(R.string.setting_pw_success) + "123456", ShadowToast.getTextOfLatestToast());
        noFailure();

        tap(screen, MAGIC);
        change("000000", "054321");
        // The new password goes out as eight hex digits of its number: 54321 is 0000D431, so the
        // frame is 3C010000D431 and the leading zero of 054321 is not sent.
        assertTrue(magic.wrote("3C01" + String.format("%08X", 54321)));
        // The stored value keeps the leading zero, because it is kept as the typed six-character
        // string.
        assertTrue(AppHost.waitFor(() -> "054321".equals(storedPassword(MAGIC)), 3000));
        noFailure();
        assertTrue(remembered().containsAll(Arrays.asList(NORMAL, MAGIC)));
    }

    @Test
    public void resetGivesAForgottenLightANewPassword() {
        FakeLight normal = new FakeLight(NORMAL).replyTo("B80200", FakeLight.passwordReply("111111", 1));
        FakeLight magic = new FakeLight(MAGIC).replyTo("B80200", FakeLight.magicPasswordReply("111111", 0))
                .replyTo("3C01", DataUtil.hexToBytes("4C01"));
        main = AppHost.startMain().get();
        PwSetActivity screen = openSetting(R.id.setting_lay_pw_reset, 1);
        assertEquals(2, list(screen).getCount());

        tap(screen, NORMAL);
        // The light is not linked yet, so tapping it shows a connecting dialog that stays open
        // until linkUp.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        normal.linkUp();
        AlertDialog dialog = resetDialog();
        assertFalse(connecting.isShowing());
        // The reset writes B80304 with the password the light reported (111111), not the one the
        // user typed.
        assertTrue(normal.wrote("B80304" + DataUtil.encodePw("111111")));
        normal.replyTo("B80200", FakeLight.passwordReply("222222", 1));
        ((EditText) shadowOf(dialog).getView()).setText("22222");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(AppHost.app().getString(R.string.setting_illegal_pw), ShadowToast.getTextOfLatestToast());
        // A five-digit entry raises the illegal-password toast, and the dialog stays attached so
        // the user can retry.
        assertTrue("five digits keep the dialog open", dialog.getWindow().getDecorView().isAttachedToWindow());
        ((EditText) shadowOf(dialog).getView()).setText("222222");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> "222222".equals(storedPassword(NORMAL)), 3000));
        assertTrue(normal.wrote("B80205" + DataUtil.encodePw("222222") + "00"));
        // Once the reset succeeds, the light drops out of the reset list within 1 s.
        assertTrue(AppHost.waitFor(() -> row(screen, NORMAL) < 0, 1000));
        // Only the light that was reset is remembered at this point.
        assertEquals(Collections.singletonList(NORMAL), remembered());
        noFailure();

        tap(screen, MAGIC);
        magic.linkUp();
        dialog = resetDialog();
        // The magic reset sends 3C02 plus the old password as eight hex digits: 111111 is
        // 0001B207.
        assertTrue(magic.wrote("3C02" + String.format("%08X", 111111)));
        ((EditText) shadowOf(dialog).getView()).setText("333333");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> "333333".equals(storedPassword(MAGIC)), 3000));
        // 333333 is 00051615, so this frame is 3C0100051615.
        assertTrue(magic.wrote("3C01" + String.format("%08X", 333333)));
        noFailure();
        assertEquals(2, remembered().size());
    }

    @Test
    public void refusalsLeaveThePasswordAsItWas() {
        String other = "AA:BB:CC:DD:43:03";
        // The third light gets the same stored setup as NORMAL.
        store(other, 5);
        FakeLight normal = new FakeLight(NORMAL).replyTo("B80200", FakeLight.passwordReply("000000", 1));
        FakeLight magic = new FakeLight(MAGIC).replyTo("B80200", FakeLight.magicPasswordReply("111111", 1));
        FakeLight third = new FakeLight(other).replyTo("B80200", FakeLight.passwordReply("111111", 1));
        main = AppHost.startMain().get();
        link(normal, "B80107");
        PwSetActivity screen = openSetting(R.id.setting_lay_pw_modify, 0);
        // Only NORMAL is linked, so the change list shows just that one row.
        assertEquals(1, list(screen).getCount());
        tap(screen, NORMAL);
        // A wrong old password (the light reports 000000) raises setting_toast_pw and sends
        // nothing.
        change("111111", "123456");
        assertEquals(AppHost.app().getString(R.string.setting_toast_pw), ShadowToast.getTextOfLatestToast());
        // A three-digit new password raises the illegal toast and leaves the dialog open, and no
        // B80205 frame is written.
        change("000000", "123");
        assertEquals(AppHost.app().getString(R.string.setting_illegal_pw), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(normal.wrote("B80205"));
        change("000000", "123456");
        assertTrue(AppHost.waitFor(() -> normal.wrote("B80205"), 1000));
        // The B80200 reply still reports 000000, so the change is never confirmed, the fail toast
        // appears within 4 s and the stored password stays as it was.
        assertTrue("the light never confirms", AppHost.waitFor(PasswordsTest::failed, 4000));
        assertEquals("000000", storedPassword(NORMAL));
        screen.finish();

        screen = openSetting(R.id.setting_lay_pw_reset, 1);
        // The reset list leaves out NORMAL because it is still connected.
        assertEquals("a connected light is not offered", -1, row(screen, NORMAL));
        tap(screen, MAGIC);
        magic.linkUp();
        // This magic reply differs from the one in the successful reset by its second argument,
        // and with it the app shows the reset error instead of a dialog.
        assertTrue(AppHost.waitFor(() -> AppHost.app().getString(R.string.setting_pw_reset_error)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        // No reset frame with the six-hex form of 111111 (3C020001B207 read as 3C0200 + 01B207) is
        // written.
        assertFalse(magic.wrote("3C0200" + String.format("%06X", 111111)));
        // After the error, the app asks to disconnect only the magic light.
        assertEquals(Collections.singletonList(MAGIC), LightsTest.AskedGatt.disconnects);
        // The drop is simulated before the next tap, and the recorded list is emptied so the next
        // check counts only the third light.
        magic.disconnected();
        LightsTest.AskedGatt.disconnects.clear();

        tap(screen, other);
        third.linkUp();
        // Cancelling the reset dialog disconnects the light and changes nothing.
        resetDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(Collections.singletonList(other), LightsTest.AskedGatt.disconnects);
        third.disconnected();
        assertEquals("000000", storedPassword(other));
    }
}
