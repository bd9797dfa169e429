/*
 * Drives the settings channel of MainActivity. Each test calls Gate's open, may change UtilProf
 * first, and then openSettings builds MainActivity and switches to channel 6, where ProfileView is
 * visible. Rows backed by ActivitySettingList go through choose. choose clicks the row, builds the
 * list from the intent sent for a result, clicks one line, and hands the list's result back to
 * MainActivity before the row label is read. Toggles, volume bars, the display name, logout and
 * the member information are each checked against both the stored profile and what the rows show.
 */
package com.renvanix.l10s.layoutparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvanix.l10s.Gate;
import com.renvanix.l10s.R;
import com.renvanix.l10s.activity.ActivitySettingList;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.service.BgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewTest extends Gate {

    /**
     * Kept as a field so choose can give the activity window focus after a result arrives.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private UtilProf prof;

    /** The settings channel of the main screen, reached through the channel selector. */
    private void openSettings() throws Exception {
        // prof is made from main once the activity exists. Tests that change the profile before
        // openSettings use a separate UtilProf built from open()'s result.
        controller = Gate.main(null);
        main = controller.get();
        prof = new UtilProf(main);
        Gate.channel(main, 6);
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_view).getVisibility());
    }

    /**
     * Reads label2 of a settings row, where the row shows its current value.
     */
    private String label2(int row) {
        return ((TextView) main.findViewById(row).findViewById(R.id.label2)).getText().toString();
    }

    /** Taps a settings row, picks a line of the list it opens and hands the list's answer back. */
    private Intent choose(int row, int requestCode, int line) {
        main.findViewById(row).performClick();
        Gate.pass(100);
        // The row must have started the list for a result with the expected requestCode, so a
        // wrong code fails here before the list is built.
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, sent.requestCode);
        ActivitySettingList list = Robolectric.buildActivity(ActivitySettingList.class, sent.intent).setup().get();
        ListView lines = list.findViewById(R.id.setting_listview);
        // The line's view comes from the adapter rather than from the screen, and clicking its
        // button_frame must finish the list with a result.
        lines.getAdapter().getView(line, null, lines).findViewById(R.id.button_frame).performClick();
        Gate.pass(100);
        assertTrue(list.isFinishing());
        // receiveResult delivers the list's result code and intent to MainActivity. The focus
        // change and Gate.pass that follow come before the caller reads any label.
        shadowOf(main).receiveResult(sent.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.windowFocusChanged(true);
        Gate.pass(100);
        return sent.intent;
    }

    private void slide(int row, boolean on) {
        Gate.slide(main.findViewById(row), on);
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void areaIsChosenThroughTheSettingListAndMovesTheHome() throws Exception {
        open();
        openSettings();
        // Picking index 30 of list_State stores "30" as the pref, moves home to 34.69 and 135.52,
        // and labels the row 大阪.
        Intent sent = choose(R.id.btn_prefs, 2000, 30);
        assertEquals(main.getString(R.string.select_prefs), sent.getStringExtra("title"));
        assertEquals(R.array.list_State, sent.getIntExtra("pref_list", 0));
        assertEquals(R.array.list_StateValues, sent.getIntExtra("pref_value_list", 0));
        assertEquals("大阪", label2(R.id.btn_prefs));
        assertEquals("30", prof.getPref());
        assertEquals("34.69", prof.getLat());
        assertEquals("135.52", prof.getLon());
    }

    @Test
    public void rowsShowTheLabelsOfTheStoredSettings() throws Exception {
        // A stored warning scale of "6.5" is shown as ６強以上, while the other rows show the values
        // already present after open.
        new UtilProf(open()).setWarningScale("6.5");
        openSettings();
        assertEquals("東京", label2(R.id.btn_prefs));
        assertEquals("５弱以上", label2(R.id.btn_maximum_seismic_intensity));
        assertEquals("３以上", label2(R.id.btn_seismic_intensity));
        assertEquals("６以上", label2(R.id.btn_magnitude));
        assertEquals("６強以上", label2(R.id.btn_warning_scale));
    }

    @Test
    public void thresholdsAreChosenThroughTheSettingList() throws Exception {
        open();
        openSettings();
        // Each row stores the list value and shows its label. Index 7 stores "7" and shows ６弱以上,
        // magnitude index 8 stores "8" and shows 受信しない, and warning index 5 stores "5.5" and shows
        // ５強以上.
        assertEquals(R.array.list_PopScale, choose(R.id.btn_maximum_seismic_intensity, 2001, 7).getIntExtra("pref_list", 0));
        assertEquals("7", prof.getMaxScale());
        assertEquals("６弱以上", label2(R.id.btn_maximum_seismic_intensity));
        choose(R.id.btn_seismic_intensity, 2002, 2);
        assertEquals("2", prof.getPointScale());
        assertEquals("２以上", label2(R.id.btn_seismic_intensity));
        assertEquals(R.array.list_PopM, choose(R.id.btn_magnitude, 2003, 8).getIntExtra("pref_list", 0));
        assertEquals("8", prof.getMagnitude());
        assertEquals("受信しない", label2(R.id.btn_magnitude));
        assertEquals(R.array.list_WarningScale, choose(R.id.btn_warning_scale, 2004, 5).getIntExtra("pref_list", 0));
        assertEquals("5.5", prof.getWarningScale());
        assertEquals("５強以上", label2(R.id.btn_warning_scale));
    }

    @Test
    public void togglesChangeTheirSettings() throws Exception {
        open();
        openSettings();
        slide(R.id.toggle_training_on, true);
        assertTrue(prof.getTrainingOnOff());
        slide(R.id.toggle_optout, false);
        assertFalse(prof.getMailOptOutOnOff());

        // Turning voice off must hide the manner mode toggle, the warning scale, both volume rows
        // and the volume check. Turning it on again brings back at least the warning volume.
        slide(R.id.toggle_voice_on, false);
        assertFalse(prof.getVoiceOnOff());
        for (int row : new int[]{R.id.toggle_mannermode_on, R.id.btn_warning_scale, R.id.btn_attention_volume,
                R.id.btn_warning_volume, R.id.notice_volume_check}) {
            assertFalse(shown(row));
        }
        slide(R.id.toggle_voice_on, true);
        assertTrue(prof.getVoiceOnOff());
        assertTrue(shown(R.id.btn_warning_volume));
    }

    @Test
    public void mannerModeIsTurnedOnOnlyOnceConfirmed() throws Exception {
        open();
        openSettings();
        // Sliding manner mode on opens a confirmation first. The negative button leaves the
        // setting off. The positive button turns it on and hides notice_volume_check.
        slide(R.id.toggle_mannermode_on, true);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Gate.pass(200);
        assertFalse(prof.getMannermodeOnOff());

        slide(R.id.toggle_mannermode_on, true);
        confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Gate.pass(200);
        assertTrue(prof.getMannermodeOnOff());
        assertFalse(shown(R.id.notice_volume_check));
    }

    @Test
    public void volumeBarsAreKeptAndPreviewedAtTheirVolume() throws Exception {
        open();
        openSettings();
        AudioManager audio = main.getSystemService(AudioManager.class);
        // Music volume starts at 9. The preview plays at the stored 3 and restores 9 when stopped,
        // and the button's drawable switches between stop and check.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        SeekBar warning = main.findViewById(R.id.btn_warning_volume).findViewById(R.id.seekbar);
        warning.setProgress(3);
        // The listener is called directly because only onStopTrackingTouch stores the volume;
        // setProgress alone is not enough.
        shadowOf(warning).getOnSeekBarChangeListener().onStopTrackingTouch(warning);
        assertEquals("3", prof.getWarningVolume());

        ImageView play = main.findViewById(R.id.btn_warning_volume).findViewById(R.id.button);
        play.performClick();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.btn_volume_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.btn_volume_check, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void previewIsSilentOnASilentPhoneUnlessMannerModeIsOn() throws Exception {
        open();
        openSettings();
        AudioManager audio = main.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // With the ringer silent and manner mode off, a preview click leaves the volume at 9.
        // After manner mode is stored as on, the same click sets the stream to 4.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ImageView play = main.findViewById(R.id.btn_attention_volume).findViewById(R.id.button);
        play.performClick();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        prof.setMannermodeOnOff(true);
        play.performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void displayNameIsKeptWhenTheKeyboardCloses() throws Exception {
        open();
        openSettings();
        ModEditText name = main.findViewById(R.id.edit_display_name).findViewById(R.id.edittext);
        name.performClick();
        name.setText("会社");
        // The name is stored when ENTER is released, and Gate.pass follows before it is read back.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Gate.pass(100);
        assertEquals("会社", prof.getPointName());
    }

    @Test
    public void logoutClearsTheAccountAndLeaves() throws Exception {
        open();
        openSettings();
        main.findViewById(R.id.btn_logout).performClick();
        Gate.pass(100);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Gate.pass(100);
        // Logout must clear akey, mail address and password, stop BgService and move the task to
        // the back.
        assertEquals("", prof.getAkey());
        assertEquals("", prof.getMailAddress());
        assertEquals("", prof.getPassword());
        assertFalse(prof.isValidAccount());
        assertEquals(BgService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void memberInformationIsShown() throws Exception {
        new UtilProf(open()).setProductId("qt_year");
        openSettings();
        assertEquals(main.getString(R.string.account_valid), text(R.id.member_type));
        assertEquals(main.getString(R.string.qt_year), text(R.id.expiration_date));
        // The mail address is shown with its middle replaced by asterisks.
        assertEquals("u**r@example.com", text(R.id.current_mail_address));
        assertEquals("Ver.2.0.20", text(R.id.version_text));
        assertFalse(shown(R.id.password_frame));
        assertTrue(shown(R.id.btn_logout));
    }

    @Test
    public void anAutomaticAccountShowsItsPasswordAndCannotLogOut() throws Exception {
        // With a mail address of the form A1234567, the rows show the password and hide both the
        // password button and logout.
        new UtilProf(open()).setMailAddress("A1234567");
        openSettings();
        assertEquals("A1234567", text(R.id.current_mail_address));
        assertTrue(shown(R.id.password_frame));
        assertEquals(prof.getPassword(), text(R.id.current_password));
        assertFalse(shown(R.id.btn_password));
        assertFalse(shown(R.id.btn_logout));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
