/*
 * Walks the user through a three-step wizard that creates a follower task for an Instagram
 * profile. Step 0 takes and checks a profile link, step 1 shows it back for confirmation and can
 * open it in the Instagram app, and step 2 picks a count on a seek bar and checks it against a
 * diamond balance. The next and back handlers change STEP and call show_step, which switches which
 * views are visible. The chosen link and count are kept in the static fields LINK and FOLLS_COUNT,
 * which the POST built by new_task_followers reads when it is sent. Stored preferences supply the
 * balance, the per-follower price and a "full_app" flag that decides whether links open, the shop
 * opens and the request is actually sent.
 */
package app.torlerel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GetfollowersActivity extends AppCompatActivity {
    private EditText account_link;
    private TextView ready_link, back, caption, desc, help, unfolls, seek_bar_count;
    private SeekBar seek_bar;
    private Button plus_one, next;
    private ImageView clear, click;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Current wizard step, from 0 to 2; next moves it forward, back moves it down and clamps it at
     * 0.
     */
    int STEP = 0;
    /**
     * Static, so it outlives this activity instance; it is set only when next is pressed on step 2
     * and is read later by getParams when the request body is built.
     */
    static int FOLLS_COUNT;
    /**
     * Read once in onCreate from the "my_diamonds" preference and used only for the balance check
     * on step 2.
     */
    private static int my_diamonds;
    /**
     * Holds the trimmed link accepted on step 0; step 1 displays it and the request sends it as
     * "publication".
     */
    private static String LINK = "";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Preferences file named by a resource; the editor is kept so the request callback can
        // store a result text for "show_snack_text".
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        editor = settings.edit();
        setContentView(R.layout.activity_getfollowers);
        Toolbar toolbar = findViewById(R.id.toolbar_followers);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        my_diamonds = settings.getInt("my_diamonds", 0);
        caption = findViewById(R.id.text_followers_caption);
        desc = findViewById(R.id.text_followers_desc);
        account_link = findViewById(R.id.edit_followers_username);
        // The example hint appears only when the "full_app" flag exists in preferences.
        if (settings.contains("full_app")) account_link.setHint("https://instagram.com/example_account");
        ready_link = findViewById(R.id.text_ready_followers_link);
        seek_bar = findViewById(R.id.seekbar_followers);
        seek_bar_count = findViewById(R.id.seekbar_followers_count);
        plus_one = findViewById(R.id.button_followers_plusone);
        clear = findViewById(R.id.img_followers_clear);
        next = findViewById(R.id.button_followers_next);
        help = findViewById(R.id.text_followers_help);
        click = findViewById(R.id.img_ready_followers_link);
        unfolls = findViewById(R.id.text_followers_unfolls);

        // The initial progress of 5 matches the minimum accepted on step 2. The label is set by
        // hand because the change listener is attached only on the next lines, so it misses this
        // first change.
        seek_bar.setProgress(5);
        seek_bar_count.setText("+5");

        seek_bar.setOnSeekBarChangeListener(seek_bar_lListener);

        clear.setOnClickListener(v -> account_link.setText(""));
        plus_one.setOnClickListener(v -> {
            // The SeekBar clamps progress to its max, so at the max this press leaves the value
            // unchanged.
            seek_bar.setProgress(seek_bar.getProgress() + 1);
            seek_bar_count.setText("+" + seek_bar.getProgress());
        });

        unfolls.setOnClickListener(v -> {
            if (!isFinishing()) {
                ShowUnfollsDialog(GetfollowersActivity.this);
            }
        });

        ready_link.setOnClickListener(v -> {
            if (!ready_link.getText().toString().toLowerCase().trim().equalsIgnoreCase("") &&
                    ready_link.getText().toString().toLowerCase().trim().contains("instagram.com/") &&
                    ready_link.getText().toString().toLowerCase().trim().contains("https://")) {
                if (settings.contains("full_app")) {
                    if (!isFinishing()) {
                        open_task_in_insta(v, ready_link.getText().toString().trim());
                    }
                }
            }
        });
        // Same check and action as the link text above, so tapping the icon behaves like tapping
        // the link.
        click.setOnClickListener(v -> {
            if (!ready_link.getText().toString().toLowerCase().trim().equalsIgnoreCase("") &&
                    ready_link.getText().toString().toLowerCase().trim().contains("instagram.com/") &&
                    ready_link.getText().toString().toLowerCase().trim().contains("https://")) {
                if (settings.contains("full_app")) {
                    if (!isFinishing()) {
                        open_task_in_insta(v, ready_link.getText().toString().trim());
                    }
                }
            }
        });

        back = findViewById(R.id.text_followers_back);
        back.setOnClickListener(v -> {
            // Back is visible only on step 1, so in practice it returns to step 0; the clamp keeps
            // STEP from going negative.
            STEP--;
            if(STEP <= 0) STEP = 0;
            show_step(STEP);
        });

        help.setOnClickListener(v -> {
            Intent intent = new Intent(GetfollowersActivity.this, HelpActivity.class);
            intent.putExtra("type", 2);
            if (!isFinishing()) {
                startActivity(intent);
            }
        });

        next.setOnClickListener(v -> {
            if (STEP == 0) {
                String str = account_link.getText().toString().trim();
                if (str.trim().equalsIgnoreCase("")) {
                    Snackbar.make(findViewById(android.R.id.content), "Вы не указали аккаунт", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                else if (!str.trim().toLowerCase().contains("instagram.com/")) {
                    Snackbar.make(findViewById(android.R.id.content), "Укажите корректную ссылку", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                else if (!str.trim().toLowerCase().contains("https://")) {
                    Snackbar.make(findViewById(android.R.id.content), "Укажите корректную ссылку", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
                else {
                    STEP = 1;
                    LINK = str;
                    show_step(STEP);
                }
            }
            else if (STEP == 1) {
                // Step 1 is a confirmation screen, so next simply advances to the count step.
                STEP = 2;
                show_step(STEP);
            }
            else if (STEP == 2) {
                // Checks run in order: connectivity, the 5 to 500 range, the balance, and only
                // then the confirmation snackbar, so the first failing check is the only message
                // shown.
                FOLLS_COUNT = seek_bar.getProgress();
                if (no_internet_connection(getApplicationContext())) {
                    Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером" , Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
                else if (FOLLS_COUNT < 5) {
                    Snackbar.make(v, "Минимальное количество: 5", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
                else if (FOLLS_COUNT > 500) {
                    Snackbar.make(v, "Максимальное количество: 500", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
                // each follower costs "Div_modifier_followers" diamonds
                else if (my_diamonds / settings.getInt("Div_modifier_followers", 36) < FOLLS_COUNT) {
                    Snackbar.make(v, "Недостаточно алмазов!\nНеобходимо " +
                            FOLLS_COUNT * settings.getInt("Div_modifier_followers", 36) + " у вас " + my_diamonds, Snackbar.LENGTH_LONG)
                            .setAction("Купить", new buy_snack_followers())
                            .show();
                }
                else {
                    // Nothing is sent here; the "Да" action runs new_task_followers, which builds
                    // and sends the request.
                    Snackbar.make(v, "Все готово к началу\nСоздать новое задание?", Snackbar.LENGTH_LONG)
                            .setAction("Да", new new_task_followers())
                            .show();
                }
            }
        });

        // FOLLS_COUNT is static and may hold a value from an earlier instance, so it is reset
        // together with STEP before the first screen is drawn.
        STEP = 0;
        FOLLS_COUNT = 0;
        show_step(STEP);
        // With "full_app" set, the field is prefilled from a resource URL prefix followed by the
        // stored username.
        if (settings.contains("full_app")) account_link.setText(getString(R.string.app_inst_url) + settings.getString(getString(R.string.app_username), ""));
        else account_link.setText("");
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back; only its OK button
     * closes it.
     */
    private static void ShowUnfollsDialog(final Context context) {
        final AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
        alertadd.setTitle("Много отписок?");
        alertadd.setMessage("Наши задания выполняют реальные люди, и вы в том числе. Поэтому отписки, спустя некоторое время, обязательно будут. К сожалению, на это мы никак не можем повлиять. У нас принцип взаимовыручки, и все зависит от вашей добросовестности.\n\nУчтите это при создании заданий. Чтобы отписок было меньше необходимо работать над качеством вашего контента и самого аккаунта.");
        alertadd.setCancelable(false);
        alertadd.setIcon(R.drawable.icon_inst_32);
        alertadd.setPositiveButton("ОК", (dialog, which) -> dialog.cancel());
        alertadd.show();
    }

    /**
     * Action of the low-balance snackbar: it opens ShopActivity only when "full_app" is set and
     * otherwise shows that the feature is unavailable.
     */
    public class buy_snack_followers implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(settings.contains("full_app")) {
                if (!isFinishing()) {
                    startActivity(new Intent(GetfollowersActivity.this, ShopActivity.class));
                }
            } else Snackbar.make(findViewById(android.R.id.content),"Возможность временно недоступна!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }

    @SuppressLint("SetTextI18n")
    private void show_step(int step){
        if(step == 0){
            caption.setText("Укажите ссылку на аккаунт");
            desc.setText("Сейчас указана ссылка на ваш аккаунт");
            // The empty listener replaces the price-dialog listener that step 2 attaches to the
            // same view, so tapping the description here does nothing.
            desc.setOnClickListener(v->{});
            ready_link.setText("");
            ready_link.setVisibility(View.INVISIBLE);
            if(settings.contains("full_app")) help.setVisibility(View.VISIBLE);
            account_link.setVisibility(View.VISIBLE);
            next.setText("Далее");
            clear.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);
            seek_bar.setVisibility(View.INVISIBLE);
            seek_bar_count.setVisibility(View.INVISIBLE);
            plus_one.setVisibility(View.INVISIBLE);
            click.setVisibility(View.INVISIBLE);
            unfolls.setVisibility(View.INVISIBLE);
        }
        if(step == 1){
            caption.setText("Проверьте, все ли верно?");
            desc.setText("Нажмите и перейдите по ссылке");
            desc.setOnClickListener(v->{});
            account_link.setVisibility(View.INVISIBLE);
            help.setVisibility(View.INVISIBLE);
            // The link shown for confirmation is the stored LINK, not the live contents of the
            // edit field.
            ready_link.setText(LINK);
            ready_link.setVisibility(View.VISIBLE);
            next.setText("Да, все верно!");
            clear.setVisibility(View.INVISIBLE);
            back.setVisibility(View.VISIBLE);
            seek_bar.setVisibility(View.INVISIBLE);
            seek_bar_count.setVisibility(View.INVISIBLE);
            plus_one.setVisibility(View.INVISIBLE);
            click.setVisibility(View.VISIBLE);
            unfolls.setVisibility(View.INVISIBLE);
        }
        if(step == 2){
            caption.setText("Сколько подписчиков желаете?");

            // With the default price of 36 this reads "1 подписчик = 36 алмаза(ов)". The whole
            // text is underlined and tapping it opens the price dialog.
            SpannableString spannableString = new SpannableString("1 подписчик = " + settings.getInt("Div_modifier_followers", 36) + " алмаза(ов)");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            desc.setText(spannableString);
            desc.setOnClickListener(v->{
                if(!this.isFinishing()){
                    ShowPriceDetails(GetfollowersActivity.this);
                }
            });

            account_link.setVisibility(View.INVISIBLE);
            help.setVisibility(View.INVISIBLE);
            ready_link.setVisibility(View.INVISIBLE);
            next.setText("Создать задание");
            clear.setVisibility(View.INVISIBLE);
            // Back is hidden on this step, so the count screen can only be left through the back
            // button in the toolbar.
            back.setVisibility(View.INVISIBLE);
            seek_bar.setVisibility(View.VISIBLE);
            seek_bar_count.setVisibility(View.VISIBLE);
            plus_one.setVisibility(View.VISIBLE);
            click.setVisibility(View.INVISIBLE);
            unfolls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same non-cancellable single-button dialog as the unfollow notice, with a text about the
     * price changing.
     */
    private static void ShowPriceDetails(final Context context) {
        final AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
        alertadd.setTitle("Внимание!");
        alertadd.setMessage("Цена задания может меняться. Она зависит от текущей очереди из заданий пользователей. Чем длинее очередь, тем выше цена, и наоборот.\n\nЕсли цена кажется вам завышенной, то зайдите в приложение немного позже. Она изменится или вновь станет прежней.");
        alertadd.setCancelable(false);
        alertadd.setIcon(R.drawable.icon_inst_32);
        alertadd.setPositiveButton("ОК", (dialog, which) -> dialog.cancel());
        alertadd.show();
    }


    /**
     * Sends the create-task request only when "full_app" is set; otherwise it shows a
     * success-style snackbar and sends nothing.
     */
    private class new_task_followers implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(settings.contains("full_app")) {
                // A new queue is created for each press and is stopped in both the success and
                // error callbacks.
                final RequestQueue rq = Volley.newRequestQueue(GetfollowersActivity.this);
                StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.app_main_site) + getString(R.string.app_php_tasks),
                        response -> {
                            // Any response containing "-1" anywhere counts as a failure. Either
                            // way the result text is stored under "show_snack_text" and the
                            // activity finishes, so the outcome is not shown on this screen.
                            if (response.contains("-1")) {
                                editor.putString("show_snack_text", "Невозможно создать задание!");
                                editor.apply();
                            }
                            else {
                                editor.putString("show_snack_text", "Задание успешно создано!\nПосмотреть процесс можно в заданиях");
                                editor.apply();
                            }
                            rq.stop();
                            GetfollowersActivity.this.finish();
                        },
                        error -> {
                            // On a network or server error the activity stays open, so the user
                            // can press the action again.
                            Snackbar.make(findViewById(android.R.id.content), "Ошибка создания задания!" , Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            rq.stop();
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls getParams when it builds the POST body, so the date, time
                        // and the static LINK and FOLLS_COUNT are read at send time, not at click
                        // time.
                        String date = GetCurrentDate();
                        String time = GetCurrentTime();
                        Map<String, String> params = new HashMap<>();
                        params.put("action", "create_new_task");
                        params.put("id_app", settings.getString("app_userid", ""));
                        params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                        params.put("version", getString(R.string.app_version));
                        // A fresh random string is generated for every request.
                        params.put("signature", getRandomString());
                        params.put("publication", LINK);
                        params.put("count", String.valueOf(FOLLS_COUNT));
                        params.put("date", date);
                        params.put("time", time);
                        // The type is fixed at "1" for follower tasks.
                        params.put("type", "1");
                        return params;
                    }
                };
                rq.add(request);
            }
            else Snackbar.make(findViewById(android.R.id.content),"Ваше задание создано!\nВсе задания проходят модерацию", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        }
    }

    /**
     * onProgressChanged fires on both user drags and setProgress calls, so the "+N" label keeps up
     * with the plus-one button as well.
     */
    private final SeekBar.OnSeekBarChangeListener seek_bar_lListener = new SeekBar.OnSeekBarChangeListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onProgressChanged(SeekBar seek_bar, int i, boolean fromUser) {
            seek_bar_count.setText("+" + seek_bar.getProgress());
        }

        @Override public void onStartTrackingTouch(SeekBar seekbar) { }
        @Override public void onStopTrackingTouch(SeekBar seekbar) { }
    };

    /**
     * Returns true when there is no active network or it is neither connected nor connecting.
     */
    private static boolean no_internet_connection(Context context) {
        final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        return (networkInfo == null || !networkInfo.isConnectedOrConnecting());
    }

    /**
     * Ten digits and 26 lowercase letters, 36 characters in all.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    // 15 random characters sent as the request's "signature"
    private static String getRandomString() {
        // A new Random is made on each call, and each of the 15 positions picks uniformly among
        // the allowed characters.
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder(15);
        for (int i = 0; i < 15; i++) {
            stringBuilder.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return stringBuilder.toString();
    }

    private void open_task_in_insta(View view, String task_link) {
        try {
            Uri uri;
            if(!task_link.startsWith("http://") && !task_link.startsWith("https://"))
                uri = Uri.parse("http://" + task_link);
            else uri = Uri.parse(task_link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The intent is limited to the Instagram package, so if that app is absent
            // startActivity throws and the catch below shows an install prompt instead.
            intent.setPackage("com.instagram.android");
            if (!isFinishing()) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Snackbar.make(view, "Установите Instagram", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String GetCurrentDate(){
        // Two-digit day, month and year in the device's default time zone, for example 05.03.24.
        SimpleDateFormat dff = new SimpleDateFormat("dd.MM.yy");
        Calendar cal = Calendar.getInstance();
        return dff.format(cal.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    private static String GetCurrentTime(){
        // 24-hour hours and minutes in the device's default time zone, for example 17:05.
        SimpleDateFormat dff = new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();
        return dff.format(cal.getTime());
    }

}
