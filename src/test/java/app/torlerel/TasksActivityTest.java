package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

public class TasksActivityTest extends AppTest {

    @Test
    public void listsTheTasksAndDeletesOne() {
        user("owner", true);
        ask("action", "get_user", "id_inst", "owner");
        backend.users.get("owner").diamonds = 1000;
        ask("action", "create_new_task", "id_inst", "owner", "publication", "https://instagram.com/p/a", "count", "5", "type", "0", "date", "01.12.26", "time", "10:00");
        ask("action", "create_new_task", "id_inst", "owner", "publication", "https://instagram.com/b", "count", "5", "type", "1", "date", "02.12.26", "time", "11:00");
        backend.tasks.get(1).ready = 5;

        TasksActivity activity = start(TasksActivity.class);
        ListView list = activity.findViewById(R.id.listView_task);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Всего заданий: 2", ((Toolbar) activity.findViewById(R.id.toolbar_task)).getSubtitle());
        shadowOf(list).populateItems();
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Получено лайков", ((TextView) first.findViewById(R.id.txt_type_task)).getText().toString());
        assertEquals("01.12.26 (10:00)", ((TextView) first.findViewById(R.id.txt_datetime_task)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.img_ready_task).getVisibility());
        assertEquals("5", ((TextView) second.findViewById(R.id.txt_ready_task)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.img_ready_task).getVisibility());

        first.findViewById(R.id.img_delete_task).performClick();
        later(300);
        snackAction(activity);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, backend.tasks.size());
        assertEquals("https://instagram.com/b", backend.tasks.get(0).publication);
    }

    @Test
    public void noTasksShowsTheNothingView() {
        user("owner", true);
        ask("action", "get_user", "id_inst", "owner");
        TasksActivity activity = start(TasksActivity.class);
        waitFor(() -> activity.findViewById(R.id.txt_task_nothing).getVisibility() == View.VISIBLE);
    }
}
