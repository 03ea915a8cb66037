/*
 * Tests the main screen. It closes without a stored username, guards the feature buttons by
 * network, then by the block flag, then by full_app, and opens the other screens and menu items.
 * On launch it fetches the diamond count from the server. serveRaw fakes launch answers to check
 * short answers and a trailing newline, and resuming refreshes the count and shows a stored
 * snackbar text once.
 */
package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

public class MainActivityTest extends AppTest {

    /**
     * Presses a button and returns the class name of the activity it started; this fails on a null
     * intent if nothing was started.
     */
    private static String opened(MainActivity activity, int button) {
        click(activity, button);
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void closesWithoutAUsername() {
        assertTrue(start(MainActivity.class).isFinishing());
    }

    @Test
    public void featureButtonsCheckNetworkThenBlockThenFullApp() {
        user("someone", false);
        MainActivity activity = start(MainActivity.class);
        // Without full_app the shop button is hidden and the three feature buttons lead to
        // failActivity, while my tasks still opens.
        assertEquals(View.GONE, activity.findViewById(R.id.button_buydiamonds).getVisibility());
        for (int button : new int[]{R.id.button_getlikes, R.id.button_getfollowers, R.id.button_getdiamonds})
            assertEquals(failActivity.class.getName(), opened(activity, button));
        assertEquals(TasksActivity.class.getName(), opened(activity, R.id.button_mytasks));

        failActivity fail = start(failActivity.class);
        assertEquals("Возможность временно недоступна!", text(fail, R.id.text_fail));

        // Once user_block is stored, even my tasks, which ignores full_app, is refused.
        prefs().edit().putBoolean("user_block", true).commit();
        click(activity, R.id.button_mytasks);
        assertEquals("Возможность вам недоступна", snack(activity));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the refusal names the connection, even though the block flag is
        // still set, so the network is checked first and nothing starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.button_getlikes);
        assertEquals("Нет соединения с сервером", snack(activity));
        assertEquals(null, next(activity));
    }

    @Test
    public void fullAppOpensTheFeaturesAndTheShop() {
        user("someone", true);
        MainActivity activity = start(MainActivity.class);
        assertEquals(GetlikesActivity.class.getName(), opened(activity, R.id.button_getlikes));
        assertEquals(GetfollowersActivity.class.getName(), opened(activity, R.id.button_getfollowers));
        assertEquals(GetdiamondsActivity.class.getName(), opened(activity, R.id.button_getdiamonds));
        // With full_app the VPN notice is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_main_needvpn).getVisibility());
        assertEquals(ShopActivity.class.getName(), opened(activity, R.id.button_buydiamonds));

        // Waits for launch to store my_diamonds and lets 4 s of looper time pass; after that,
        // Open_shop "0" makes the shop button refuse with a snackbar instead of opening the shop.
        waitFor(() -> prefs().contains("my_diamonds"));
        later(4000);
        prefs().edit().putString("Open_shop", "0").commit();
        click(activity, R.id.button_buydiamonds);
        assertTrue(snack(activity).startsWith("Временно недоступно!"));
    }

    @Test
    public void myDiamondsShowsTheStoredCount() {
        user("someone", false);
        prefs().edit().putInt("my_diamonds", 42).commit();
        MainActivity activity = start(MainActivity.class);
        assertEquals(MydiamondsActivity.class.getName(), opened(activity, R.id.button_mydiamonds));
        // MydiamondsActivity shows the stored 42 as text.
        assertEquals("42", text(start(MydiamondsActivity.class), R.id.text_mydiamonds_count));
    }

    @Test
    public void menuRatesContactsShowsPrivacyAndExits() {
        user("someone", false);
        MainActivity activity = start(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_rateapp);
        // Rating opens the market page of the app's own package.
        assertEquals("market://details?id=app.torlerel", next(activity).getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        // About shows the version in a snackbar whose action opens the same market page.
        assertEquals("Версия приложения 8.6", snackAction(activity));
        assertEquals("market://details?id=app.torlerel", next(activity).getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_contactus);
        assertEquals(SupportActivity.class.getName(), next(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        assertEquals(PrivacyActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(text(start(PrivacyActivity.class), R.id.text_privacy).contains("модель телефона"));

        // Exit removes app_username and opens the login screen.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(false, prefs().contains("app_username"));
    }

    @Test
    public void launchStoresDiamondsAndGivesTheGiftOnce() {
        // A new user gets 15 diamonds with a gift dialog on launch. After the local count is
        // cleared, a second launch stores the count again but shows no dialog, so the gift comes
        // once.
        user("newbie", true);
        start(MainActivity.class);
        waitFor(() -> prefs().getInt("my_diamonds", 0) == 15);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Подарок 15 алмазов!", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_gift_cap)).getText().toString());
        assertEquals(15, backend.users.get("newbie").diamonds);

        ShadowAlertDialog.reset();
        prefs().edit().remove("my_diamonds").commit();
        start(MainActivity.class);
        waitFor(() -> prefs().contains("my_diamonds"));
        later(500);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aBlockedUserIsSentToLoginAndRefusedAfter() {
        user("blocked_user", true);
        MainActivity activity = start(MainActivity.class);
        waitFor(() -> prefs().contains("user_block"));
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        later(4000);
        click(activity, R.id.button_getlikes);
        assertEquals("Возможность вам недоступна", snack(activity));
    }

    @Test
    public void shortOrFewFieldAnswersClose() throws IOException {
        user("someone", true);
        // A bare 1, two *-separated fields and seven *-separated fields each make the screen
        // finish.
        for (String answer : new String[]{"1", "someone*15", "someone*15*0*0*0*0*0"}) {
            serveRaw(answer);
            MainActivity activity = start(MainActivity.class);
            waitFor(activity::isFinishing);
        }
    }

    @Test
    public void aDiamondsAnswerEndingInANewlineIsStored() throws IOException {
        user("someone", true);
        // A success_ answer with a trailing newline still stores 42.
        serveRaw("success_42\n");
        start(MainActivity.class);
        waitFor(() -> prefs().getInt("my_diamonds", 0) == 42);
    }

    @Test
    public void resumeRefreshesTheCountAndAStoredSnackShowsOnce() {
        user("someone", true);
        ActivityController<MainActivity> controller = open(MainActivity.class, null);
        waitFor(() -> prefs().getInt("my_diamonds", 0) == 15);
        later(4000);
        // The server count changes to 77 and a pending snackbar text is stored. Pause and resume
        // must fetch the count again, show the text, and remove the key so it shows only once.
        backend.users.get("someone").diamonds = 77;
        prefs().edit().putString("show_snack_text", "Задание создано").commit();
        controller.pause().resume();
        waitFor(() -> prefs().getInt("my_diamonds", 0) == 77);
        later(600);
        assertEquals("Задание создано", snack(controller.get()));
        assertEquals(false, prefs().contains("show_snack_text"));
    }
}
