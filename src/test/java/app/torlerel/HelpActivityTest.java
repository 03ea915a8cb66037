/*
 * Checks that HelpActivity picks its toolbar subtitle, third step text and picture by the int
 * extra type, from 1 to 3, under a caption common to all. It also checks that the screen closes
 * when started without extras.
 */
package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelpActivityTest extends AppTest {

    @Test
    public void eachTypeSetsItsSubtitleTextsAndPicture() {
        String[] subtitles = {"Где взять имя пользователя?", "Где взять ссылку на аккаунт?", "Где взять ссылку на пост?"};
        String[] steps = {"Скопируйте имя пользователя", "Выберите: Скопировать URL профиля", "Выберите: Копировать ссылку"};
        int[] pictures = {R.drawable.how_username, R.drawable.how_followers, R.drawable.how_publication};
        // The arrays are indexed by type - 1: type 1 is the username help, 2 the account link and
        // 3 the post link.
        for (int type = 1; type <= 3; type++) {
            HelpActivity activity = open(HelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("type", type)).get();
            assertEquals(subtitles[type - 1], ((Toolbar) activity.findViewById(R.id.toolbar_help)).getSubtitle());
            assertEquals("Запустите приложение Инстаграм", text(activity, R.id.text_help_caption));
            assertEquals(steps[type - 1], text(activity, R.id.text_help_desc3));
            // The picture is compared by the resource id the drawable was created from.
            assertEquals(pictures[type - 1], shadowOf(((ImageView) activity.findViewById(R.id.img_help_how)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void closesWithoutExtras() {
        // Without a type extra the activity is already finishing once setup returns.
        assertTrue(start(HelpActivity.class).isFinishing());
    }
}
