/*
 * Displays the whole number stored under my_diamonds in the app_settings preferences, with 0 when
 * the key is absent.
 */
package app.torlerel;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the diamond count that MainActivity stores under my_diamonds.
 */
public class MydiamondsActivity extends ScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_mydiamonds);

        TextView count = findViewById(R.id.text_mydiamonds_count);
        // The count is read once here, so it does not change while the screen stays open.
        count.setText(String.valueOf(getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE).getInt("my_diamonds", 0)));
    }
}
