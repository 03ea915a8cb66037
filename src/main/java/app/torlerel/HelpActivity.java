/*
 * Shows one of three step-by-step help screens, chosen by the integer "type" extra of the
 * launching intent. The chosen screen sets the toolbar title and subtitle, the four text lines and
 * an illustration. The screen is locked to portrait, and the toolbar arrow leads back. If the
 * intent carries no extras, the activity finishes at once without showing a guide.
 */
package app.torlerel;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar myToolbar = findViewById(R.id.toolbar_help);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        // The arrow goes through the back dispatcher rather than calling finish, so any registered
        // back callbacks run just as they would for the system back button.
        myToolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        ImageView img = findViewById(R.id.img_help_how);
        TextView text_help_caption = findViewById(R.id.text_help_caption);
        TextView text_help_desc = findViewById(R.id.text_help_desc);
        TextView text_help_desc2 = findViewById(R.id.text_help_desc2);
        TextView text_help_desc3 = findViewById(R.id.text_help_desc3);

        //Intent
        Bundle load = getIntent().getExtras();
        // If extras exist but the "type" key is absent, getInt returns 0; that matches no branch,
        // and the layout keeps its default contents.
        if (load!=null) {
            // Values 1, 2 and 3 select the username, profile-link and post-link guides. The checks
            // are separate ifs, but the values exclude each other, so at most one branch runs.
            // LoginActivity sends 1.
            int type = load.getInt("type");

            //Найти имя пользователя
            if (type == 1) {
                myToolbar.setTitle("Подсказка");
                myToolbar.setSubtitle("Где взять имя пользователя?");

                text_help_caption.setText("Запустите приложение Инстаграм");
                text_help_desc.setText("Перейдите в свой профиль");
                text_help_desc2.setText("Нажмите редактировать профиль");
                text_help_desc3.setText("Скопируйте имя пользователя");

                img.setImageResource(R.drawable.how_username);
            }

            //Найти ссылку на аккаунт
            if (type == 2) {
                myToolbar.setTitle("Подсказка");
                myToolbar.setSubtitle("Где взять ссылку на аккаунт?");

                text_help_caption.setText("Запустите приложение Инстаграм");
                text_help_desc.setText("Перейдите в интересующий аккаунт");
                text_help_desc2.setText("Нажмите вверху слева на три точки");
                text_help_desc3.setText("Выберите: Скопировать URL профиля");

                img.setImageResource(R.drawable.how_followers);
            }

            //Найти ссылку на публикацию
            if (type == 3) {
                myToolbar.setTitle("Подсказка");
                myToolbar.setSubtitle("Где взять ссылку на пост?");

                text_help_caption.setText("Запустите приложение Инстаграм");
                text_help_desc.setText("Перейдите в интересующий пост");
                text_help_desc2.setText("Под постом нажмите на стрелку");
                text_help_desc3.setText("Выберите: Копировать ссылку");

                img.setImageResource(R.drawable.how_publication);
            }

        } else finish();
    }
}
