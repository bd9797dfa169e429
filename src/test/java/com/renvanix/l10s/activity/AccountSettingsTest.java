/*
 * Drives the profile channel's mail and password screens against the test server from WithServer,
 * and checks both the server's account record and the values UtilProf keeps on the device. Each
 * test signs a paid account in and opens the main screen with content "7". It then clicks a
 * profile button, builds the screen that main started, and types into that screen's fields. The
 * reset test walks results back with handBack, from the reset screen to the password screen and
 * then to the main screen, and ends with the stored key and mail address empty.
 */
package com.renvanix.l10s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.renvanix.l10s.R;
import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.IpButtonEditText;
import com.renvanix.l10s.server.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens as the profile channel's buttons open them. */
public class AccountSettingsTest extends WithServer {

    /**
     * The server's own record for the signed-in account, so its login and password fields show
     * what the server holds after each request.
     */
    private Server.Account account;
    private MainActivity main;

    /**
     * Focus is given and the main looper idled before the new intent, so start-up work queued by
     * setup has run before the "content" extra reaches the screen that holds btn_mailaddress and
     * btn_password.
     */
    private void openProfile() throws Exception {
        account = paid("taro@example.com", System.currentTimeMillis());
        signIn(account);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("content", "7"));
        main = controller.get();
    }

    /**
     * If a button opened a different screen, the test fails here rather than building and typing
     * into the wrong activity.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((IpButtonEditText) activity.findViewById(field)).setEditText(text);
    }

    /**
     * Polls until the latest toast equals the text exactly, so each call waits for its own message
     * and not for any earlier toast.
     */
    private static void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mailChangeMovesTheAccountToTheNewAddress() throws Exception {
        openProfile();
        main.findViewById(R.id.btn_mailaddress).performClick();
        ActivityAccountSettingsMail mail = open(ActivityAccountSettingsMail.class, started(main));
        type(mail, R.id.edit_new_id, "jiro@example.com");
        mail.findViewById(R.id.button_send).performClick();
        toast("新しいメールアドレスに確認メールを送信しました。");
        // The change is checked in three places: the server record is renamed in place, the device
        // stores the new address, and the old address no longer finds an account.
        assertEquals("jiro@example.com", account.login);
        assertEquals("jiro@example.com", new UtilProf(app).getMailAddress());
        assertNull(server.account("taro@example.com"));
    }

    /**
     * All three fields are set on every call, so each attempt overwrites the input of the one
     * before it.
     */
    private void change(ActivityAccountSettingsPw pw, String old, String new1, String new2) {
        type(pw, R.id.edit_pw_old, old);
        type(pw, R.id.edit_pw_new1, new1);
        type(pw, R.id.edit_pw_new2, new2);
        pw.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void passwordChangeChecksItsFieldsAndTheOldPassword() throws Exception {
        openProfile();
        main.findViewById(R.id.btn_password).performClick();
        ActivityAccountSettingsPw pw = open(ActivityAccountSettingsPw.class, started(main));
        String old = account.password;
        // The attempts run from empty fields, to two new passwords that differ, to a wrong old
        // password, to a valid change; only the last changes the password on the server and on the
        // device.
        change(pw, old, "", "");
        toast("未入力項目があります。");
        change(pw, old, "secret-1", "secret-2");
        toast("2つの新しいパスワードが一致していません。");
        change(pw, "wrong", "secret-1", "secret-1");
        toast("パスワードが間違っています。");
        change(pw, old, "secret-1", "secret-1");
        toast("パスワードが更新されました。");
        assertEquals("secret-1", account.password);
        assertEquals("secret-1", new UtilProf(app).getPassword());
    }

    @Test
    public void passwordResetIsAskedForAndItsLogoutReachesTheMainScreen() throws Exception {
        openProfile();
        main.findViewById(R.id.btn_password).performClick();
        Intent toPw = started(main);
        ActivityAccountSettingsPw pw = open(ActivityAccountSettingsPw.class, toPw);
        pw.findViewById(R.id.button_forgot_pw).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(pw).getNextStartedActivityForResult();
        // A screen opened with a plain start records a negative request code, so this check fails
        // unless the reset screen was opened for its result.
        assertTrue("the reset screen is opened for its result", forResult.requestCode >= 0);
        Intent toReset = forResult.intent;
        ActivityAccountSettingsResetPw reset = open(ActivityAccountSettingsResetPw.class, toReset);
        type(reset, R.id.edit_mail, account.login);
        reset.findViewById(R.id.button_reset).performClick();
        String logout = app.getString(R.string.msg_reset_pw2);
        // getMessage gives a CharSequence, hence contentEquals against the resource string.
        waitFor(() -> logout.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The server counts one reset request for the account.
        assertEquals(1, account.resets);

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the dialog click posted before the results are handed back.
        shadowOf(Looper.getMainLooper()).idle();
        handBack(reset, pw, toReset);
        // The reset screen's result makes the password screen finish before its own result goes to
        // main.
        assertTrue(pw.isFinishing());
        handBack(pw, main, toPw);
        UtilProf prof = new UtilProf(app);
        // After the logout the key and the mail address are stored as empty strings, not removed.
        assertEquals("", prof.getAkey());
        assertEquals("", prof.getMailAddress());
    }
}
