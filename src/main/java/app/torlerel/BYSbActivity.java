/*
 * Shows payment details for a diamond purchase passed in through the launching intent, lets the
 * user copy the payee phone numbers, and reports a finished payment to the server. onCreate reads
 * the user id, user inst, diamond count and cost extras into static fields, and closes the screen
 * when no extras arrive. The two done buttons check connectivity and then ask for confirmation in
 * a snackbar. Confirming calls REQ_SEND_PAYMENT with a type code, which posts the form through
 * Volley and opens a blocking success dialog whose button closes the activity.
 */
package app.torlerel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class BYSbActivity extends AppCompatActivity {

    private SharedPreferences settings;

    /**
     * These are static, so the values belong to the class and are shared by every instance;
     * onCreate overwrites them, and the confirmation listeners read them later when building the
     * request.
     */
    private static String sh_user_id;
    private static String sh_user_inst;
    private static String sh_diamonds;
    private static String sh_cost;
    /**
     * Alphabet of 36 characters (ten digits and 26 lowercase letters) from which getRandomString
     * draws.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bysb);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Holds the payee phone numbers read below and the device details that getParams sends.
        settings = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar_b_sb);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        final TextView sber_ph = findViewById(R.id.text_b_sb_phone);
        final TextView bal_ph = findViewById(R.id.text_b_bal_phone);
        final TextView sber_cost = findViewById(R.id.text_b_sb_cost);
        final TextView bal_cost = findViewById(R.id.text_b_bal_cost);
        ImageView img_copy_s = findViewById(R.id.img_b_sb_copy);
        ImageView img_copy_b = findViewById(R.id.img_b_bal_copy);
        final Button btn_dn1 = findViewById(R.id.button_done_sb);
        final Button btn_dn2 = findViewById(R.id.button_done_bal);

        Bundle arguments = getIntent().getExtras();
        // Without extras there is nothing to pay for, so the activity finishes at once.
        if(arguments!=null)
        {
            sh_user_id = arguments.getString("sh_user_id");
            sh_user_inst = arguments.getString("sh_user_inst");
            sh_diamonds = arguments.getString("sh_diamonds");
            sh_cost = arguments.getString("sh_cost");

            toolbar.setTitle("Хочу "+sh_diamonds+" алмазов");
            //ТЕЛЕФОНЫ
            sber_ph.setText(settings.getString("Pay_phone", "80000000000"));
            // Both payee numbers come from settings under Pay_phone and Pay_bal, and fall back to
            // the same fixed default when a key is absent.
            bal_ph.setText(settings.getString("Pay_bal", "80000000000"));
            //СУММА
            sber_cost.setText(sh_cost);
            bal_cost.setText(sh_cost);
            // The copied text is whatever the view currently shows, trimmed, so it follows the
            // stored setting.
            img_copy_s.setOnClickListener(v -> copy(sber_ph.getText().toString().trim()));
            img_copy_b.setOnClickListener(v -> copy(bal_ph.getText().toString().trim()));

            btn_dn1.setOnClickListener(v -> {
                // Connectivity is checked before confirmation is offered; when offline, only an
                // error snackbar appears and this tap sends nothing.
                if (no_internet_connection(getApplicationContext())) {
                    Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else {
                    // The report is sent only if the user taps the snackbar action while it is
                    // displayed; letting it time out sends nothing.
                    Snackbar.make(v, "Все платежи проверяются\n" +
                            "Перевели на сбербанк " + sber_cost.getText().toString() + " руб?", Snackbar.LENGTH_LONG)
                            .setAction("ДА", new BuySBListener()).show();
                }
            });

            btn_dn2.setOnClickListener(v -> {
                if (no_internet_connection(getApplicationContext())) {
                    Snackbar.make(findViewById(android.R.id.content), "Нет соединения с сервером", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                } else {
                    Snackbar.make(v, "Все платежи проверяются\n" +
                            "Пополнили баланс на " + bal_cost.getText().toString() + " руб?", Snackbar.LENGTH_LONG)
                            .setAction("ДА", new BuyBalListener()).show();
                }
            });
        }else {finish();}

    }

    private static boolean no_internet_connection(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means none is available; a network that is present but neither
        // connected nor connecting also counts as offline.
        return activeNetwork == null || !activeNetwork.isConnectedOrConnecting();
    }

    private void copy(String text)
    {
        String label = "pay_ph";

        // Any exception from the clipboard service is caught and dropped, in which case no toast
        // is shown.
        try {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "Номер скопирован в буфер", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) { }
    }

    //===================================ПОПОЛНЕНИЕ==============================================
    private class BuySBListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Type code 0 becomes SBER in getParams; the other arguments are the static fields set
            // in onCreate.
            REQ_SEND_PAYMENT(0,sh_user_id,sh_user_inst,sh_diamonds,sh_cost);
        }
    }

    private class BuyBalListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Type code 2 becomes BAL in getParams.
            REQ_SEND_PAYMENT(2,sh_user_id,sh_user_inst,sh_diamonds,sh_cost);
        }
    }

    /**
     * Creates a new Volley queue on each call and posts a form-encoded report of the completed
     * payment. tp selects the tp field: 0 gives SBER, 1 gives QIWI, 2 gives BAL, and any other
     * value leaves the field out. The listeners in this class pass 0 and 2.
     */
    public void REQ_SEND_PAYMENT(final int tp,final String user_id,final String user_inst,final String diamonds,final String cost)
    {
        RequestQueue queue = Volley.newRequestQueue(this);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.app_main_site)+getString(R.string.app_php_diamonds),
                response -> {
                    // Success is a substring test after lowercasing and trimming, so a body such
                    // as "Payment SUCCESS" counts; any other body shows the payment-data error.
                    if(response.toLowerCase().trim().contains("success"))
                    {
                        // Showing a dialog on a finishing activity would fail because its window
                        // is going away, so the dialog is skipped in that case.
                        if(!this.isFinishing())
                        {
                            ShowSuccessDialog();
                        }
                    }
                    else
                    {
                        Snackbar.make(findViewById(android.R.id.content), getText(R.string.error_paydata), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                    // This queue serves only this request, so it is stopped once the response has
                    // been handled.
                    queue.stop();
                }, error -> {
            queue.stop();
            Snackbar.make(findViewById(android.R.id.content), getText(R.string.error_paydata), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }) {
            // Volley calls this while building the POST body, and the map is rebuilt on every
            // call, so each call gets a new signature.
            @Override
            protected Map<String,String> getParams()
            {
                Map<String,String> MyData = new HashMap<>();
                MyData.put("action", "add_pay_done");
                if(tp==0)
                {
                    MyData.put("tp", "SBER");
                }
                if(tp==1)
                {
                    MyData.put("tp", "QIWI");
                }
                if(tp==2)
                {
                    MyData.put("tp", "BAL");
                }
                MyData.put("user_id",user_id);
                MyData.put("user_inst",user_inst);
                MyData.put("diamonds",diamonds);
                MyData.put("cost",cost);
                // Device details are read from settings at send time and become empty strings if
                // they were never stored.
                MyData.put("ip", settings.getString("app_local_ip", ""));
                MyData.put("phonemodel", settings.getString("app_phone_model", ""));
                MyData.put("osmodel", settings.getString("app_os_model", ""));
                MyData.put("version", getString(R.string.app_version));
                MyData.put("signature", BYSbActivity.getRandomString());
                return MyData;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Builds a 15-character string; each character comes from nextInt(36), which picks an index
     * from 0 to 35 into ALLOWED_CHARACTERS, using a new java.util.Random on each call.
     */
    private static String getRandomString()
    {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(15);
        for (int i = 0; i < 15; i++) {
            builder.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return builder.toString();
    }

    public void ShowSuccessDialog()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlert);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.pay_done, null);

        final Button OK_BUTT = dialogView.findViewById(R.id.button_paydone_ok);
        alertDialogBuilder.setView(dialogView);
        // The dialog is not cancelable, so the back button and outside taps cannot close it; only
        // the OK button does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.create();
        // show() returns the dialog that is actually displayed, and that reference is kept so the
        // OK button can dismiss it.
        final AlertDialog alertDialog = alertDialogBuilder.show();
        // The window background is made transparent so that only the inflated layout's own drawing
        // is visible; requireNonNull throws if the shown dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        OK_BUTT.setOnClickListener(view -> {
            alertDialog.dismiss();
            // Finishing after the dismissal leaves the payment screen once the server has
            // confirmed the report.
            finish();
        });
    }
}
