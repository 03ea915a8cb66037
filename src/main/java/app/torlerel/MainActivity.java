/*
 * Builds the signed-in user's main menu and keeps the local diamond balance and account flags in
 * step with a server. onCreate reads a shared preferences file, leaves at once if no username is
 * stored, wires the menu buttons, and, when the "full_app" key exists, sends a "get_user" POST
 * through ExecuteUserEnter. That POST stores the balance and the rate, share, ban and block flags,
 * and may show a gift dialog or snackbars. onResume refreshes only the balance through
 * REQ_GET_MY_DIAMONDS. The buttons read the flags back by key presence alone: "user_block" stops
 * most actions, and without "full_app" they route to failActivity.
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
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept as fields so each click listener set up in onCreate holds a reference to its button.
     */
    Button get_likes,get_followers,get_diamonds,my_tasks,my_diamods;
    /**
     * Static, so it belongs to the class rather than to one screen. Each "get_user" reply
     * overwrites it.
     */
    private static boolean is_block;
    /**
     * One editor is shared by onCreate, the menu handlers and the Volley callbacks. Its puts only
     * reach storage at the next apply() call.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences settings;
    /**
     * Ten digits plus 26 lowercase letters, 36 symbols in all, used as the alphabet for
     * getRandomString.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Shared by the "new version" snackbar in ExecuteUserEnter and the version snackbar from the
     * About menu item. It opens the store page for the package stored under "Get_package", or for
     * this app's own package when that key is missing.
     */
    private class MyUpdateSnackListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(!isFinishing()){
                openAppRating(MainActivity.this, settings.getString("Get_package", getApplicationContext().getPackageName()));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait, so it is not rebuilt on rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);


        // An enabled callback with an empty body takes the back press, so back never closes this
        // screen. Leaving it is done only by finish() calls or by starting other activities.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Do nothing - disables back
            }
        });




        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);



       settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
       editor = settings.edit();

        // A missing or blank username counts as not signed in. The activity finishes before any
        // listener is set or any request is sent.
        String inst_nick = settings.getString(getString(R.string.app_username),"");
        if(inst_nick.trim().equalsIgnoreCase("")){
            finish();
            return;
        }else{
            toolbar.setSubtitle(inst_nick);
        }



        my_diamods = findViewById(R.id.button_mydiamonds);
        my_diamods.setOnClickListener(v -> {
           if(!isFinishing()){
               Intent intent = new Intent(MainActivity.this, MydiamondsActivity.class);
               startActivity(intent);
           }
        });

        TextView text_needvpn = findViewById(R.id.text_main_needvpn);
        TextView text_needinst = findViewById(R.id.text_main_needinst);
        TextView text_needcorrect = findViewById(R.id.text_main_needcorrect);
        Button button_buydiamonds = findViewById(R.id.button_buydiamonds);


        get_likes = findViewById(R.id.button_getlikes);
        get_likes.setOnClickListener(v -> {
            // The four button handlers check in the same order: connectivity first, then the block
            // key, then (except My tasks) the "full_app" key. Only the presence of "user_block" is
            // tested, so even a stored false would block.
            if(no_internet_connection(getApplicationContext())){
                Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }else{
                if(settings.contains("user_block")){
                    Snackbar.make(findViewById(android.R.id.content), "Возможность вам недоступна", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }else{
                    // Without "full_app" the user is sent to failActivity instead of the feature
                    // screen. The same holds for the followers and diamonds buttons.
                    if(settings.contains("full_app")){
                        if(!isFinishing()){
                            Intent intent = new Intent(MainActivity.this, GetlikesActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        if(!isFinishing()){
                            Intent intent = new Intent(MainActivity.this, failActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });


        get_followers = findViewById(R.id.button_getfollowers);
        get_followers.setOnClickListener(v -> {
            if(no_internet_connection(getApplicationContext())){
                Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }else{
                if(settings.contains("user_block")){
                    Snackbar.make(findViewById(android.R.id.content), "Возможность вам недоступна", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }else{
                    if(settings.contains("full_app")){
                        if(!isFinishing()){
                            Intent intent = new Intent(MainActivity.this, GetfollowersActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        if(!isFinishing()){
                            Intent intent = new Intent(MainActivity.this, failActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });


        get_diamonds = findViewById(R.id.button_getdiamonds);
        get_diamonds.setOnClickListener(v -> {
            if(no_internet_connection(getApplicationContext())){
                Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }else{
                if(settings.contains("user_block")){
                    Snackbar.make(findViewById(android.R.id.content), "Возможность вам недоступна", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }else{
                    if(settings.contains("full_app")){
                        if(!isFinishing()){
                            Intent intent = new Intent(MainActivity.this, GetdiamondsActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        if(!isFinishing()){
                            Intent intent = new Intent(MainActivity.this, failActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });


        my_tasks = findViewById(R.id.button_mytasks);
        // Unlike the other three, this button does not need "full_app". It only needs a connection
        // and no "user_block" key.
        my_tasks.setOnClickListener(v -> {
            if(no_internet_connection(getApplicationContext())){
                Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }else{
                if(settings.contains("user_block")){
                    Snackbar.make(findViewById(android.R.id.content), "Возможность вам недоступна", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                }else{
                    if(!isFinishing()){
                        Intent intent = new Intent(MainActivity.this, TasksActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });


       // The extra hint texts, the shop button and the startup server call exist only for users
       // with the "full_app" key. Other users see a reduced menu, and no server call starts from
       // onCreate.
       if(settings.contains("full_app")){
           text_needvpn.setVisibility(View.VISIBLE);
           text_needinst.setVisibility(View.VISIBLE);
           text_needcorrect.setVisibility(View.VISIBLE);
           button_buydiamonds.setVisibility(View.VISIBLE);
           button_buydiamonds.setOnClickListener(v -> {
               // A missing "Open_shop" value defaults to "1", so the shop opens unless the stored
               // value says otherwise. For example, "0" shows the "temporarily unavailable"
               // snackbar instead.
               String open_shop = settings.getString("Open_shop", "1");
               if(open_shop.trim().equalsIgnoreCase("1")){
                 if(!isFinishing()){
                     Intent intent = new Intent(MainActivity.this,ShopActivity.class);
                     startActivity(intent);
                 }
               }else{
                   Snackbar.make(v, "Временно недоступно!\nПопробуйте позднее", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
               }
           });


           ExecuteUserEnter();
       }

    }


    @Override
    public void onResume() {
        super.onResume();


        // This runs on every return to the screen, so the balance is fetched again after each
        // visit to another activity.
        if(settings.contains("full_app")){
            REQ_GET_MY_DIAMONDS();
        }


        // Another screen can leave a one-time message under "show_snack_text". After a 500 ms
        // delay it is shown and then removed, so it appears once. A blank value is never shown and
        // stays stored.
        if(settings.contains("show_snack_text")){
            final String text = settings.getString("show_snack_text", "").trim();
            if(!text.trim().equalsIgnoreCase("")){
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    editor.remove("show_snack_text");
                    editor.apply();
                },500);
            }
        }

    }



    /**
     * Returns true when there is no active network or it is neither connected nor connecting. It
     * is static and only needs a Context to reach the connectivity service.
     */
    private static boolean no_internet_connection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo == null || !netInfo.isConnectedOrConnecting();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_rateapp) {
            if(!isFinishing()){
                try {
                        // openAppRating already catches ActivityNotFoundException for both of its
                        // attempts, so this outer catch only covers an exception from elsewhere in
                        // the call.
                        openAppRating(MainActivity.this, settings.getString("Get_package",getApplicationContext().getPackageName()));
                } catch (ActivityNotFoundException ex) {
                }
            }
            return true;
        }

        if (id == R.id.action_contactus) {
            if(!isFinishing()){
                Intent intent = new Intent(MainActivity.this, SupportActivity.class);
                startActivity(intent);
            }
            return true;
        }
        if (id == R.id.action_privacy) {
            if(!isFinishing()){
                Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
            return true;
        }
        if (id == R.id.action_about) {
           Snackbar.make(findViewById(android.R.id.content), "Версия приложения "+getString(R.string.app_version), Snackbar.LENGTH_LONG)
                    .setAction("Обновить", new MyUpdateSnackListener()).show();
            return true;
        }
        // Sign-out removes only the username and keeps every other preference. It then opens
        // LoginActivity without finishing this screen.
        if (id == R.id.action_exit) {
            //очистка данных
            editor.remove(getString(R.string.app_username));
            editor.apply();

            if(!isFinishing()){
                if(!isFinishing()){
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);

    }




    /**
     * The balance refresh silently does nothing when offline. Each call makes its own
     * RequestQueue, and both the success and the error path stop it once the reply is handled.
     */
    private void REQ_GET_MY_DIAMONDS(){
        if(no_internet_connection(getApplicationContext())){
            return;
        }

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                getString(R.string.app_main_site)+getString(R.string.app_php_diamonds),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a reply containing "success" is used. The "success_" prefix is
                        // stripped and the rest must be all digits. For example, "success_42"
                        // becomes "42" and stores 42 under "my_diamonds". An error reply or a
                        // non-numeric remainder leaves the stored balance unchanged.
                        if(!response.trim().isEmpty()){
                            if (response.trim().contains("success")){
                                response = response.replace("success_","");
                                // The digit pattern "^\d*$" would also match an empty string. This
                                // earlier isEmpty check keeps "success_" alone from reaching
                                // parseInt.
                                if(!response.trim().isEmpty()){
                                    if(response.trim().matches("^\\d*$")){
                                        editor.putInt("my_diamonds",Integer.parseInt(response.trim()));
                                        editor.apply();
                                    }
                                }
                            }
                        }
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError){
                        requestQueue.stop();
                    }
                }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("action","get_my_diamonds");
                params.put("id_app",settings.getString("app_userid",""));
                params.put("id_inst",settings.getString(getString(R.string.app_username),""));
                params.put("version",getString(R.string.app_version));
                params.put("signature", getRandomString());
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }



    /**
     * Startup exchange with the server for "full_app" users. A well-formed reply updates the
     * stored balance and flags. An empty reply, a reply with the wrong field count, or a network
     * error finishes this activity.
     */
    private void ExecuteUserEnter() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                getString(R.string.app_main_site) + getString(R.string.app_php_launch),
                response -> {
                    // ответ сервера: поля, разделённые "*"
                    if (response.length() > 1) {
                        String[] parts = response.split("\\*");
                        // Split drops trailing empty fields. The check accepts 8 to 10 fields.
                        // Fields used: 1 is the diamond count, 2 the gift flag, 3 the prize
                        // amount, 4 to 6 the rate, share and ban flags, and 7 the block flag.
                        if (parts.length - 1 > 6 && parts.length - 1 < 10) {
                            // This put is only staged. It is saved by the apply() on the block
                            // branch or the one after the flag puts, so both paths persist the new
                            // balance.
                            editor.putInt("my_diamonds", Integer.parseInt(parts[1]));

                            if (parts[2].trim().equals("1")) {
                                if(!isFinishing()){
                                    ShowGiftWindow();
                                }
                            }

                            // The prize and update-notice snackbars exclude each other. With a
                            // prize field of "0", the update notice appears when the stored
                            // "Update_version" differs from this build's app_version string, and a
                            // missing key counts as different.
                            if (!parts[3].equals("0")) {// приз!
                                Snackbar.make(findViewById(android.R.id.content), "Получено +" + parts[3] + " призовых алмазов", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }else{

                                if(!settings.getString("Update_version","").equals(getString(R.string.app_version))) {
                                    Snackbar.make(findViewById(android.R.id.content), "Доступна новая версия", Snackbar.LENGTH_LONG)
                                            .setAction("Обновить", new MyUpdateSnackListener()).show();
                                }
                            }

                            // Field 0 of the split reply is never read. For example, a reply like
                            // "x*120*1*0*1*0*0*0" has 8 fields: it stores 120 diamonds, shows the
                            // gift dialog, compares versions, sets user_rate true and user_share
                            // and user_ban false, and leaves the user unblocked.
                            editor.putBoolean("user_rate", parts[4].equals("1"));
                            editor.putBoolean("user_share", parts[5].equals("1"));
                            editor.putBoolean("user_ban", parts[6].equals("1"));
                            is_block = parts[7].equals("1");
                            // On a block the user is sent to LoginActivity and "user_block" is
                            // saved as true. From then on the main buttons refuse to act, because
                            // they only check that the key exists.
                            if (is_block) {// заблокирован!
                                if(!isFinishing()){
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                                editor.putBoolean("user_block", true);
                                editor.apply();
                                return;
                            }

                            editor.apply();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }

                    requestQueue.stop();
                },
                volleyError -> {
                    // Any network or server error closes the main screen as well, the same as a
                    // malformed reply.
                    finish();
                    requestQueue.stop();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Besides the ids, this sends the stored promocode, local IP, phone model and OS
                // model values. A missing value is sent as an empty string.
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_user");
                params.put("id_app", settings.getString("app_userid", ""));
                params.put("id_inst", settings.getString(getString(R.string.app_username), ""));
                params.put("promocode", settings.getString("app_promocode", ""));
                params.put("ip", settings.getString("app_local_ip", ""));
                params.put("phonemodel",settings.getString("app_phone_model", ""));
                params.put("osmodel",settings.getString("app_os_model", ""));
                params.put("version", getString(R.string.app_version));
                params.put("signature", getRandomString());
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Shows a dialog that the user cannot cancel with back or an outside tap, so only its button
     * closes it. The amount comes from "Bonus_gift", which defaults to 15 when the key is missing.
     */
    private void ShowGiftWindow() {
        final AlertDialog.Builder alertDiolog = new AlertDialog.Builder(MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.gift, null);
        final Button button_gift_get = view.findViewById(R.id.button_gift_get);
        TextView txt_bonus = view.findViewById(R.id.txt_gift_cap);
        txt_bonus.setText("Подарок " + settings.getInt("Bonus_gift", 15) + " алмазов!");
        alertDiolog.setView(view);
        alertDiolog.setCancelable(false);
        alertDiolog.create();
        final AlertDialog alertDialog = alertDiolog.show();
        // show() has attached the dialog to a window by now, so getWindow() is expected to be
        // non-null. Making the background transparent lets the inflated gift layout set the
        // visible shape.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        button_gift_get.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
    }


    /**
     * Builds a 15-character string, each character picked at random from the 36-symbol alphabet. A
     * new Random is made on every call.
     */
    private static String getRandomString() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < 15; i++) {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }





    /**
     * Tries the market URI prefix first. If no activity can handle it, it retries with the web URL
     * prefix. If that also fails, nothing happens and no error is shown.
     */
    public void openAppRating(Context context, String packageName) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_market).trim() + packageName));
            context.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            // if GP not installed
            try {
                Intent rateIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_market_url).trim() + packageName));
                context.startActivity(rateIntent2);
            } catch (ActivityNotFoundException ex) {
                // if browser not installed
            }
        }

    }




}
