package app.torlerel;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;

public class SupportActivityTest extends AppTest {

    private static void send(SupportActivity activity, String text, String email) {
        ((EditText) activity.findViewById(R.id.edit_support_text)).setText(text);
        ((EditText) activity.findViewById(R.id.edit_support_email)).setText(email);
        click(activity, R.id.button_support_send);
    }

    @Test
    public void checksTheFormInOrderThenSends() {
        user("someone", false);
        SupportActivity activity = start(SupportActivity.class);
        send(activity, " ", "");
        assertEquals("Введите текст обращения!", snack(activity));
        send(activity, "Помогите", " ");
        assertEquals("Укажите ваш email", snack(activity));
        send(activity, "Помогите", "user@mail");
        assertEquals("Укажите корректный email", snack(activity));
        send(activity, "Помогите", "user.mail.ru");
        assertEquals("Укажите корректный email", snack(activity));

        send(activity, "Помогите", "user@mail.ru");
        waitFor(() -> backend.messages.size() == 1);
        assertEquals("Помогите user@mail.ru someone", backend.messages.get(0).get("message") + " " + backend.messages.get(0).get("email") + " " + backend.messages.get(0).get("id_inst"));
        waitFor(() -> showing(activity, "Cообщение отправлено!\nМы свяжемся с вами по email"));
        later(2500);
        waitFor(activity::isFinishing);
    }
}
