/*
 * Tests the like-task wizard in the same way: a post-link step with its checks, a confirmation
 * step, and a count step where too few diamonds lead to the shop. The second test creates a task
 * twice for the same post. It checks that only the first succeeds on the server, while the second
 * stores the refusal text for the next screen.
 */
package app.torlerel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;

public class GetlikesActivityTest extends AppTest {

    /**
     * Enters a link, presses next, and returns the snackbar text, or "" when none appears.
     */
    static String step0(GetlikesActivity activity, String link) {
        ((EditText) activity.findViewById(R.id.edit_likes_publication)).setText(link);
        click(activity, R.id.button_likes_next);
        return snack(activity);
    }

    static void count(GetlikesActivity activity, int count) {
        ((SeekBar) activity.findViewById(R.id.seekbar_likes)).setProgress(count);
        click(activity, R.id.button_likes_next);
    }

    @Test
    public void stepsChecksAndTooFewDiamondsLeadToTheShop() {
        user("someone", true);
        prefs().edit().putInt("my_diamonds", 100).commit();
        GetlikesActivity activity = start(GetlikesActivity.class);
        // A blank link, a non-Instagram host and a link without https are each refused.
        assertEquals("Укажите ссылку на пост", step0(activity, " "));
        assertEquals("Укажите корректную ссылку", step0(activity, "https://example.com/p/1"));
        assertEquals("Укажите корректную ссылку", step0(activity, "instagram.com/p/1"));

        step0(activity, "https://instagram.com/p/abc");
        // A valid link moves on to the confirmation step, which repeats the link.
        assertEquals("Проверьте, все ли верно?", text(activity, R.id.text_likes_caption));
        assertEquals("https://instagram.com/p/abc", text(activity, R.id.text_ready_likes_link));
        click(activity, R.id.text_likes_back);
        assertEquals("Укажите ссылку на пост", text(activity, R.id.text_likes_caption));
        click(activity, R.id.button_likes_next);
        click(activity, R.id.button_likes_next);
        assertEquals("Сколько лайков желаете?", text(activity, R.id.text_likes_caption));

        count(activity, 4);
        assertEquals("Минимальное количество: 5", snack(activity));
        count(activity, 501);
        assertEquals("Максимальное количество: 500", snack(activity));
        count(activity, 6);
        // Six likes cost 108, that is 18 each, against the stored 100.
        assertEquals("Недостаточно алмазов!\nНеобходимо 108 у вас 100", snackAction(activity));
        assertEquals(ShopActivity.class.getName(), next(activity).getComponent().getClassName());

        click(activity, R.id.text_likes_help);
        Intent help = next(activity);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Type 3 is the post-link help.
        assertEquals(3, help.getIntExtra("type", 0));
    }

    @Test
    public void yesCreatesTheTaskOnTheServerOrStoresWhyNot() {
        user("someone", true);
        ask("action", "get_user", "id_inst", "someone");
        backend.users.get("someone").diamonds = 200;
        prefs().edit().putInt("my_diamonds", 200).commit();
        // Each pass uses the same post: the first creation succeeds and the second is refused.
        // Each result is left under show_snack_text.
        for (String result : new String[]{"Задание успешно создано!\nПосмотреть процесс можно в заданиях", "Невозможно создать задание!"}) {
            GetlikesActivity activity = start(GetlikesActivity.class);
            step0(activity, "https://instagram.com/p/mine");
            // Pressing next on the confirmation step leads to the count step.
            click(activity, R.id.button_likes_next);
            count(activity, 10);
            assertEquals("Все готово к началу\nСоздать новое задание?", snackAction(activity));
            waitFor(activity::isFinishing);
            assertEquals(result, prefs().getString("show_snack_text", ""));
        }
        // Only the first task is charged: 10 likes at 18 each take 180 of the 200, leaving 20, and
        // the one stored task has finish 10.
        assertEquals(20, backend.users.get("someone").diamonds);
        assertEquals(1, backend.tasks.size());
        assertEquals("https://instagram.com/p/mine", backend.tasks.get(0).publication);
        assertEquals(10, backend.tasks.get(0).finish);
    }
}
