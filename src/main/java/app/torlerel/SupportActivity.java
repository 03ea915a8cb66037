/*
 * Sends a support message and an email address to the server, with device details taken from
 * shared preferences. A button tap checks connectivity, hides the keyboard, then validates the
 * fields in order and reports only the first problem. A valid form locks its inputs and posts
 * through a one-off Volley queue. After a response or an error, a snackbar shows the outcome and
 * the activity finishes 2.5 s later.
 */
package app.torlerel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SupportActivity extends AppCompatActivity {

    /**
     * Read inside getParams at send time, so the values stored under these keys at that moment are
     * the ones sent; a missing key is sent as an empty string.
     */
    private SharedPreferences settings;
    /**
     * The 36 characters used by getRandomString: ten digits and the lowercase Latin letters.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {super.onCreate(savedInstanceState);setContentView(R.layout.activity_support); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* Переменные */
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        final Toolbar toolbar = findViewById(R.id.toolbar_support); setSupportActionBar(toolbar); toolbar.setNavigationIcon(R.drawable.icon_arrow_back); toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // These field references are captured by both the click lambda and getParams.
        final EditText TEXT = findViewById(R.id.edit_support_text); final EditText MAIL = findViewById(R.id.edit_support_email); final Button button = findViewById(R.id.button_support_send);

        /* Кнопка Отправить */
        button.setOnClickListener( view -> {

            // An offline tap shows a snackbar and leaves the form as it is, so the user can try
            // again.
            if (no_internet_connection(getApplicationContext())) { /* Проверка интернет-соединения */
                Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            } else {

                // The keyboard is hidden before any validation message, whichever branch runs
                // next.
                hideKeyboard(SupportActivity.this);

                if (TEXT.getText().toString().trim().isEmpty()) {
                    Snackbar.make(view, "Введите текст обращения!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else if (MAIL.getText().toString().trim().isEmpty()) {
                    Snackbar.make(view, "Укажите ваш email", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else if (!MAIL.getText().toString().trim().contains(".")) {
                    Snackbar.make(view, "Укажите корректный email", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else if (!MAIL.getText().toString().trim().contains("@")) {
                    Snackbar.make(view, "Укажите корректный email", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else {

                    // Disabling the inputs stops a second tap from queuing a duplicate request;
                    // they are never re-enabled because both callbacks finish the activity.
                    MAIL.setEnabled(false); TEXT.setEnabled(false); button.setEnabled(false);

                    // A new queue is created for each send and stopped in whichever callback runs.
                    final RequestQueue queue = Volley.newRequestQueue(this);
                    final StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.app_main_site) + getString(R.string.app_php_support),
                            response -> {

                                // The check is a case-insensitive substring match, so a reply such
                                // as "Result: SUCCESS" counts as sent.
                                if (response.toLowerCase().trim().contains("success")) {

                                    Snackbar.make(view, "Cообщение отправлено!\nМы свяжемся с вами по email", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                                } else {
                                    Snackbar.make(view, "Ошибка отправки!\nПопробуйте позднее", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                }

                                // The delay gives the snackbar time to show before the screen
                                // closes.
                                new android.os.Handler(Looper.getMainLooper()).postDelayed(this::finish, 2500);
                                queue.stop();

                            },
                            error -> {

                                // Network or HTTP failures produce the same message as an
                                // unsuccessful reply.
                                Snackbar.make(view, "Ошибка отправки!\nПопробуйте позднее", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                                new android.os.Handler(Looper.getMainLooper()).postDelayed(this::finish, 2500);
                                queue.stop();

                            }) {

                        // Volley calls this when it builds the POST body, so the field contents
                        // are read at send time.
                        @Override
                        protected Map<String,String> getParams() {

                            final Map<String,String> params = new HashMap<>();
                            params.put("action", "new_message");
                            params.put("id_app", settings.getString("app_userid", ""));
                            params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                            params.put("message", TEXT.getText().toString());
                            params.put("email", MAIL.getText().toString());
                            params.put("ip", settings.getString("app_local_ip", ""));
                            params.put("phonemodel", settings.getString("app_phone_model", ""));
                            params.put("osmodel", settings.getString("app_os_model", ""));
                            params.put("version", getString(R.string.app_version));
                            // Fifteen random characters, generated fresh for each request and not
                            // derived from the other parameters.
                            params.put("signature", getRandomString());

                            return params;
                        }
                    };

                    queue.add(request);

                }

            }
        });

    }


    /*   Функции     */
    private static boolean no_internet_connection(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Returns true both when there is no active network and when the active one is neither
        // connected nor connecting.
        return activeNetwork == null || !activeNetwork.isConnectedOrConnecting();
    }
    /**
     * When nothing has focus, a new View is created so that getWindowToken is not called on null.
     */
    private static void hideKeyboard(Activity activity) {final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE); View currentFocus = activity.getCurrentFocus();if (currentFocus == null) currentFocus = new View(activity);inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);}
    /**
     * Each of the 15 characters is an independent pick of index nextInt(36) from the alphabet.
     */
    private static String getRandomString() {final Random random = new Random(); final StringBuilder builder = new StringBuilder(15); for (int i = 0; i < 15; i++) {builder.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));} return builder.toString();}

}
