/*
 * Robolectric tests of sign-in and session handling. They drive the login form, rerun the
 * application's onCreate, reset the test server and use menu actions. They then check the started
 * activity, toasts and the user SharedPreferences file that holds the stored login. user and
 * string are shortcuts to that file and to string resources, and fillLogin starts a login screen
 * with a phone and password typed in. Some tests log in through the shared base and then edit
 * stored values by hand to give an old token or a restarted app.
 */
package com.quavetra.xf_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.quavetra.xf_app.ui.login.LoginActivity;
import com.quavetra.xf_app.ui.login.LoginBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start, log in, expired session, log out and change my name. */
public class LoginTest extends AppTest {

    private static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private LoginActivity fillLogin(String phone, String password) {
        LoginActivity activity = start(LoginActivity.class, null);
        ((EditText) activity.findViewById(R.id.username)).setText(phone);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    @Test
    public void startWithoutLoginOpensLoginScreen() {
        // With no stored login, the main screen hands over to the login screen as soon as it
        // starts.
        start(MainActivity.class, null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginReachesMainScreenAndStoresIt() {
        LoginActivity activity = fillLogin(ADMIN, "123456");
        activity.findViewById(R.id.login).performClick();
        // The login screen finishes itself after a successful sign-in, so waiting on that marks
        // the end of the request.
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(MyApplication.isLogined());
        assertEquals("王站长", user().getString("name", ""));
        // A token is saved for later starts, and the admin flag comes from the server's reply.
        assertFalse(user().getString("token", "").isEmpty());
        assertTrue(MyApplication.getLoginBean().isAdmin());
    }

    @Test
    public void wrongPasswordIsToldApart() {
        LoginActivity activity = fillLogin(ADMIN, "1234567");
        activity.findViewById(R.id.login).performClick();
        // A wrong password gets its own toast, and no session starts.
        waitFor(() -> string(R.string.login_wrong_pass).equals(toast()));
        assertFalse(MyApplication.isLogined());
    }

    @Test
    public void formRejectsEmptyPhoneAndShortPassword() {
        LoginActivity activity = fillLogin("", "123456");
        Button button = activity.findViewById(R.id.login);
        // Validation runs as the text changes: an empty phone sets the field's error and disables
        // the button.
        assertEquals(string(R.string.invalid_username), String.valueOf(((EditText) activity.findViewById(R.id.username)).getError()));
        assertFalse(button.isEnabled());
        ((EditText) activity.findViewById(R.id.username)).setText(ADMIN);
        assertTrue(button.isEnabled());
        ((EditText) activity.findViewById(R.id.password)).setText("12345");
        assertEquals(string(R.string.invalid_password), String.valueOf(((EditText) activity.findViewById(R.id.password)).getError()));
        assertFalse(button.isEnabled());
    }

    @Test
    public void storedLoginCountsForAMonth() throws Exception {
        login(ADMIN);
        // Clearing the flag and rerunning onCreate makes the app depend on the stored login alone,
        // as after a restart.
        MyApplication.setLogined(false);
        // A token time this far back makes the stored login too old, so the restart leaves the
        // user logged out.
        user().edit().putString("token_time", "2000-01-01").commit();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertFalse(MyApplication.isLogined());

        // A new login writes a current token time, which the restart accepts, restoring the phone
        // as well.
        login(ADMIN);
        MyApplication.setLogined(false);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(MyApplication.isLogined());
        assertEquals(ADMIN, MyApplication.getLoginBean().getPhone());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        login(ADMIN);
        // After the reset the server no longer accepts the stored token, so the main screen's
        // first request brings the expired-token toast.
        server.reset();
        start(MainActivity.class, null);
        waitFor(() -> string(R.string.login_token_expired).equals(toast()));
        assertFalse(MyApplication.isLogined());
        // The stored token is emptied and the login screen opened.
        assertEquals("", user().getString("token", ""));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logoutEndsSessionAndStoredLogin() throws Exception {
        LoginBean bean = login(ADMIN);
        MainActivity main = main();
        // A department code is set by hand so the check after the next login shows that logout
        // does not carry it over.
        MyApplication.mCurrDptCode = "00010001";
        // Waits until events are loaded, so the emptiness check below shows logout cleared them.
        waitFor(() -> !MyApplication.getEvents().isEmpty());
        shadowOf(main).clickMenuItem(R.id.menu_action_logout);
        waitFor(() -> !MyApplication.isLogined());
        assertEquals("", user().getString("phone", ""));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The server, asked directly with the old login, answers with a 200 code.
        assertTrue(post("logout/", "", bean).contains("\"200\""));
        assertTrue(MyApplication.getEvents().isEmpty());

        login(NOT_ADMIN);
        // The next user sees their own department, 西村, and not the one set before logout.
        assertEquals("当前部门：西村", ((Button) main().findViewById(R.id.btn_dpt_selector)).getText().toString());
    }

    @Test
    public void changeMyNameReachesServerAndStoredLogin() throws Exception {
        LoginBean bean = login(NOT_ADMIN);
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_action_change_my_name);
        AlertDialog dialog = dialog();
        assertNotNull(dialog);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("李队长");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new name is stored locally once the change goes through, and shown as the action bar
        // subtitle.
        waitFor(() -> "李队长".equals(user().getString("name", "")));
        assertEquals("李队长", main.getSupportActionBar().getSubtitle());
        // A fresh login through the server returns the new name, so it was saved there too.
        assertTrue(post("login/", "{\"phone\":\"" + NOT_ADMIN + "\",\"password\":\"123456\"}", bean).contains("李队长"));
    }
}
