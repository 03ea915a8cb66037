package app.torlerel;

import android.os.Bundle;

/**
 * The privacy policy: what the app sends to its server.
 */
public class PrivacyActivity extends ScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The policy text is wholly in the layout; nothing is loaded at run time.
        setScreen(R.layout.activity_privacy);
    }
}
