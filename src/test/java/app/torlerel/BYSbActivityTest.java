package app.torlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Map;

public class BYSbActivityTest extends AppTest {

    /**
     * Opens the screen as user u7, username payer, buying 500 diamonds for 99. It presses the
     * given button, then the action of the snackbar that starts with the check notice, and the
     * tests then wait for the report.
     */
    private static BYSbActivity pay(int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BYSbActivity.class)
                .putExtra("sh_user_id", "u7").putExtra("sh_user_inst", "payer").putExtra("sh_diamonds", "500").putExtra("sh_cost", "99");
        BYSbActivity activity = open(BYSbActivity.class, intent).get();
        click(activity, button);
        assertTrue(snackAction(activity).startsWith("Все платежи проверяются"));
        return activity;
    }

    @Test
    public void yesReportsThePaymentUncheckedAndOkCloses() {
        // Registers payer first; the 15 checked at the end matches what a new user holds in the
        // other tests, so neither report credits diamonds.
        ask("action", "get_user", "id_inst", "payer");
        String[] ways = {"SBER", "BAL"};
        int[] buttons = {R.id.button_done_sb, R.id.button_done_bal};
        for (int i = 0; i < 2; i++) {
            BYSbActivity activity = pay(buttons[i]);
            // reported is an effectively final copy for the lambda: pass i waits for the (i+1)-th
            // recorded payment.
            int reported = i + 1;
            waitFor(() -> backend.payments.size() == reported);
            Map<String, String> payment = backend.payments.get(i);
            assertEquals(ways[i], payment.get("tp"));
            assertEquals("u7 payer 500 99", payment.get("user_id") + " " + payment.get("user_inst") + " " + payment.get("diamonds") + " " + payment.get("cost"));

            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog done = ShadowDialog.getLatestDialog();
            done.findViewById(R.id.button_paydone_ok).performClick();
            assertTrue(activity.isFinishing());
            // Clears the recorded dialogs so the next pass's wait can only see its own dialog.
            ShadowDialog.reset();
        }
        assertEquals(15, backend.users.get("payer").diamonds);
    }

    @Test
    public void anAnswerWithoutSuccessShowsTheError() throws IOException {
        // From here every request gets the plain body "error".
        serveRaw("error");
        BYSbActivity activity = pay(R.id.button_done_sb);
        String error = activity.getString(R.string.error_paydata);
        waitFor(() -> showing(activity, error));
    }
}
