/*
 * Collects a username, checks it, saves it to the private app settings and opens MainActivity. The
 * back button is swallowed, so the only way forward is a valid username. A "full_app" key in the
 * settings reveals three extra instruction texts. On continue, the network check runs first, then
 * the empty and length checks; any failure shows a snackbar and stops before anything is saved.
 */
package app.torlerel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created once in onCreate from the settings file; the continue handler later writes the
     * username through it.
     */
    private SharedPreferences.Editor editor; //Настройки

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Запретить переворачивать экран. Экран будет всегда портретный
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Отключить кнопку назад
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // The callback is registered as enabled and does nothing, so every back press is
            // consumed and the screen stays open.
            @Override
            public void handleOnBackPressed() { }
        });

        //Загрузка настроек
        SharedPreferences app_set = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        editor = app_set.edit();

        EditText edit_username   = findViewById(R.id.edit_login_username);
        Button   button_continue = findViewById(R.id.button_login_continue);
        TextView text_help       = findViewById(R.id.text_login_help);
        //Показать инструкции
        TextView text_need_vpn          = findViewById(R.id.text_login_needvpn);
        TextView text_login_need_inst   = findViewById(R.id.text_login_needinst);
        TextView text_login_needcorrect = findViewById(R.id.text_login_needcorrect);

        // Only the key's presence matters; its stored value is never read here.
        if (app_set.contains("full_app")) {
            text_need_vpn.setVisibility(View.VISIBLE);
            text_login_need_inst.setVisibility(View.VISIBLE);
            text_login_needcorrect.setVisibility(View.VISIBLE);
        }

        //Показать подсказку
        text_help.setOnClickListener(v -> {

            if (!LoginActivity.this.isFinishing()) {
                //Запуск HelpActivity
                Intent intent = new Intent(this, HelpActivity.class);
                // Type 1 makes HelpActivity show the guide for finding the username.
                intent.putExtra("type", 1);

                if (!LoginActivity.this.isFinishing())
                    LoginActivity.this.startActivity(intent);
            }
        });

        button_continue.setOnClickListener(v -> {
            //Проверка на связь с сервером
            if (no_internet_connection(getApplicationContext())) {
                Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                return;
            }

            // Trimmed before the checks, so surrounding spaces neither count toward the length nor
            // get saved.
            String username = edit_username.getText().toString().trim();
            //Если поле пустое
            if (username.trim().equalsIgnoreCase("")) {
                Snackbar.make(findViewById(android.R.id.content), "Укажите имя пользователя", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return;
            }
            //Имя короткое
            if (username.length() <= 2) {
                Snackbar.make(findViewById(android.R.id.content), "Укажите верное имя пользователя", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return;
            }
            // With the check above, accepted names are 3 to 30 characters after trimming: "ab"
            // (length 2) fails, "abc" passes, and a 31-character name fails here.
            if (username.length() > 30) {
                Snackbar.make(findViewById(android.R.id.content), "Укажите верное имя пользователя", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return;
            }
            //Записать имя пользователя в настройки
            editor.putString(getString(R.string.app_username), username).apply();

            //Запуск главного окна
            if (!LoginActivity.this.isFinishing()) LoginActivity.this.startActivity(new Intent(this, MainActivity.class));
        });

    }

    //Проверка на связь с сервером
    private static boolean no_internet_connection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means none is available, so it is reported as no connection. A
        // network that is still connecting counts as connected.
        if (activeNetwork != null)
            return !activeNetwork.isConnectedOrConnecting();
        else return true;
    }
}
