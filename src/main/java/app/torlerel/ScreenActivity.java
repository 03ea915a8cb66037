package app.torlerel;

import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the plain screens: a portrait layout whose Toolbar (toolbar_screen) is the support
 * action bar, with a back arrow that goes back.
 */
abstract class ScreenActivity extends AppCompatActivity {

    /**
     * Call from onCreate after super. The layout must contain toolbar_screen, or the toolbar calls
     * below throw.
     */
    protected void setScreen(int layout) {
        setContentView(layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = findViewById(R.id.toolbar_screen);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back);
        // Back goes through the dispatcher, so registered back callbacks still run.
        toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
    }
}
