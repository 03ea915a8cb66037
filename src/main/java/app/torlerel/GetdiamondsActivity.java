/*
 * Runs a screen that hands the user one remote task at a time, either following an account or
 * liking a post at a link, and credits diamonds once the server confirms the task. GET_NEXT_TASK
 * fills the static fields GLOBAL_PUBLICATION, GLOBAL_TASKNUM and GLOBAL_TASKTYPE, which show_start
 * displays and which TikTask or TaskIncorrect later send back. Credit depends on the lifecycle:
 * onPause sets GOAWAY and, four seconds later, WAITTIME, and the Next button calls TikTask only
 * when both are set. A repeating CountDownTimer separately asks for one bonus diamond per period
 * through TikPlusOne. Finished or reported publications are kept as a JSON list in
 * SharedPreferences so later fetches skip them.
 */
package app.torlerel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GetdiamondsActivity extends AppCompatActivity {

    /**
     * Preferences file named by R.string.app_settings; the editor is kept so saveArrayList can
     * write through it.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    private CountDownTimer timer_bonus;
    private Button next;
    private ProgressBar progress_task;
    private LinearLayout task_linear;
    private TextView task_link, task_type, mydiamonds_count, nothing_text;
    private ImageView task_icon, nothing_icon;

    /**
     * Static, so these values outlive a single activity instance; timer_finish_progress is the
     * bonus period in milliseconds, derived from Bonus_mod in onCreate.
     */
    private static int GLOBAL_TASKNUM, GLOBAL_TASKTYPE, timer_finish_progress;
    private static String GLOBAL_PUBLICATION = "";
    /**
     * Publications the user has already completed or reported; GET_NEXT_TASK refetches whenever
     * the server offers one of these.
     */
    private static ArrayList<String> SKIPPED_PUBLICATION = new ArrayList<>();
    private static final int timer_progress_interval = 1000;
    /**
     * GETDIAMONDS counts diamonds credited on this screen and is reset in onCreate; BROKEN counts
     * bonus cycles since the user last pressed a button; timer_progress counts ticks in the
     * current cycle.
     */
    private static int GETDIAMONDS = 0,
            BROKEN = 0,
            timer_progress = 0;

    /**
     * GOAWAY becomes true when the activity pauses and is cleared by show_start and after a
     * credited task; WAITTIME becomes true four seconds after the pause.
     */
    private static boolean GOAWAY = false;
    private static boolean WAITTIME = false;

    /**
     * Sent to the server as "index"; it rises by one per nonzero task received and returns to 0
     * when no task or a malformed reply arrives.
     */
    private static int GLOBE_INDEX = 0;
    /**
     * Defaults only; onCreate replaces both from preferences before any task is credited.
     */
    private static int BONUS_FOLLS = 2, BONUS_LIKES = 1;

    /**
     * 36 characters, used by both random-string helpers.
     */
    private static final String ALLOWED_CHARACTERS="0123456789qwertyuiopasdfghjklzxcvbnm";

    private ProgressBar progress_bonus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getdiamonds);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        editor = settings.edit();


        setContentView(R.layout.activity_getdiamonds);
        final Toolbar toolbar = findViewById(R.id.toolbar_getdiamonds);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

        // These values set both the amount shown and added locally and the "count" parameter
        // TikTask sends, so the two always match.
        BONUS_LIKES = settings.getInt("Bonus_likes", 1);
        BONUS_FOLLS = settings.getInt("Bonus_folls", 2);

        // Delayed by 1.5 s; the isFinishing check keeps the dialog from being shown on an activity
        // that is already closing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) show_limits_dialog();
        }, 1500);

        new Handler(Looper.getMainLooper()).postDelayed(() -> toolbar.setSubtitle(getResources().getString(R.string.getdiam_timebonus1_ru) + " " + settings.getInt("Bonus_mod", 30) + " " + getResources().getString(R.string.getdiam_timebonus2_ru)), 3000);

        next = findViewById(R.id.button_getdiamonds_next);
        mydiamonds_count = findViewById(R.id.txt_mycount_getdiamonds);
        progress_task = findViewById(R.id.progress_getdiamonds);
        task_linear = findViewById(R.id.linear_getdiamonds_center);
        task_link = findViewById(R.id.text_getdiamonds_task_link);
        task_type = findViewById(R.id.text_getdiamonds_task_type);
        task_icon = findViewById(R.id.icon_getdiamonds_task);
        nothing_icon = findViewById(R.id.img_getdiamonds_nothing);
        nothing_text = findViewById(R.id.txt_getdiamonds_nothing);

        TextView incorrect = findViewById(R.id.txt_getdiamonds_incorrect);

        TextView rules = findViewById(R.id.txt_rules_getdiamonds);
        rules.setOnClickListener(view -> {
            if(!isFinishing()) show_rules_dialog();
        });

        GETDIAMONDS = 0;
        mydiamonds_count.setText("Заработано алмазов: " + GETDIAMONDS);

        // Restores the saved skip list when one exists; otherwise a "0" entry is appended to the
        // list.
        if (settings.contains(getString(R.string.app_skipped))) {
            SKIPPED_PUBLICATION = getArrayList();
        } else {
            SKIPPED_PUBLICATION.add("0");
        }

        // Example: Bonus_mod 30 gives 30000 ms, which at one tick per 1000 ms is 30 ticks per
        // cycle.
        timer_finish_progress = settings.getInt("Bonus_mod", 30) * 1000;
        progress_bonus = findViewById(R.id.progress_time_getdiamonds);
        progress_bonus.setProgress(0);
        timer_bonus = new CountDownTimer(timer_finish_progress, timer_progress_interval) {
            public void onTick(long millisUntilFinished) {
                timer_progress++;
                // Integer percentage of ticks done: with 30 ticks per cycle, tick 15 gives 15 *
                // 100 / 30 = 50.
                progress_bonus.setProgress((timer_progress * 100 / (timer_finish_progress / timer_progress_interval)));
            }
            // While BROKEN is below Div_modifier_broken (default 50), each finished cycle counts
            // itself, resets the bar, requests one bonus diamond and restarts; once the cap is
            // reached the timer is not started again here.
            public void onFinish() {
                if (timer_bonus != null) {
                    if (BROKEN < settings.getInt("Div_modifier_broken", 50)){
                        BROKEN++;
                        progress_bonus.setProgress(0);
                        timer_progress = 0;
                        TikPlusOne();
                        timer_bonus.start();
                    }
                }
            }
        };

        // Resetting BROKEN restarts the count of bonus cycles. The current task is credited only
        // if the user left the screen and the four-second delay has passed. The next fetch waits
        // Task_change_delay ms (default 3000) and does not wait for the credit reply.
        next.setOnClickListener(view -> {
            show_loading();
            BROKEN = 0;
            if (GOAWAY && WAITTIME){
                TikTask(GLOBAL_TASKNUM, GLOBAL_TASKTYPE);
            }
            new Handler(Looper.getMainLooper()).postDelayed(this::GET_NEXT_TASK, settings.getInt("Task_change_delay", 3000));
        });

        // Reports the task, adds its publication to the persisted skip list and clears the
        // current-task state before fetching the next one.
        incorrect.setOnClickListener(view -> {
            show_loading();
            BROKEN = 0;
            TaskIncorrect(GLOBAL_TASKNUM);
            SKIPPED_PUBLICATION.add(GLOBAL_PUBLICATION);
            saveArrayList(SKIPPED_PUBLICATION);
            GOAWAY = false;
            GLOBAL_PUBLICATION = "";
            GLOBAL_TASKNUM = 0;
            GLOBAL_TASKTYPE = 0;
            new Handler(Looper.getMainLooper()).postDelayed(this::GET_NEXT_TASK, settings.getInt("Task_change_delay", 3000));
        });

        // First start: the bar begins at zero and the first task is fetched after
        // Task_change_delay_2 ms (default 1000).
        timer_progress = 0;
        progress_bonus.setProgress(0);
        timer_bonus.start();
        show_loading();
        new Handler(Looper.getMainLooper()).postDelayed(this::GET_NEXT_TASK, settings.getInt("Task_change_delay_2", 1000));


    }



    public void show_limits_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Мы рекомендуем!");
        builder.setMessage("- 60 лайков в час\n- 60 подписок в час\n- 500 лайков в сутки\n- 500 подписок в сутки.\n\n" +
                "Обязательно делайте перерывы при выполнении заданий. Если появляется сообщение «Действие заблокировано», значит лимит превышен и придется подождать...");
        builder.setIcon(R.drawable.icon_inst_32);
        builder.setPositiveButton("ОК", (dialog, which) -> dialog.cancel());
        builder.show();
    }


    public void show_rules_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Правила");
        builder.setMessage("Мы отслеживаем и фиксируем выполнение каждого задания всеми пользователями. Задания необходимо выполнять честно и добросовестно. У нас принцип взаимовыручки и вы помогаете друг другу.\n\n" +
                "При нарушении правил, ваши заработанные алмазы могут быть анулированы, а аккаунт заблокирован.");
        builder.setIcon(R.drawable.icon_inst_32);
        builder.setPositiveButton("ОК", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Opening a task link pauses this activity. WAITTIME is reset here and set again 4000 ms
        // after the pause. Example: coming back after 2 s and pressing Next gives no credit, while
        // coming back after 5 s does.
        GOAWAY = true;
        WAITTIME = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> WAITTIME = true, 4000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows any credit that arrived while the screen was hidden.
        mydiamonds_count.setText("Заработано алмазов: " + GETDIAMONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from starting further bonus cycles after the screen is gone.
        timer_bonus.cancel();
        timer_progress = 0;
    }






    /* ################# DB ################# */

    private void GET_NEXT_TASK() {
        // With no network this returns at once, so the loading spinner stays visible.
        if (no_internet_connection(getApplicationContext())) return;
        // A new queue is made for each request and stopped in both the success and error
        // callbacks.
        RequestQueue queue = Volley.newRequestQueue(GetdiamondsActivity.this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.app_main_site)+getString(R.string.app_php_gettasks),
                response -> {
                    if (response.length()>1){
                        // The reply is split on '*' and must have exactly five fields: field 0 is
                        // the publication, field 3 the task number and field 4 the type. Example:
                        // "link*a*b*17*1" gives task 17 of type 1 (follow).
                        String[] parts = response.split("\\*");
                        if (parts.length-1 == 4){
                            // A first field of "0" means the server has no task, which leads to
                            // show_end.
                            if (!parts[0].trim().equals("0")) {
                                /* ---- Success - !0 ---- */
                                GLOBE_INDEX++;
                                // For an already-skipped publication the index has just been
                                // raised, so the recursive call asks the server for the next one;
                                // return bypasses the queue.stop below, which was called first.
                                if (SKIPPED_PUBLICATION.contains(parts[0])){
                                    queue.stop();
                                    GET_NEXT_TASK();
                                    return;
                                }else {
                                    GLOBAL_PUBLICATION = parts[0];
                                    GLOBAL_TASKNUM = Integer.parseInt(parts[3]);
                                    GLOBAL_TASKTYPE = Integer.parseInt(parts[4]);
                                    show_start();
                                }
                            }else {
                                /* ---- Success - 0 ---- */
                                GLOBE_INDEX = 0;
                                show_end();
                            }
                        }else {
                            /* ---- Fault ---- */
                            GLOBE_INDEX = 0;
                            show_end();
                        }
                    } else {
                        /* ---- Fault - length <= 1 ---- */
                        GLOBE_INDEX = 0;
                        show_end();
                    }
                    queue.stop();
                },
                error -> {
                    // Any network error closes the activity.
                    queue.stop();
                    finish();
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_data_task");
                params.put("index", String.valueOf(GLOBE_INDEX));
                params.put("id_app", settings.getString("app_userid", ""));
                params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                params.put("version", getString(R.string.app_version));
                params.put("signature", getRandomString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /* ################# DB ################# */

    private void TikTask(final int sNum, final int tp) {
        // sNum and tp are the task number and type captured when Next was pressed, not read from
        // the globals when the reply arrives.
        if (no_internet_connection(getApplicationContext())) return;
        RequestQueue queue = Volley.newRequestQueue(GetdiamondsActivity.this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.app_main_site)+getString(R.string.app_php_tasks),
                response -> {
                    // Only a reply that contains "success" credits anything; type 1 earns
                    // BONUS_FOLLS and every other type earns BONUS_LIKES.
                    if (response.trim().contains("success")){
                        /* Success */
                        if (tp == 1){
                            Snackbar.make(findViewById(android.R.id.content), "Получено +"+ BONUS_FOLLS, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            GETDIAMONDS = GETDIAMONDS + BONUS_FOLLS;
                        }else{
                            Snackbar.make(findViewById(android.R.id.content), "Получено +"+ BONUS_LIKES, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            GETDIAMONDS = GETDIAMONDS + BONUS_LIKES;
                        }
                        // Clearing GOAWAY means pressing Next again cannot credit the same task
                        // twice until the activity pauses again.
                        SKIPPED_PUBLICATION.add(GLOBAL_PUBLICATION);
                        saveArrayList(SKIPPED_PUBLICATION);

                        GOAWAY = false;
                        WAITTIME = false;
                        GLOBAL_PUBLICATION = "";
                        GLOBAL_TASKNUM = 0;
                        GLOBAL_TASKTYPE = 0;

                        mydiamonds_count.setText("Заработано алмазов: " + GETDIAMONDS);
                    }
                    queue.stop();
                },
                error -> queue.stop()){
            @Override
            protected Map<String, String> getParams()
            {
                // Sends the same amount that the success branch adds locally.
                int count = (tp==1)?BONUS_FOLLS:BONUS_LIKES;
                Map<String, String> params = new HashMap<>();
                params.put("action", "tik_task_new");
                params.put("count", String.valueOf(count));
                params.put("num", String.valueOf(sNum));
                params.put("id_app", settings.getString("app_userid", ""));
                params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                params.put("version", getString(R.string.app_version));
                params.put("signature", getRandomString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /* ################# DB ################# */

    private void TikPlusOne() {
        // Adds one diamond locally only after the server replies with "success".
        if (no_internet_connection(getApplicationContext())) return;
        RequestQueue queue = Volley.newRequestQueue(GetdiamondsActivity.this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.app_main_site)+getString(R.string.app_php_tasks),
                response -> {
                    if (response.trim().contains("success")){
                        /* Success */
                        GETDIAMONDS++;
                        Snackbar.make(findViewById(android.R.id.content), "Получен +1 алмаз", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        mydiamonds_count.setText("Заработано алмазов: " + GETDIAMONDS);
                    }
                    queue.stop();
                },
                error -> queue.stop()){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("action", "tik_plus_one");
                params.put("id_app", settings.getString("app_userid", ""));
                params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                params.put("version", getString(R.string.app_version));
                params.put("signature", getRandomString());
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /* ################# DB ################# */

    private void TaskIncorrect(final int task_num) {
        // The reply is ignored either way; the report is sent and forgotten.
        if (no_internet_connection(getApplicationContext())) return;
        RequestQueue queue = Volley.newRequestQueue(GetdiamondsActivity.this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.app_main_site)+getString(R.string.app_php_tasks),
                response -> queue.stop(),
                error -> queue.stop()){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("action", "task_incorrect");
                params.put("num", String.valueOf(task_num));
                params.put("id_app", settings.getString("app_userid", ""));
                params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                params.put("version", getString(R.string.app_version));
                params.put("signature", getRandomString());
                return params;
            }
        };
        queue.add(stringRequest);
    }




    /* ################ UI ################ */

    private void show_loading(){
        // Hides the task panel while a request is pending.
        progress_task.setVisibility(View.VISIBLE);
        task_linear.setVisibility(View.INVISIBLE);
    }

    private void show_end(){
        // Shown when the server has no task or the reply is malformed.
        progress_task.setVisibility(View.INVISIBLE);
        task_linear.setVisibility(View.INVISIBLE);
        nothing_icon.setVisibility(View.VISIBLE);
        nothing_text.setVisibility(View.VISIBLE);
    }

    private void show_start(){
        // Clearing GOAWAY means a pause that happened before this task appeared cannot credit it.
        // The click listeners read GLOBAL_PUBLICATION when clicked, not when set.
        GOAWAY = false;
        next.setVisibility(View.VISIBLE);
        progress_task.setVisibility(View.INVISIBLE);
        task_linear.setVisibility(View.VISIBLE);
        task_link.setOnClickListener(view -> {
            if (!isFinishing()) open_task_in_insta(view, GLOBAL_PUBLICATION);
        });
        if (GLOBAL_TASKTYPE == 1){
            task_type.setText("нажмите кнопку Подписаться");
            task_icon.setImageResource(R.drawable.task_folls);
        }else{
            task_type.setText("поставьте Лайк на пост");
            task_icon.setImageResource(R.drawable.task_likes);
        }
        task_icon.setOnClickListener(view -> {
            if (!isFinishing()) open_task_in_insta(view, GLOBAL_PUBLICATION);
        });
        String link = GLOBAL_PUBLICATION.replace("https://","");
        link = link.replace("http://","");
        link = link.replace("www.","");
        link = link.replace("instagram.com","...");
        task_link.setText(link);
    }


    private void saveArrayList(ArrayList<String> list){
        // Serializes the whole list as JSON under the app_skipped key; apply writes
        // asynchronously.
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(getString(R.string.app_skipped), json);
        editor.apply();
    }

    private ArrayList<String> getArrayList(){
        // Called only when the key exists, so the stored JSON is read back as an
        // ArrayList<String>.
        Gson gson = new Gson();
        String json = settings.getString(getString(R.string.app_skipped), null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    private void open_task_in_insta(View view, String link){
        try {
            if (!link.startsWith("http://") && !link.startsWith("https://")) link = "http://" + link;
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.instagram.android");
            if(!isFinishing()) startActivity(intent);
        } catch (Exception ignored) {
            Snackbar.make(view, "Установите Instagram", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    public static String generateHash(int randvalue){
        // Joins 10 random characters, the number and 10 more random characters, then reverses the
        // whole string, so 42 appears as "24" in the middle.
        StringBuilder salt_long = new StringBuilder();
        salt_long.append(getRandomString_10()).append(randvalue).append(getRandomString_10());
        return salt_long.reverse().toString();
    }

    private static boolean no_internet_connection(final Context context) {
        // Returns true when there is no active network or it is neither connected nor connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return !(activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    private static String getRandomString()
    {
        // Builds 15 characters drawn uniformly from the 36-character alphabet, with a new Random
        // on each call.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(15);
        for( int i = 0; i < 15; i++ )
            sb.append( ALLOWED_CHARACTERS.charAt( random.nextInt(ALLOWED_CHARACTERS.length()) ) );
        return sb.toString();
    }

    private static String getRandomString_10()
    {
        // Same as getRandomString but 10 characters long.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(10);
        for( int i = 0; i < 10; i++ )
            sb.append( ALLOWED_CHARACTERS.charAt( random.nextInt(ALLOWED_CHARACTERS.length()) ) );
        return sb.toString();
    }

}
