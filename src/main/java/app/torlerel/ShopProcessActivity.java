/*
 * Shows a purchase page in an embedded WebView, built from the extras of the Intent that started
 * the activity. If the extras or the required values are missing, the activity closes instead.
 * Pull-to-refresh reloads whatever URL the WebView is currently showing. The inner client keeps
 * http and https links inside the WebView and sends every other scheme to an external app, showing
 * a snackbar when no app can open it.
 */
package app.torlerel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

public class ShopProcessActivity extends AppCompatActivity  implements SwipeRefreshLayout.OnRefreshListener {

    private WebView web_process;
    private SwipeRefreshLayout refresh;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {super.onCreate(savedInstanceState); setContentView(R.layout.activity_shop_process);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final Toolbar toolbar_cent = findViewById(R.id.toolbar_process); setSupportActionBar(toolbar_cent);
        toolbar_cent.setNavigationIcon(R.drawable.icon_arrow_back);
        // The back arrow goes through the back-press dispatcher, so it behaves the same as the
        // system back action, including any registered callbacks.
        toolbar_cent.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        refresh = findViewById(R.id.refresh_process); refresh.setOnRefreshListener(this);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Only the user id and purchase type go into the URL; the diamonds value is used just
            // for the toolbar subtitle.
            final String Id_sh = extras.getString("sh_user_inst");
            final String online_cent = extras.getString("sh_diamonds");
            final String online_purchase = extras.getString("purchase_type");

            // A missing diamonds extra is concatenated as the text "null", not skipped.
            toolbar_cent.setSubtitle("Покупка " + online_cent + " алмазов");

            web_process = findViewById(R.id.web_process);
            web_process.setWebViewClient(new CustomWebViewClient_Enter());
            // Scripts and DOM storage are on for the remote page, while file and content access
            // are off, so the page cannot read local files or content providers.
            web_process.getSettings().setJavaScriptEnabled(true);
            web_process.getSettings().setLoadsImagesAutomatically(true);
            web_process.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            web_process.getSettings().setUseWideViewPort(true);
            web_process.getSettings().setSupportZoom(false);
            web_process.getSettings().setDomStorageEnabled(true);
            web_process.getSettings().setAllowUniversalAccessFromFileURLs(false);
            web_process.getSettings().setLoadWithOverviewMode(true);
            web_process.getSettings().setAllowFileAccess(false);
            web_process.getSettings().setAllowContentAccess(false);
            web_process.setBackgroundColor(Color.TRANSPARENT);
            web_process.setVerticalScrollBarEnabled(false);web_process.setHorizontalScrollBarEnabled(false);

            // Both values must be non-null and non-blank after trimming; equalsIgnoreCase("") is
            // just an emptiness test. A blank value such as "  " closes the activity without
            // loading anything.
            if (Id_sh != null && online_purchase != null && !online_purchase.trim().equalsIgnoreCase("") && !Id_sh.trim().equalsIgnoreCase("")) {
                // Uri.encode escapes each value, so characters such as spaces, & or = cannot break
                // the query; for example, "a b" becomes "a%20b".
                web_process.loadUrl(getString(R.string.app_shop_site) + "/cent_shop.php?shop_name=instapro&purchase_type=" + Uri.encode(online_purchase) + "&user_id=" + Uri.encode(Id_sh));
            } else finish();

        } else finish();

    }

    /* Refresh */
    @Override
    public void onRefresh() {
        // Reloads only once a page has been requested; before that, the pull just clears the
        // spinner.
        if (web_process.getUrl() != null && !web_process.getUrl().trim().equalsIgnoreCase("")) {
            web_process.loadUrl( web_process.getUrl() );
        }
        // The spinner is hidden after a fixed 1000 ms, whether or not the reload has finished.
        new Handler().postDelayed(() -> refresh.setRefreshing(false), 1000);
    }

    /* Страница в Приложении */
    private class CustomWebViewClient_Enter extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        /* Не-http ссылки открываются во внешних приложениях */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the WebView load; returning false lets the WebView load http
            // and https URLs itself. A null url also falls through to false.
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                // When no installed app handles the URI, startActivity throws, and the catch shows
                // a snackbar instead.
                try { final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); view.getContext().startActivity(intent);
                } catch (Exception e) {Snackbar.make(findViewById(android.R.id.content), "Приложение банка недоступно", Snackbar.LENGTH_SHORT).setAction("Action", null).show();}
                return true;
            } else return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }


}
