package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShopActivityTest extends AppTest {

    private static Intent choose(ShopActivity shop, int position, int way) {
        ListView list = shop.findViewById(R.id.list_shop);
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(way);
        return next(shop);
    }

    @Test
    public void aPackageOpensEitherPaymentWithItsExtras() {
        user("someone", true);
        prefs().edit().putString("app_userid", "u7").commit();
        ShopActivity shop = start(ShopActivity.class);

        Intent manual = choose(shop, 1, 0);
        assertEquals(BYSbActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals("u7", manual.getStringExtra("sh_user_id"));
        assertEquals("someone", manual.getStringExtra("sh_user_inst"));
        assertEquals("1000", manual.getStringExtra("sh_diamonds"));
        assertEquals("179", manual.getStringExtra("sh_cost"));

        Intent online = choose(shop, 0, 1);
        assertEquals(ShopProcessActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("someone", online.getStringExtra("sh_user_inst"));
        assertEquals("500", online.getStringExtra("sh_diamonds"));
        assertEquals("500", online.getStringExtra("purchase_type"));
    }

    @Test
    public void checkoutLoadsTheEncodedPageAndClosesOnBlankExtras() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ShopProcessActivity.class).putExtra("sh_user_inst", "a b&c").putExtra("sh_diamonds", "500").putExtra("purchase_type", "500");
        ShopProcessActivity checkout = open(ShopProcessActivity.class, intent).get();
        WebView web = checkout.findViewById(R.id.web_process);
        assertEquals(app.getString(R.string.app_shop_site) + "/cent_shop.php?shop_name=instapro&purchase_type=500&user_id=" + Uri.encode("a b&c"), shadowOf(web).getLastLoadedUrl());

        assertTrue(open(ShopProcessActivity.class, intent.putExtra("sh_user_inst", " ")).get().isFinishing());
    }

    @Test
    public void manualPaymentShowsNumbersAndCostAndCopies() {
        Context app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("Pay_phone", "89001234567").commit();
        Intent intent = new Intent(app, BYSbActivity.class).putExtra("sh_diamonds", "500").putExtra("sh_cost", "99");
        BYSbActivity pay = open(BYSbActivity.class, intent).get();
        assertEquals("89001234567", text(pay, R.id.text_b_sb_phone));
        assertEquals("80000000000", text(pay, R.id.text_b_bal_phone));
        assertEquals("99", text(pay, R.id.text_b_bal_cost));

        click(pay, R.id.img_b_sb_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("89001234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
