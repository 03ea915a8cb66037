package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class GetdiamondsActivityTest extends AppTest {

    /**
     * owner gets 1000 diamonds so both five-unit tasks can be paid for. Type 0 is the like task
     * and type 1 the follow task, as the task-type texts asserted below show. worker is registered
     * on the server and stored locally with full_app.
     */
    private void tasksOfAnotherUser(String like, String follow) {
        ask("action", "get_user", "id_inst", "owner");
        backend.users.get("owner").diamonds = 1000;
        ask("action", "create_new_task", "id_inst", "owner", "publication", like, "count", "5", "type", "0");
        ask("action", "create_new_task", "id_inst", "owner", "publication", follow, "count", "5", "type", "1");
        ask("action", "get_user", "id_inst", "worker");
        user("worker", true);
    }

    private static void shown(GetdiamondsActivity activity, String link) {
        waitFor(() -> activity.findViewById(R.id.linear_getdiamonds_center).getVisibility() == View.VISIBLE);
        assertEquals(link, text(activity, R.id.text_getdiamonds_task_link));
    }

    @Test
    public void incorrectSkipsATaskAndADoneOneIsCredited() {
        tasksOfAnotherUser("https://instagram.com/p/one", "https://www.instagram.com/two");
        ActivityController<GetdiamondsActivity> controller = open(GetdiamondsActivity.class, null);
        GetdiamondsActivity activity = controller.get();
        later(1000);
        shown(activity, ".../p/one");
        assertEquals("поставьте Лайк на пост", text(activity, R.id.text_getdiamonds_task_type));

        click(activity, R.id.txt_getdiamonds_incorrect);
        waitFor(() -> backend.incorrect.size() == 1);
        // The report carries num 1, and the skipped link is remembered in app_skipped.
        assertEquals("1", backend.incorrect.get(0).get("num"));
        assertTrue(prefs().getString("app_skipped", "").contains("https://instagram.com/p/one"));
        later(3000);
        shown(activity, ".../two");
        assertEquals("нажмите кнопку Подписаться", text(activity, R.id.text_getdiamonds_task_type));

        // Tapping the link starts the Instagram app; the pause, 4 s away and resume stand for the
        // user doing the task there.
        click(activity, R.id.text_getdiamonds_task_link);
        assertEquals("com.instagram.android", next(activity).getPackage());
        controller.pause();
        later(4000);
        controller.resume();
        click(activity, R.id.button_getdiamonds_next);
        // The counter reads 2 and worker goes from 15 to 17, so this follow task pays 2; task 1
        // now has one ready count.
        waitFor(() -> text(activity, R.id.txt_mycount_getdiamonds).equals("Заработано алмазов: 2"));
        assertEquals(15 + 2, backend.users.get("worker").diamonds);
        assertEquals(1, backend.tasks.get(1).ready);

        later(3000);
        waitFor(() -> activity.findViewById(R.id.txt_getdiamonds_nothing).getVisibility() == View.VISIBLE);

        // from the first task again: the reported one is skipped, and then there is none
        GetdiamondsActivity again = start(GetdiamondsActivity.class);
        later(1000);
        waitFor(() -> again.findViewById(R.id.txt_getdiamonds_nothing).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nextOnAReopenedScreenReportsNoUnopenedTask() {
        tasksOfAnotherUser("https://instagram.com/p/r1", "https://instagram.com/p/r2");
        ActivityController<GetdiamondsActivity> controller = open(GetdiamondsActivity.class, null);
        later(1000);
        shown(controller.get(), ".../p/r1");
        // The first screen shows r1 and is destroyed without any task being opened.
        controller.pause().stop().destroy();
        later(4000);
        GetdiamondsActivity again = start(GetdiamondsActivity.class);
        later(1000);
        shown(again, ".../p/r2");
        click(again, R.id.button_getdiamonds_next);
        later(3000);
        waitFor(() -> again.findViewById(R.id.txt_getdiamonds_nothing).getVisibility() == View.VISIBLE);
        // Pressing next without opening the shown task credits nothing, so r2's ready count stays
        // 0.
        assertEquals(0, backend.tasks.get(1).ready);
    }

    @Test
    public void theBonusTimerCreditsOne() {
        user("worker", true);
        ask("action", "get_user", "id_inst", "worker");
        // With Bonus_mod 2 stored, 2.1 s of looper time gives one bonus: worker goes from 15 to 16
        // and the counter reads 1.
        prefs().edit().putInt("Bonus_mod", 2).commit();
        GetdiamondsActivity activity = start(GetdiamondsActivity.class);
        later(2100);
        waitFor(() -> backend.users.get("worker").diamonds == 16);
        waitFor(() -> text(activity, R.id.txt_mycount_getdiamonds).equals("Заработано алмазов: 1"));
    }
}
