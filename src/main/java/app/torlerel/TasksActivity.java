/*
 * Shows the user's task list from a server and lets the user delete tasks. onCreate loads only
 * when a network is up and the "full_app" preference exists. REQ_GET_TASKS posts a Volley request,
 * and PostParseTasks splits the JSON reply into seven parallel static lists that TaskListAdapter
 * reads by row position. A row's delete icon stores that row's id and position in static fields,
 * and confirming the snackbar runs DeleteSnackListener, which removes that index from all seven
 * lists once the server answers. The rating dialog, the store links and the promo button all read
 * the same preferences file.
 */
package app.torlerel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksActivity extends AppCompatActivity {
    /**
     * del_num and del_pos carry the row picked in getView over to DeleteSnackListener; a second
     * delete tap before the request returns overwrites them, so the later tap's row is the one
     * sent and removed.
     */
    private static String del_num = "";
    private static int del_pos;
    /**
     * Parallel lists: entry i of each one belongs to the same task, so every add and remove must
     * touch all seven at the same index or rows would mix fields from different tasks.
     */
    private static ArrayList<String> TASK_TYPE,TASK_PUBLICATION,TASK_DATE,TASK_TIME,TASK_ID,TASK_LIKES_READY,TASK_LIKES_FINISH;
    private TaskListAdapter listAdapter;
    private ImageView nothing_icon;
    private TextView nothing_text;
    private ListView list_task;
    private ProgressBar progress_task;
    private Toolbar toolbar_task;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    /**
     * Pool of 36 characters that getRandomString draws from.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * True between onResume and onStop; the delayed rating dialog and the promo button check it so
     * they do nothing while the activity is not in front.
     */
    private boolean visible = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        // One editor is kept for the activity's life and used by the rating dialog to store
        // "rate_app".
        editor = settings.edit();
        toolbar_task = findViewById(R.id.toolbar_task);
        setSupportActionBar(toolbar_task);
        toolbar_task.setNavigationIcon(R.drawable.icon_arrow_back);
        toolbar_task.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        nothing_icon = findViewById(R.id.img_task_nothing);
        nothing_text = findViewById(R.id.txt_task_nothing);
        list_task = findViewById(R.id.listView_task);
        progress_task = findViewById(R.id.loading_task);
        // Hidden by default; it becomes visible only on the online path below when "full_app" is
        // stored.
        Button button_rek = findViewById(R.id.button_task_rek);button_rek.setVisibility(View.INVISIBLE);
        if(!no_internet_connection(getApplication()) && settings.contains("full_app")) {
            // The button's label and target come from the "Rek_txt" and "Rek_link" preferences; a
            // missing link falls back to this app's own package name.
            if (settings.contains("full_app")) {button_rek.setText(settings.getString("Rek_txt", ""));button_rek.setVisibility(View.VISIBLE);button_rek.setOnClickListener(v -> {if(!isFinishing() && visible) {openAppRating(TasksActivity.this, settings.getString("Rek_link", getApplicationContext().getPackageName()));} });}
            show_loading();
            REQ_GET_TASKS();
        }else{show_nothing();}
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }
    @Override
    protected void onStop() {
        visible = false;
        super.onStop();
    }


    /**
     * Tries the app_market prefix plus the package name first; if no activity handles it, retries
     * with the app_market_url prefix, and if that also fails the tap does nothing.
     */
    public void openAppRating(Context context, String packageName) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.app_market).trim() + packageName));
        try {context.startActivity(rateIntent);} catch (ActivityNotFoundException e) {
            rateIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.app_market_url).trim() + packageName));
            try {context.startActivity(rateIntent);} catch (ActivityNotFoundException ex) {}}
    }


    /**
     * Each call builds its own queue, and both callbacks stop it after the single reply; a JSON
     * parse failure and a network error both end in the empty state.
     */
    private void REQ_GET_TASKS(){
        RequestQueue queue = Volley.newRequestQueue(this);
        // getParams sends action get_tasks, the stored user id and account name (empty strings
        // when absent), the app version and a fresh random signature.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,getString(R.string.app_main_site)+getString(R.string.app_php_tasks),
                response -> {try {PostParseTasks(response);} catch (JSONException e) {show_nothing();} queue.stop();},
                error -> {show_nothing();queue.stop();}){@Override protected Map<String, String> getParams() {Map<String, String> MyData = new HashMap<>();MyData.put("action", "get_tasks");MyData.put("id_app", settings.getString("app_userid", ""));MyData.put("id_inst", settings.getString(getString(R.string.app_username), ""));MyData.put("version", getString(R.string.app_version));MyData.put("signature", getRandomString());return MyData;}};
        queue.add(stringRequest);
    }

    /**
     * Expects a JSON array of objects with keys Type, Publication, Date, Time, Num, Ready and
     * Finish; a missing key or non-object element throws JSONException, which REQ_GET_TASKS turns
     * into the empty state. The lists are rebuilt, so a reload drops earlier data.
     */
    private void PostParseTasks(String s) throws JSONException {
        JSONArray array = new JSONArray(s);
        TASK_TYPE = new ArrayList<>();TASK_PUBLICATION = new ArrayList<>();TASK_DATE = new ArrayList<>();TASK_TIME = new ArrayList<>();TASK_ID = new ArrayList<>();TASK_LIKES_READY = new ArrayList<>();TASK_LIKES_FINISH = new ArrayList<>();
        for(int index = 0; index <array.length(); index++) {JSONObject object = (JSONObject)array.get(index);TASK_TYPE.add(object.get("Type").toString());TASK_PUBLICATION.add(object.get("Publication").toString());TASK_DATE.add(object.get("Date").toString());TASK_TIME.add(object.get("Time").toString());TASK_ID.add(object.get("Num").toString());TASK_LIKES_READY.add(object.get("Ready").toString());TASK_LIKES_FINISH.add(object.get("Finish").toString());}
        // An empty array leaves the lists empty and shows the empty state instead of a zero-row
        // list.
        if (TASK_ID !=null && !TASK_ID.isEmpty() && array.length()>0) {
            // Five seconds after a non-empty load the rating dialog opens, but only if "rate_app"
            // was never stored and the activity is still visible and not finishing.
            new Handler().postDelayed(() -> {if (!settings.contains("rate_app")) {if(!isFinishing() && visible) {ShowRateAppDialog();}}}, 5000);
            // The subtitle shows the adapter count, so three parsed tasks give "Всего заданий: 3".
            nothing_icon.setVisibility(View.INVISIBLE);nothing_text.setVisibility(View.INVISIBLE);progress_task.setVisibility(View.INVISIBLE);list_task.setAdapter(null);listAdapter = new TaskListAdapter();list_task.setAdapter(listAdapter);list_task.setVisibility(View.VISIBLE);toolbar_task.setSubtitle("Всего заданий: "+list_task.getAdapter().getCount());}else{show_nothing();}
    }

    private void show_nothing(){nothing_icon.setVisibility(View.VISIBLE);nothing_text.setVisibility(View.VISIBLE);list_task.setVisibility(View.INVISIBLE);progress_task.setVisibility(View.INVISIBLE);toolbar_task.setSubtitle("");}
    private void show_loading(){nothing_icon.setVisibility(View.INVISIBLE);nothing_text.setVisibility(View.INVISIBLE);list_task.setVisibility(View.INVISIBLE);progress_task.setVisibility(View.VISIBLE);}
    /**
     * Returns true when there is no active network or it is neither connected nor connecting.
     */
    private static boolean no_internet_connection(Context context) {ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);NetworkInfo networkInfo = manager.getActiveNetworkInfo();return !(networkInfo != null && networkInfo.isConnectedOrConnecting());}

    /**
     * Reads the static lists directly, with the row count taken from TASK_TYPE's size, so list
     * changes show after notifyDataSetChanged.
     */
    private class TaskListAdapter extends BaseAdapter {

        @Override
        public int getCount() {return TASK_TYPE.size();}

        @Override
        public Object getItem(int position) {return TASK_TYPE.size();}

        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // This fresh holder is used only for a newly inflated row; a recycled row swaps in the
            // holder stored in its tag.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.tasks, null);
                viewHolder.imageAvatar = convertView.findViewById(R.id.img_icon_task);
                viewHolder.textType_task = convertView.findViewById(R.id.txt_type_task);
                viewHolder.textView_dateTime = convertView.findViewById(R.id.txt_datetime_task);
                viewHolder.textReady_task = convertView.findViewById(R.id.txt_ready_task);
                viewHolder.textFinish_task = convertView.findViewById(R.id.txt_finish_task);
                viewHolder.image_ready = convertView.findViewById(R.id.img_ready_task);
                viewHolder.image_delete = convertView.findViewById(R.id.img_delete_task);
                convertView.setTag(viewHolder);
            } else {viewHolder = (ViewHolder) convertView.getTag();}

            // Type "0" selects the likes icon and label; any other value selects the followers
            // ones.
            if (TASK_TYPE.get(position).equals("0")){viewHolder.textType_task.setText("Получено лайков");viewHolder.imageAvatar.setImageResource(R.drawable.icon_task_1);} else{viewHolder.textType_task.setText("Получено подписчиков");viewHolder.imageAvatar.setImageResource(R.drawable.icon_task_2);}
            viewHolder.textReady_task.setText(TASK_LIKES_READY.get(position));
            viewHolder.textFinish_task.setText(TASK_LIKES_FINISH.get(position));
            // The ready mark shows when Ready is at least Finish, e.g. Ready "120" and Finish
            // "100" shows it; a non-numeric value throws NumberFormatException while the row is
            // drawn.
            if(Integer.parseInt(TASK_LIKES_READY.get(position)) >=Integer.parseInt(TASK_LIKES_FINISH.get(position))){viewHolder.image_ready.setVisibility(View.VISIBLE);}else{viewHolder.image_ready.setVisibility(View.INVISIBLE);}
            String date_time = TASK_DATE.get(position) + " (" + TASK_TIME.get(position) + ")";
            viewHolder.textView_dateTime.setText(date_time);
            // Listeners are set again on every bind so a recycled row opens the publication of its
            // current position, not its old one.
            viewHolder.imageAvatar.setOnClickListener(view -> {if(!isFinishing()) {open_task_in_insta(view, TASK_PUBLICATION.get(position));}});
            viewHolder.textType_task.setOnClickListener(view -> {if(!isFinishing()) {open_task_in_insta(view, TASK_PUBLICATION.get(position));}});
            viewHolder.textReady_task.setOnClickListener(view -> {if(!isFinishing()) {open_task_in_insta(view, TASK_PUBLICATION.get(position));}});
            viewHolder.textFinish_task.setOnClickListener(view -> {if(!isFinishing()) {open_task_in_insta(view, TASK_PUBLICATION.get(position));}});
            viewHolder.textView_dateTime.setOnClickListener(view -> {if(!isFinishing()) {open_task_in_insta(view, TASK_PUBLICATION.get(position));}});
            viewHolder.image_delete.setOnClickListener(view -> {
                del_num=TASK_ID.get(position);
                del_pos=position;
                // The confirmation appears only when the position is within both the lists and the
                // adapter and their sizes agree.
                if(del_pos >=0 && (list_task.getAdapter().getCount()>0 && TASK_TYPE.size()>del_pos && list_task.getAdapter().getCount()>del_pos && TASK_TYPE.size() == list_task.getAdapter().getCount())) {
                    Snackbar.make(view, "Yдалить задание? Если оно еще не завершено, алмазы не вернутся", Snackbar.LENGTH_LONG).setAction("Да", new DeleteSnackListener()).show();
                }
            });
            return convertView;
        }

        class ViewHolder { ImageView imageAvatar,image_ready,image_delete; TextView textType_task,textView_dateTime,textReady_task,textFinish_task;}
    }
    /**
     * Runs when the user confirms the snackbar; on success it checks del_pos against the lists
     * again before removing that index from all seven, since the lists may have changed meanwhile.
     */
    private class DeleteSnackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            RequestQueue queue = Volley.newRequestQueue(TasksActivity.this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.app_main_site) + getString(R.string.app_php_tasks),
                    response -> {
                        if (del_pos >=0 && (list_task.getAdapter().getCount()>0 && TASK_TYPE.size()>del_pos && list_task.getAdapter().getCount()>del_pos && TASK_TYPE.size() == list_task.getAdapter().getCount())) {
                            TASK_TYPE.remove(del_pos);TASK_ID.remove(del_pos);TASK_PUBLICATION.remove(del_pos);TASK_DATE.remove(del_pos);TASK_TIME.remove(del_pos);TASK_LIKES_READY.remove(del_pos);TASK_LIKES_FINISH.remove(del_pos);
                            listAdapter.notifyDataSetChanged();
                            Snackbar.make(TasksActivity.this.findViewById(android.R.id.content), "Задание успешно удалено!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            // With no tasks left the empty icon and text return with a different
                            // subtitle than show_nothing, and the list stays visible with zero
                            // rows.
                            if(TASK_TYPE.isEmpty()){nothing_icon.setVisibility(View.VISIBLE);nothing_text.setVisibility(View.VISIBLE);toolbar_task.setSubtitle("Подробная информация");}else{nothing_icon.setVisibility(View.INVISIBLE);nothing_text.setVisibility(View.INVISIBLE);toolbar_task.setSubtitle("Всего заданий: "+list_task.getAdapter().getCount());}
                        }
                        queue.stop();
                    },
                    error -> {Snackbar.make(TasksActivity.this.findViewById(android.R.id.content), "Ошибка удаления задания!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();queue.stop();}) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> MyData = new HashMap<>();
                    // The delete request identifies the task only by del_num, plus the version and
                    // a fresh signature.
                    MyData.put("action", "del_task");MyData.put("num", del_num);MyData.put("version", getString(R.string.app_version));MyData.put("signature", getRandomString());
                    return MyData;
                }
            };
            queue.add(stringRequest);
        }
    }
    private void open_task_in_insta(View view,String url) {
        try {if (!url.startsWith("http://") && !url.startsWith("https://")) {url = "http://" + url;}Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));i.setPackage("com.instagram.android");if(!isFinishing()) {startActivity(i);}}
        catch (Exception e) {Snackbar.make(view, "Установите приложение Instagram", Snackbar.LENGTH_LONG).setAction("Action", null).show();}
    }
    /**
     * The dialog cannot be cancelled, so only its buttons close it; "no" just dismisses, letting
     * it return after the next load, while "yes" stores "rate_app" so it never shows again.
     */
    private void ShowRateAppDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);View view=getLayoutInflater().inflate(R.layout.rateapp,null);
        Button button_no=view.findViewById(R.id.button_rate_no);Button button_yes=view.findViewById(R.id.button_rate_yes);
        builder.setView(view);builder.setCancelable(false);builder.create();AlertDialog dialog_rw=builder.show();Objects.requireNonNull(dialog_rw.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        button_no.setOnClickListener(v -> dialog_rw.dismiss());
        button_yes.setOnClickListener(v -> {dialog_rw.dismiss();goto_store();editor.putBoolean("rate_app", true);editor.apply();});
    }
    /**
     * Does nothing unless "app_package" is stored; it uses the same market-then-web fallback as
     * openAppRating, with the trimmed package name from preferences.
     */
    private void goto_store(){if(settings.contains("app_package")){try {if(!isFinishing()) {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_market).trim() + (settings.getString("app_package", getPackageName())).trim())));}} catch (ActivityNotFoundException e) {try {if(!isFinishing()) {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_market_url).trim() + (settings.getString("app_package", getPackageName())).trim())));}} catch (ActivityNotFoundException ignored) {}}}}

    /**
     * Builds 15 characters, each drawn independently from ALLOWED_CHARACTERS with a new Random per
     * call.
     */
    private static String getRandomString() {
        Random random = new Random();StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < 15; i++){sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));}
        return sb.toString();
    }
}
