/*
 * Tests the follower-task wizard. Step one takes an account link, step two shows it back for
 * confirmation, and step three takes a count from a seek bar. The first test walks the validation
 * messages and the way to the shop when diamonds run short. The second confirms a task and checks
 * the server and the stored snackbar text.
 */
package app.torlerel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;

public class GetfollowersActivityTest extends AppTest {

    /**
     * Sets the seek bar, then presses next to submit the count step.
     */
    static void count(GetfollowersActivity activity, int count) {
        ((SeekBar) activity.findViewById(R.id.seekbar_followers)).setProgress(count);
        click(activity, R.id.button_followers_next);
    }

    @Test
    public void stepsChecksAndTooFewDiamondsLeadToTheShop() {
        user("someone", true);
        prefs().edit().putInt("my_diamonds", 200).commit();
        GetfollowersActivity activity = start(GetfollowersActivity.class);
        EditText link = activity.findViewById(R.id.edit_followers_username);
        // The link field starts filled in from the stored username.
        assertEquals("https://instagram.com/someone", link.getText().toString());

        link.setText("");
        click(activity, R.id.button_followers_next);
        assertEquals("Вы не указали аккаунт", snack(activity));
        // The same link with http instead of https is refused.
        link.setText("http://instagram.com/someone");
        click(activity, R.id.button_followers_next);
        assertEquals("Укажите корректную ссылку", snack(activity));

        link.setText("https://instagram.com/someone");
        click(activity, R.id.button_followers_next);
        assertEquals("https://instagram.com/someone", text(activity, R.id.text_ready_followers_link));
        click(activity, R.id.text_followers_back);
        assertEquals("Укажите ссылку на аккаунт", text(activity, R.id.text_followers_caption));
        // Two presses move from the link step, through confirmation, to the count step.
        click(activity, R.id.button_followers_next);
        click(activity, R.id.button_followers_next);
        assertEquals("Сколько подписчиков желаете?", text(activity, R.id.text_followers_caption));

        // Counts below 5 or above 500 are refused with a snackbar.
        count(activity, 4);
        assertEquals("Минимальное количество: 5", snack(activity));
        count(activity, 501);
        assertEquals("Максимальное количество: 500", snack(activity));
        count(activity, 6);
        // Six followers cost 216, that is 36 each, which is more than the stored 200; the
        // snackbar's action opens the shop.
        assertEquals("Недостаточно алмазов!\nНеобходимо 216 у вас 200", snackAction(activity));
        assertEquals(ShopActivity.class.getName(), next(activity).getComponent().getClassName());

        click(activity, R.id.text_followers_help);
        Intent help = next(activity);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help for this screen is type 2, the account-link help.
        assertEquals(2, help.getIntExtra("type", 0));
    }

    @Test
    public void yesCreatesTheTaskOnTheServer() {
        user("someone", true);
        ask("action", "get_user", "id_inst", "someone");
        // The server and the local count both hold 200. A five-follower task at 36 each takes 180
        // and leaves 20.
        backend.users.get("someone").diamonds = 200;
        prefs().edit().putInt("my_diamonds", 200).commit();
        GetfollowersActivity activity = start(GetfollowersActivity.class);
        click(activity, R.id.button_followers_next);
        click(activity, R.id.button_followers_next);
        count(activity, 5);
        snackAction(activity);
        waitFor(activity::isFinishing);
        assertEquals("Задание успешно создано!\nПосмотреть процесс можно в заданиях", prefs().getString("show_snack_text", ""));
        assertEquals(20, backend.users.get("someone").diamonds);
        // Type 1 is the follow task.
        assertEquals(1, backend.tasks.get(0).type);
    }
}
