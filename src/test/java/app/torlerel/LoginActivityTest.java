/*
 * Tests the login screen: the name validation messages, storing a trimmed valid name and moving on
 * to MainActivity, and refusal when there is no active network. It also covers the help link and
 * the notices shown when full_app is stored.
 */
package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

    /**
     * Types the name, presses continue and returns the snackbar text.
     */
    private static String login(LoginActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.edit_login_username)).setText(name);
        click(activity, R.id.button_login_continue);
        return snack(activity);
    }

    @Test
    public void refusesBadNamesAndStoresAGoodOne() {
        LoginActivity activity = start(LoginActivity.class);
        assertEquals("Укажите имя пользователя", login(activity, "   "));
        // Each bad name gets a fresh screen. " ab " trims to 2 characters, and the last name has
        // 31 characters; both are refused.
        assertEquals("Укажите верное имя пользователя", login(start(LoginActivity.class), " ab "));
        assertEquals("Укажите верное имя пользователя", login(start(LoginActivity.class), "a234567890123456789012345678901"));
        assertEquals(null, next(activity));

        // Surrounding spaces are trimmed before the name is stored under app_username.
        login(activity, "  good_name ");
        assertEquals("good_name", prefs().getString("app_username", ""));
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void offlineIsRefused() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login is refused and nothing is stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = start(LoginActivity.class);
        assertEquals("Нет соединения с сервером", login(activity, "good_name"));
        assertEquals("", prefs().getString("app_username", ""));
    }

    @Test
    public void helpOpensTypeOneAndFullAppShowsTheNotices() {
        LoginActivity activity = start(LoginActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.text_login_needvpn).getVisibility());
        click(activity, R.id.text_login_help);
        Intent help = next(activity);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(1, help.getIntExtra("type", 0));

        // Stores an empty username with full_app; a new screen then shows all three notices, which
        // were hidden before.
        user("", true);
        activity = start(LoginActivity.class);
        for (int id : new int[]{R.id.text_login_needvpn, R.id.text_login_needinst, R.id.text_login_needcorrect})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
}
