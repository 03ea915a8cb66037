/*
 * Runs a three-step screen for ordering likes on an Instagram post and paying for them with
 * diamonds kept in the app settings. Step 0 checks the post link, step 1 shows it back for
 * confirmation, and step 2 picks a count on a seek bar and checks the diamond balance. show_step
 * swaps which views are visible, and STEP tracks the current step. The confirmed link and count
 * sit in static fields that the task-creation listener reads when it posts them to the server with
 * Volley. Several actions only work when the "full_app" key exists in the settings.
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

public class GetlikesActivity extends AppCompatActivity {

    /**
     * Set from the seek bar when Next is pressed in step 2, and read later by new_task_likes when
     * it builds the request. Because it is static, it outlives the activity; onCreate sets it back
     * to 0.
     */
    static int LIKES_COUNT = 0;
    /**
     * Holds the trimmed link accepted in step 0. It is static and onCreate does not reset it, so
     * it keeps the last accepted link until step 0 passes again.
     */
    private static String LINK = "";
    /**
     * Loaded once in onCreate from the "my_diamonds" setting. Nothing else in this class reads the
     * setting again, so a balance changed elsewhere is seen only when the activity is created
     * again.
     */
    private static int my_diamonds = 0;
    private EditText account_link;
    private TextView caption;
    private TextView desc;
    private TextView seek_bar_count;
    private TextView ready_link;
    private TextView help;
    private TextView back;
    private TextView unlikes;
    private Button next;
    private Button plus_one;
    private ImageView clear;
    private ImageView click;
    private SeekBar seek_bar;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Current wizard step, 0 to 2. The back text lowers it and clamps it at 0; Next raises it only
     * after that step's checks pass.
     */
    int STEP = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The editor is kept as a field because new_task_likes writes the result message through
        // it from the Volley callback.
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        editor = settings.edit();
        setContentView(R.layout.activity_getlikes);

        Toolbar toolbar = findViewById(R.id.toolbar_likes);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        // The toolbar arrow goes to the back dispatcher, and this class registers no callback
        // there, so the arrow leaves the screen whatever STEP is. The step-back action is the
        // separate back text.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        my_diamonds = settings.getInt ("my_diamonds", 0);




        caption = findViewById(R.id.text_likes_caption);
        desc = findViewById(R.id.text_likes_desc);
        account_link = findViewById(R.id.edit_likes_publication);
        // Only full-app installs get the example post URL as the hint.
        if(settings.contains ("full_app")) account_link.setHint ("https://instagram.com/p/publication");
        ready_link = findViewById(R.id.text_ready_likes_link);
        seek_bar = findViewById(R.id.seekbar_likes);
        seek_bar_count = findViewById(R.id.seekbar_likes_count);
        plus_one = findViewById(R.id.button_likes_plusone);
        clear = findViewById(R.id.img_likes_clear);
        next = findViewById(R.id.button_likes_next);
        help = findViewById(R.id.text_likes_help);
        click = findViewById(R.id.img_ready_likes_link);
        unlikes = findViewById (R.id.text_likes_unlikes);

        // Starts at 5, which matches the minimum that step 2 accepts.
        seek_bar.setProgress(5);
        seek_bar_count.setText("+5");



        seek_bar.setOnSeekBarChangeListener(seek_bar_lListener);

        clear.setOnClickListener(v -> account_link.setText(""));

        unlikes.setOnClickListener(v -> {
            if(!isFinishing()) ShowUnLikesDialog(GetlikesActivity.this);
        });

        // setProgress clamps to the seek bar's range, so the label is built from getProgress()
        // after the call and shows the clamped value, not old+1.
        plus_one.setOnClickListener(v -> {
            seek_bar.setProgress(seek_bar.getProgress() + 1);
            String count = "+" + seek_bar.getProgress();
            seek_bar_count.setText(count);
        });

        ready_link.setOnClickListener(v -> {
            if(!ready_link.getText().toString().toLowerCase().trim().equalsIgnoreCase ("") && ready_link.getText().toString().toLowerCase().trim().contains("instagram.com/") && ready_link.getText().toString().toLowerCase().trim().contains("https://")){
                if(settings.contains ("full_app")){
                    if(!isFinishing()) open_task_in_insta(v, ready_link.getText().toString().trim());
                }
            }
        });

        // The arrow image next to the link runs the same checks and the same open action as
        // tapping the link text.
        click.setOnClickListener(v -> {
            if(!ready_link.getText().toString().toLowerCase().trim().equalsIgnoreCase ("") && ready_link.getText().toString().toLowerCase().trim().contains("instagram.com/") && ready_link.getText().toString().toLowerCase().trim().contains("https://")){
                if(settings.contains ("full_app")){
                    if(!isFinishing()) open_task_in_insta(v, ready_link.getText().toString().trim());
                }
            }
        });

        back = findViewById(R.id.text_likes_back);
        back.setOnClickListener(v -> {
            STEP--;
            if(STEP <= 0) STEP = 0;
            show_step(STEP);
        });

        help.setOnClickListener(v -> {
            Intent loadActivity = new Intent(GetlikesActivity.this, HelpActivity.class);
            loadActivity.putExtra("type", 3);
            if(!isFinishing()) startActivity(loadActivity);
        });

        next.setOnClickListener(v -> {

            if(STEP == 0){
                String temp = account_link.getText().toString().trim();

                if(temp.trim().equalsIgnoreCase("")){
                    Snackbar.make(findViewById(android.R.id.content), "Укажите ссылку на пост", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                if(!temp.trim().toLowerCase().contains("instagram.com/")){
                    Snackbar.make(findViewById(android.R.id.content), "Укажите корректную ссылку", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                if(!temp.trim().toLowerCase().contains("https://")) {
                    Snackbar.make(findViewById(android.R.id.content), "Укажите корректную ссылку", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                STEP = 1;
                LINK = temp;
                show_step(STEP);

            }
            else if(STEP == 1){
                STEP = 2;
                show_step(STEP);

            }
            else if(STEP == 2){

                // The count is read at the moment of pressing, before any checks. So LIKES_COUNT
                // holds this value even when a check below rejects it.
                LIKES_COUNT = seek_bar.getProgress();

                // Connectivity is checked first, so an offline user sees the connection message
                // even if the count or balance is also invalid.
                if (no_internet_connection(getApplicationContext())){
                    Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    return;
                }

                if(LIKES_COUNT < 5) {
                    Snackbar.make(v, "Минимальное количество: 5", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    return;
                }

                if(LIKES_COUNT > 500) {
                    Snackbar.make(v, "Максимальное количество: 500", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    return;
                }

                // Each like costs Div_modifier_likes diamonds
                if(my_diamonds / settings.getInt("Div_modifier_likes", 18) < LIKES_COUNT) {
                    Snackbar snackbar = Snackbar.make(v, "Недостаточно алмазов!\nНеобходимо " + (LIKES_COUNT * settings.getInt("Div_modifier_likes", 18)) + " у вас " + my_diamonds, Snackbar.LENGTH_LONG)
                            .setAction("Купить", new buy_snack_likes());
                    snackbar.show();
                    return;
                }

                // Passing every check does not create the task yet. The snackbar's action runs
                // new_task_likes, so the task is sent only if the user taps it before the snackbar
                // goes away.
                Snackbar snackbar = Snackbar.make(v, "Все готово к началу\nСоздать новое задание?", Snackbar.LENGTH_LONG)
                        .setAction("Да", new new_task_likes());
                snackbar.show();
            }

        });

        // These reset on every creation because LIKES_COUNT is static and keeps its value across
        // instances; STEP is reset alongside it before the first show_step.
        STEP = 0;
        LIKES_COUNT = 0;
        show_step(STEP);

    }

    /**
     * Public and static so any Context can show it. It cannot be cancelled by tapping outside, so
     * only the OK button closes it; the text explains that likes done by other users may later be
     * removed.
     */
    public static void ShowUnLikesDialog(final Context ctx){
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Снимают лайки?");
        builder.setMessage("Наши задания выполняют реальные люди, и вы в том числе. Поэтому, часто пользователи снимают уже поставленные лайки с публикаций позднее. К сожалению, мы это никак не можем повлиять. У нас принцип взаимовыручки и все зависит от вашей добросовестности.\n\nУчтите этот момент при создании заданий. Также необходимо работать над качеством вашего контента и публикаций.");
        builder.setCancelable(false);
        builder.setIcon(R.drawable.icon_inst_32);
        builder.setPositiveButton("ОК", (dialog, which) -> { dialog.cancel(); });
        builder.show();
    }

    /**
     * Each step sets every view's visibility, so the result does not depend on the step shown
     * before. A step value outside 0 to 2 changes nothing.
     */
    private void show_step(int step){

        if(step == 0){
            caption.setText("Укажите ссылку на пост");
            desc.setText("Выберите публикацию для лайков");
            // An empty listener replaces the price-dialog listener that step 2 puts on desc, so
            // the description stops opening it after going back.
            desc.setOnClickListener((v) -> {

            });
            // The link text is cleared on returning to step 0, so the step-1 open action does
            // nothing until a new link is accepted.
            ready_link.setText("");
            ready_link.setVisibility(View.INVISIBLE);
            if(settings.contains ("full_app")){
                help.setVisibility(View.VISIBLE);
            }
            account_link.setVisibility(View.VISIBLE);
            next.setText("Далее");
            clear.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);
            seek_bar.setVisibility(View.INVISIBLE);
            seek_bar_count.setVisibility(View.INVISIBLE);
            plus_one.setVisibility(View.INVISIBLE);
            click.setVisibility(View.INVISIBLE);
            unlikes.setVisibility(View.INVISIBLE);
        }

        if(step == 1){
            caption.setText("Проверьте, все ли верно?");
            desc.setText("Нажмите и перейдите по ссылке");
            desc.setOnClickListener((v) -> {

            });
            account_link.setVisibility(View.INVISIBLE);
            help.setVisibility(View.INVISIBLE);
            // Shows the stored LINK, not the edit field, so what the user confirms is the trimmed
            // value that will be sent.
            ready_link.setText(LINK);
            ready_link.setVisibility(View.VISIBLE);
            next.setText("Да, все верно!");
            clear.setVisibility(View.INVISIBLE);
            back.setVisibility(View.VISIBLE);
            seek_bar.setVisibility(View.INVISIBLE);
            seek_bar_count.setVisibility(View.INVISIBLE);
            plus_one.setVisibility(View.INVISIBLE);
            click.setVisibility(View.VISIBLE);
            unlikes.setVisibility(View.INVISIBLE);
        }

        if(step == 2){
            caption.setText("Сколько лайков желаете?");
            // The price per like shown here comes from the same "Div_modifier_likes" setting,
            // default 18, that the step-2 balance check uses. That keeps the displayed price and
            // the enforced cost the same.
            String price_one = "1 лайк = " + settings.getInt("Div_modifier_likes", 18) + " алмаза(ов)";
            SpannableString price_one_spannable = new SpannableString(price_one);
            price_one_spannable.setSpan(new UnderlineSpan(), 0, price_one_spannable.length(), 0);
            desc.setText(price_one_spannable);
            desc.setOnClickListener((v) -> {
                if(!isFinishing()) ShowPriceDetails(GetlikesActivity.this);
            });
            account_link.setVisibility(View.INVISIBLE);
            help.setVisibility(View.INVISIBLE);
            ready_link.setVisibility(View.INVISIBLE);
            next.setText("Создать задание");
            clear.setVisibility(View.INVISIBLE);
            // Back is hidden in step 2, so from here the only way out is the toolbar arrow or
            // creating the task.
            back.setVisibility(View.INVISIBLE);
            seek_bar.setVisibility(View.VISIBLE);
            seek_bar_count.setVisibility(View.VISIBLE);
            plus_one.setVisibility(View.VISIBLE);
            click.setVisibility(View.INVISIBLE);
            unlikes.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Keeps the "+N" label in step with the seek bar for any change, including those made by code
     * through setProgress.
     */
    private final SeekBar.OnSeekBarChangeListener seek_bar_lListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            String seek_text = "+" + seek_bar.getProgress();
            seek_bar_count.setText(seek_text);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Non-cancellable notice, opened from the underlined price in step 2. It says the price
     * depends on the current task queue.
     */
    private static void ShowPriceDetails(final Context ctx){
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Внимание!");
        builder.setMessage("Цена задания может меняться. Она зависит от текущей очереди из заданий пользователей. Чем длиннее очередь, тем выше цена, и наоборот.\n\n" +
                "Если цена кажется вам завышенной, то зайдите в приложение немного позже. Она изменится или вновь станет прежней.");
        builder.setCancelable(false);
        builder.setIcon(R.drawable.icon_inst_32);
        builder.setPositiveButton("ОК", (dialog, which) -> { dialog.cancel(); });
        builder.show();
    }

    /**
     * Counts as offline when there is no active network, or when the active one is neither
     * connected nor connecting.
     */
    private static boolean no_internet_connection(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Confirm action from the step-2 snackbar. Without "full_app" it sends nothing and only shows
     * a moderation notice. This class does not change the local my_diamonds value.
     */
    private class new_task_likes implements View.OnClickListener{
        @Override
        public void onClick(View view){

            if(settings.contains ("full_app")) {

                RequestQueue request = Volley.newRequestQueue(GetlikesActivity.this);
                // Any response containing the substring "-1" counts as failure. Either way, the
                // message is saved under "show_snack_text" and the activity finishes.
                StringRequest sr = new StringRequest(Request.Method.POST, getString(R.string.app_main_site) + getString(R.string.app_php_tasks), response -> {
                    if(response.contains("-1")) {
                        editor.putString ("show_snack_text", "Невозможно создать задание!");
                        editor.apply();
                    } else {
                        editor.putString ("show_snack_text", "Задание успешно создано!\nПосмотреть процесс можно в заданиях");
                        editor.apply();
                    }
                    request.stop();
                    finish();
                }, e -> {
                    Snackbar.make(findViewById(android.R.id.content), "Ошибка создания задания!", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    request.stop();
                }){
                    @Override
                    protected Map<String,String> getParams(){

                        String date = GetCurrentDate();
                        String time = GetCurrentTime();

                        Map<String,String> params = new HashMap<>();
                        params.put("action", "create_new_task");
                        params.put("id_app", settings.getString("app_userid", ""));
                        params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                        params.put("version", getString(R.string.app_version));
                        params.put("signature", getRandomString());
                        params.put("publication", LINK);
                        params.put("count", String.valueOf(LIKES_COUNT));
                        params.put("date", date);
                        params.put("time", time);
                        // Type "0" is what this screen sends for a likes task.
                        params.put("type", "0");
                        return params;
                    }
                };

                request.add(sr);
            } else
                Snackbar.make(findViewById(android.R.id.content), "Ваше задание создано!\nВсе задания проходят модерацию", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
        }
    }

    private void open_task_in_insta(View view, String link){
        try{

            if(!link.startsWith("http://") && !link.startsWith("https://"))
                link = "http://" + link;

            Uri uri = Uri.parse(link);
            Intent ins_intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to the Instagram package means that, without that app,
            // startActivity throws ActivityNotFoundException. That is caught below and shown as
            // the install-Instagram message.
            ins_intent.setPackage("com.instagram.android");
            if(!isFinishing()) startActivity(ins_intent);
        }
        catch(Exception e){
            Snackbar.make(view, "Установите Instagram", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Action on the low-balance snackbar. It opens the shop only for full-app installs; otherwise
     * it only shows a short message.
     */
    public class buy_snack_likes implements View.OnClickListener{
        @Override
        public void onClick(View view){

            if(settings.contains ("full_app")){
                if(!isFinishing()) startActivity(new Intent(GetlikesActivity.this, ShopActivity.class));
            } else
                Snackbar.make(findViewById(android.R.id.content), "Возможность временно недосупна!", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Builds a 15-character string. Each character is picked separately from the 36-character
     * lowercase alphanumeric set, with a new Random each call.
     */
    private static String getRandomString()
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(15);
        for( int i = 0; i < 15; i++ )
            sb.append( ALLOWED_CHARACTERS.charAt( random.nextInt(ALLOWED_CHARACTERS.length()) ) );
        return sb.toString();
    }

    private static String GetCurrentDate(){
        // Two-digit day, month and year separated by dots, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yy");
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }

    private static String GetCurrentTime(){
        // 24-hour hours and minutes in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm");
        Calendar cal = Calendar.getInstance();
        return sdf.format(cal.getTime());
    }
}
