package app.torlerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Test helpers: the backend stand-in on app_main_site's port, settings, the looper and snackbars. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendStub backend;
    private HttpServer raw;

    @Before
    public void startBackend() throws IOException {
        backend = new BackendStub(port(), "blocked_user");
    }

    @After
    public void stopServers() {
        if (raw != null) raw.stop(0);
        else backend.stop();
    }

    /** Replaces the stand-in with a server that gives every request the same answer. */
    protected void serveRaw(String answer) throws IOException {
        stopServers();
        raw = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
        raw.createContext("/", exchange -> {
            // The request body is read fully before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        raw.start();
    }

    /** Hands the stand-in one form as the app would send it, and returns its answer. */
    protected String ask(String... pairs) {
        Map<String, String> form = new HashMap<>();
        // Arguments are key and value in turn. An odd count throws on the last key, and a repeated
        // key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        return backend.answer(form);
    }

    static int port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_main_site)).getPort();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.app_settings), 0);
    }

    /** Stores the username, and full_app when asked: tests begin behind the full-version check. */
    static void user(String name, boolean fullApp) {
        SharedPreferences.Editor editor = prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.app_username), name);
        if (fullApp) editor.putString("full_app", "1");
        // commit, not apply, so the values are written before the activity under test reads them.
        editor.commit();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static <T extends Activity> T start(Class<T> type) {
        return open(type, null).get();
    }

    /** Runs the main looper until the condition holds, while Volley's answers arrive (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // 1000 rounds of about 10 ms each give the 10 s limit. The real sleep lets Volley's worker
        // threads deliver their answers.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // The final check decides, so a condition that turns true in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // 300 ms lets posted work from the click run before the test looks.
        later(300);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The text of the newest snackbar on the activity's screen, or "" without one. Then waits until
     * it has gone: the snackbar manager holds a waiting snackbar only weakly, so the next one must
     * not have to wait.
     */
    static String snack(Activity activity) {
        // One second lets a posted snackbar appear and finish its entry animation.
        later(1000);
        List<TextView> found = snackViews(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, new ArrayList<>());
        if (found.isEmpty()) return "";
        // Waiting past the snackbar's display time dismisses it before the next one is shown.
        later(3500);
        return found.get(found.size() - 1).getText().toString();
    }

    /** Whether a snackbar with this text is on the activity's screen now. */
    static boolean showing(Activity activity, String text) {
        for (TextView view : snackViews(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, new ArrayList<>()))
            if (view.getText().toString().equals(text)) return true;
        return false;
    }

    /** Presses the newest snackbar's action button and returns that snackbar's text. */
    static String snackAction(Activity activity) {
        later(1000);
        View decor = activity.getWindow().getDecorView();
        List<TextView> texts = snackViews(decor, com.google.android.material.R.id.snackbar_text, new ArrayList<>());
        List<TextView> actions = snackViews(decor, com.google.android.material.R.id.snackbar_action, new ArrayList<>());
        // Throws when no visible action button exists, which fails the test.
        actions.get(actions.size() - 1).performClick();
        later(300);
        return texts.get(texts.size() - 1).getText().toString();
    }

    private static List<TextView> snackViews(View view, int id, List<TextView> found) {
        // Only visible views count. The walk is depth-first in layout order, so callers take the
        // last match as the newest.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) snackViews(((ViewGroup) view).getChildAt(i), id, found);
        return found;
    }
}
