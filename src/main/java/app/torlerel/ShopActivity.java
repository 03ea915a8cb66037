/*
 * Builds one list row for each diamond package by pairing the shop_diamonds and shop_costs entries
 * by index, and a tap offers two payment ways in a dialog. The phone-transfer choice starts
 * BYSbActivity with the stored user id, the username, and the package's diamonds and cost. The
 * online choice starts ShopProcessActivity with the diamond count as purchase_type, plus the
 * username and diamonds.
 */
package app.torlerel;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the diamond packages (shop_diamonds, shop_costs) and opens the chosen one's payment:
 * a manual transfer in BYSbActivity or the web checkout in ShopProcessActivity.
 */
public class ShopActivity extends ScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_shop);

        SharedPreferences settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        String[] diamonds = getResources().getStringArray(R.array.shop_diamonds);
        String[] costs = getResources().getStringArray(R.array.shop_costs);
        String[] packages = new String[diamonds.length];
        // costs needs at least as many entries as diamonds, or this loop throws; for example,
        // diamonds "500" with cost "99" gives the row "500 алмазов за 99 руб".
        for (int i = 0; i < diamonds.length; i++) packages[i] = diamonds[i] + " алмазов за " + costs[i] + " руб";

        ListView list = findViewById(R.id.list_shop);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, packages));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A tap on a closing activity is ignored, so no dialog is built on a window that is
            // going away.
            if (isFinishing()) return;
            // The username is read at tap time, so a name changed since onCreate is used; it is
            // empty when none is stored.
            String user_inst = settings.getString(getString(R.string.app_username), "");
            new AlertDialog.Builder(this)
                    .setTitle(packages[position])
                    .setItems(new String[]{"Перевод по номеру телефона", "Оплата онлайн"}, (dialog, which) -> {
                        Intent intent;
                        // which is the index in the two-item list: 0 is the phone transfer and 1
                        // is the online payment.
                        if (which == 0) {
                            intent = new Intent(this, BYSbActivity.class);
                            intent.putExtra("sh_user_id", settings.getString("app_userid", ""));
                            intent.putExtra("sh_cost", costs[position]);
                        } else {
                            intent = new Intent(this, ShopProcessActivity.class);
                            intent.putExtra("purchase_type", diamonds[position]);
                        }
                        // Both paths carry the username and diamond count; only the transfer also
                        // gets the user id and the cost.
                        intent.putExtra("sh_user_inst", user_inst);
                        intent.putExtra("sh_diamonds", diamonds[position]);
                        startActivity(intent);
                    })
                    .show();
        });
    }
}
