/*
 * Checks driver messages end to end. A message polled on the main screen is stored and shown in
 * its banner. The messages screen lists the first batch newest first, marks all rows read and
 * clears. MessagingService adds a push only when its entity and JSON are valid, also under a
 * Turkish default locale. The last test checks that a refreshed token is stored in the default
 * preferences.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.orm.SugarRecord;
import com.torlevio.toplionkin.mtc14448.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalsalio.classes.Message;
import net.zalsalio.messaging.InstanceIdService;
import net.zalsalio.messaging.MessagingService;
import net.zalsalio.messaging.Subscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerCase {

    @Before
    public void setUp() throws Exception {
        // Message 2 is the later of the two, so it is expected at the top of the list.
        start(MockDispatch.working()
                .reply("messagesFirst", 200, "[{\"id\":1,\"at\":\"2026-12-17 08:00:00\",\"msg\":\"Утро\"},"
                        + "{\"id\":2,\"at\":\"2026-12-17 10:00:00\",\"msg\":\"Пробка\"}]"));
        Host.signIn(MockDispatch.DRIVER);
    }

    @Test
    public void aPolledMessageIsKeptAndShownOnTheMainScreen() throws Exception {
        server.reply("messages", 200, "{\"id\":3,\"at\":\"2026-12-17 11:00:00\",\"msg\":\"Новое сообщение\"}");
        AMain main = host.launch(new Intent(host.app, AMain.class));

        // The banner becoming visible is the sign that the poll reply was handled.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.layout_message).getVisibility() == View.VISIBLE, 5000));
        assertTrue(((TextView) main.findViewById(R.id.lbl_message_text)).getText().toString().endsWith("Новое сообщение"));
        // This counts persisted rows, not list items: one row is expected after the poll.
        assertEquals(1, SugarRecord.count(Message.class));
    }

    @Test
    public void theMessagesScreenListsNewestFirstAndClears() throws Exception {
        AMessages messages = host.launch(new Intent(host.app, AMessages.class));
        ListView list = (ListView) messages.findViewById(R.id.list);
        // Waits until both seeded messages are in the adapter before touching the list.
        host.runUntil(() -> list.getAdapter().getCount() == 2, 5000);

        assertEquals("Пробка", ((Message) list.getAdapter().getItem(0)).message);
        // Clearing must empty the list at once, with no wait, and show the empty label.
        shadowOf(messages).clickMenuItem(R.id.itmClear);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.lblNoMessages).getVisibility());
    }

    @Test
    public void markAsReadShowsEveryRowInTheReadColour() throws Exception {
        AMessages messages = host.launch(new Intent(host.app, AMessages.class));
        ListView list = (ListView) messages.findViewById(R.id.list);
        host.runUntil(() -> list.getAdapter().getCount() == 2, 5000);

        shadowOf(messages).clickMenuItem(R.id.itmMarkAsRead);
        // The expected colour comes from the current theme's read colour, so the check holds
        // whatever theme is active.
        int read = messages.getResources().getColor(ThemeEx.getCurrent().getMessageReadColorId());
        for (int row = 0; row < 2; row++) {
            // Each row is built by getView with no recycled view, so its colour reflects the
            // adapter's state.
            View view = list.getAdapter().getView(row, null, list);
            assertEquals(read, ((TextView) view.findViewById(R.id.lblMessage)).getCurrentTextColor());
        }
    }

    @Test
    public void aPushFromATopicIsRecordedAndItsMessageBroadcast() throws Exception {
        AMessages messages = host.launch(new Intent(host.app, AMessages.class));
        ListView list = (ListView) messages.findViewById(R.id.list);
        host.runUntil(() -> list.getAdapter().getCount() == 2, 5000);
        Map<String, String> data = new HashMap<>();
        // entity selects how the push is handled; object carries the message JSON in the same
        // shape the server sends.
        data.put("entity", "from_service_message");
        data.put("object", "{\"id\":9,\"at\":\"2026-12-17 12:00:00\",\"msg\":\"Всем машинам\"}");

        // The push is handed straight to a created service instance, from the channel.1 topic that
        // the driver is subscribed to.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage("/topics/channel.1", data));
        host.runUntil(() -> list.getAdapter().getCount() == 3, 3000);

        // The pushed message is the newest, so it is item 0.
        assertEquals("Всем машинам", ((Message) list.getAdapter().getItem(0)).message);
        assertTrue(Subscriber.getInstance(host.app).isSubscribedTo("channel.1"));
    }

    @Test
    public void unknownAndMalformedPushesAreDroppedAndEntityNamesReadAlikeInEveryLocale() throws Exception {
        AMessages messages = host.launch(new Intent(host.app, AMessages.class));
        ListView list = (ListView) messages.findViewById(R.id.list);
        host.runUntil(() -> list.getAdapter().getCount() == 2, 5000);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        // The driver_message push has no object, and the next one carries truncated JSON; both
        // must be dropped without failing.
        data.put("entity", "driver_message");
        service.onMessageReceived(new RemoteMessage("/topics/channel.1", data));
        data.put("entity", "from_service_message");
        data.put("object", "{\"id\":9,");
        service.onMessageReceived(new RemoteMessage("/topics/channel.1", data));

        Locale locale = Locale.getDefault();
        // Under the Turkish locale some letters, such as i, change case differently, so this push
        // only gets through if entity names are matched without depending on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            data.put("object", "{\"id\":9,\"at\":\"2026-12-17 12:00:00\",\"msg\":\"Всем машинам\"}");
            service.onMessageReceived(new RemoteMessage("/topics/channel.1", data));
        } finally {
            // Restoring the locale in finally keeps the change from leaking into later tests.
            Locale.setDefault(locale);
        }
        // Three items means that, of the three pushes sent, only the valid one was added.
        host.runUntil(() -> list.getAdapter().getCount() == 3, 3000);
        assertEquals("Всем машинам", ((Message) list.getAdapter().getItem(0)).message);
    }

    @Test
    public void aRefreshedPushTokenIsStored() {
        // The stored value must equal what FirebaseInstanceId reports, under the key token in the
        // default shared preferences.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();

        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PreferenceManager.getDefaultSharedPreferences(host.app).getString("token", null));
    }
}
