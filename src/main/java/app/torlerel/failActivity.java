package app.torlerel;

import android.os.Bundle;

/**
 * Says that the feature is unavailable; MainActivity opens it from a feature button when the
 * settings lack full_app.
 */
public class failActivity extends ScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only shows the layout's message; this screen offers no action.
        setScreen(R.layout.activity_fail);
    }
}
