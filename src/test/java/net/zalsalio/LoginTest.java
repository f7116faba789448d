/*
 * Drives the login screen against a mock dispatch server and checks each outcome of a login. A
 * success moves on to the main screen after the form fields are posted and the driver's topics are
 * subscribed. A refusal or an unreachable server leaves the form visible, with the server's
 * message or a snackbar. A blocked driver gets a dialog with the reason, and a denied phone-state
 * permission brings up a request dialog.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.controller.Controller;
import net.zalsalio.messaging.Subscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerCase {
    private ALogin login;

    @Before
    public void setUp() throws Exception {
        // The dispatch starts with no replies, so every query answers 404 until a test sets one
        // with reply or answer.
        start(new MockDispatch());
    }

    /**
     * Launches a fresh login screen, fills the fixed login 101 and the given password, and taps
     * the button; later assertions read these back from the recorded request.
     */
    private void logIn(String password) {
        login = host.launch(new Intent(host.app, ALogin.class));
        ((TextView) login.findViewById(R.id.login_edtLogin)).setText("101");
        ((TextView) login.findViewById(R.id.login_edtPassword)).setText(password);
        login.findViewById(R.id.login_btnLogin).performClick();
    }

    @Test
    public void driverIsSavedSubscribedAndTakenToTheMainScreen() throws Exception {
        server.reply("login", 200, MockDispatch.DRIVER);
        logIn("1234");

        // The result of host.next is dereferenced here, so if no screen starts within 5000 ms the
        // test fails with an exception rather than an assertion message.
        assertEquals(AMain.class.getName(), host.next(login, 5000).getComponent().getClassName());
        RecordedRequest request = server.last("login");
        assertEquals("101", MockDispatch.form(request, "login"));
        // The password is not posted as typed: for the input 1234 the form carries this fixed
        // 32-hex-digit value, so any change to how passwords are encoded breaks this check.
        assertEquals("81aaec388138a8a2b5d0e79943c660c6", MockDispatch.form(request, "password"));
        assertEquals("1", MockDispatch.form(request, "version"));
        assertEquals("Иванов Иван", Controller.getInstance().getDriver().fio);
        // The topic names are driver. plus the id 101 and channel. plus the ch value 1, both taken
        // from MockDispatch.DRIVER.
        assertTrue(Subscriber.getInstance(host.app).isSubscribedTo("driver.101"));
        assertTrue(Subscriber.getInstance(host.app).isSubscribedTo("channel.1"));
    }

    @Test
    public void refusalShowsTheServersMessageAndTheFormAgain() throws Exception {
        // Builds a 403 body with error -1, this message text and a null payload, so the screen has
        // a server message to show.
        server.answer("login", 403, -1, "Неверный пароль", "null");
        logIn("1");

        // Getting null back within 3000 ms means the login screen did not move on.
        assertNull(host.next(login, 3000));
        assertTrue(Host.dialogTexts().contains("Неверный пароль"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnlLogin).getVisibility());
    }

    @Test
    public void blockedDriverIsToldWhy() throws Exception {
        // Inserts the block flag b and the reason br before llt in the driver JSON; the replace
        // only takes effect while DRIVER still contains the exact text "llt":3.
        server.reply("login", 200, MockDispatch.DRIVER.replace("\"llt\":3", "\"b\":1,\"br\":\"Долг\",\"llt\":3"));
        logIn("1234");
        // Waits for a dialog rather than for a next screen, because a blocked driver is not
        // expected to move on.
        host.runUntil(() -> Host.dialog() != null, 5000);

        assertTrue(Host.dialogTexts().contains(login.getString(R.string.you_are_blocked)));
        assertTrue(Host.dialogTexts().contains(login.getString(R.string.block_reason, "Долг")));
    }

    @Test
    public void noConnectionIsReportedOnTheForm() throws Exception {
        // Port 1 on the loopback address makes the connection fail; host is replaced before logIn
        // so that the launch goes through a Host built on this URL.
        host = new Host("http://127.0.0.1:1/taxi/");
        logIn("1234");
        host.runUntil(() -> login.findViewById(android.support.design.R.id.snackbar_text) != null, 5000);

        TextView snackbar = (TextView) login.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar must name the unreachable address.
        assertTrue(snackbar.getText().toString().contains("127.0.0.1"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.pnlLogin).getVisibility());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheServerIsNamed() throws Exception {
        host = new Host("http://127.0.0.1:8080/taxi/");
        // Denying READ_PHONE_STATE before the launch is what makes the screen show the permission
        // request on start.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        login = host.launch(new Intent(host.app, ALogin.class));

        assertTrue(Host.dialogTexts().contains(login.getString(R.string.a_login_request_permissions)));
        assertEquals("Локальный", ((TextView) login.findViewById(R.id.lbl_server)).getText().toString());
    }
}
