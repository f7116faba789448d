/*
 * Message list for the driver, read from the local Sugar database and kept sorted newest first.
 * Each resume applies the current theme and refreshes: it starts MessageService with FORCE and
 * fetches the first page of messages, which are saved as unread before the list is rebuilt from
 * the database. New messages also arrive through a local broadcast and through the
 * IOnNewMessagesReceived callback, and both paths rebuild the list from storage. Menu actions
 * clear all messages or mark them read, then reload.
 */
package net.zalsalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.util.Comparator;
import java.util.List;

import net.zalsalio.classes.Message;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.service.MessageService;
import net.zalsalio.simple.support.library.SupportActivity;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.adapters.FilteredListAdapter;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

@Layout(R.layout.a_messages)
@Root(R.id.root)
public class AMessages extends SupportActivity implements SwipeRefreshLayout.OnRefreshListener, Message.IOnNewMessagesReceived {

    @InflatableView(R.id.lblNoMessages)
    private TextView lblNoMessages;
    @InflatableView(R.id.list)
    private ListView list;
    @InflatableView(R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created once in onCreate and reused; updateMessages swaps its items rather than creating a
     * new adapter.
     */
    private MessagesAdapter adapter;
    @InflatableView(com.google.android.gms.R.id.toolbar)
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar(toolbar);

        toolbar.setTitle(R.string.messages);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The read flag is cleared only on these in-memory objects and nothing is saved, so the
        // stored flags come back whenever updateMessages reloads from the database.
        List<Message> messages = SugarRecord.listAll(Message.class);
        for (Message message : messages) {
            message.read = false;
        }
        adapter = new MessagesAdapter(messages);
        // Compares b to a, which sorts in descending time order. For example a message at 10:05 is
        // listed above one at 09:30.
        adapter.setComparator(new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return b.getAt().compareTo(a.getAt());
            }
        });
        list.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme colours are applied on every resume, so a theme changed elsewhere shows up when
        // the user returns.
        getRoot().setBackgroundResource(ThemeEx.getCurrent().getBackgoundResId());
        lblNoMessages.setTextColor(getResources().getColor(ThemeEx.getCurrent().getPlainTextColor()));

        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Asks MessageService to run with FORCE set, in parallel with the direct fetch below. Its
        // results come back through onNewMessages.
        Intent service = new Intent(AMessages.this, MessageService.class);
        service.putExtra("FORCE", true);
        startService(service);
        String url = URLs.taxi("messagesFirst");
        SupportRequest.get(url).setListener(new ServiceResponceListener() {
            List<Message> messages;

            @Override
            protected void onProcessResult(SupportRequest request, Response response, ServiceResponce output) throws Exception {
                super.onProcessResult(request, response, output);
                // A TypeToken is needed because Gson cannot learn the element type of
                // List<Message> from a plain class literal.
                messages = SupportGson.get().fromJson(output.payload, new TypeToken<List<Message>>() {
                }.getType());
            }

            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                super.onPostProcess(request, response, output);
                // A missing or empty payload leaves messages null, so nothing is saved or redrawn.
                // The swipe spinner is still stopped in onComplete.
                if (messages != null) {
                    for (Message message : messages) {
                        message.read = false;
                    }
                    // Fetched messages are stored as unread in one transaction, then the list is
                    // rebuilt from the database rather than from this response.
                    SugarRecord.saveInTx(messages);
                    updateMessages();
                }
            }

            @Override
            protected void onComplete(SupportRequest request) {
                super.onComplete(request);
                swipeRefreshLayout.setRefreshing(false);
            }
        }).queue(this);
    }

    /**
     * Handles the local broadcast from MessageService. The extra is cast straight to a message
     * list, so the sender must put a Serializable List<Message> under EXTRA_MESSAGES.
     */
    @SingleActionLocalReceiver("MessageService.INTENT_MESSAGES")
    private void onNewMessages(Context context, Intent intent, BroadcastReceiver broadcastReceiver) {
        List<Message> newMessages = (List<Message>) intent.getSerializableExtra("EXTRA_MESSAGES");
        SugarRecord.saveInTx(newMessages);
        updateMessages();
    }

    /**
     * Always reloads every stored message, so the screen matches the database after any save or
     * delete. The empty label shows only when the table has no rows.
     */
    private void updateMessages() {
        List<Message> messages = SugarRecord.listAll(Message.class);
        lblNoMessages.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);

        adapter.setItems(messages);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions change the database directly. The reload below runs for every item,
        // including ones not handled here, before the superclass handles the selection.
        switch (item.getItemId()) {
            case R.id.itmClear:
                SugarRecord.deleteAll(Message.class);
                break;
            case R.id.itmMarkAsRead:
                Message.markAllRead();
                break;

        }
        updateMessages();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.messages, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMessagesReceived(List<Message> messages) {
        updateMessages();
    }

    /**
     * Binds each message to a row. The time caption is 8sp smaller than the configured font size;
     * for example 18sp text gives a 10sp caption. Read messages use the theme's read colour.
     */
    public class MessagesAdapter extends FilteredListAdapter<Message> {
        public MessagesAdapter(List<Message> items) {
            super(AMessages.this, R.layout.li_message, items);
        }

        @InflatableView(R.id.lblTime)
        TextView caption;
        @InflatableView(R.id.lblMessage)
        TextView message;

        @Override
        public void populateView(View convertView, Message item, int position) {
            super.populateView(convertView, item, position);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.getInstance().fontSizeSp - 8);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.getInstance().fontSizeSp);
            caption.setTextColor(AMessages.this.getResources().getColor(item.read ? ThemeEx.getCurrent().getMessageReadColorId() : ThemeEx.getCurrent().getPlainTextColor()));
            message.setTextColor(AMessages.this.getResources().getColor(item.read ? ThemeEx.getCurrent().getMessageReadColorId() : ThemeEx.getCurrent().getPlainTextColor()));

            caption.setText(Dates.ddEEEHHmm.format(item.getAt()));
            message.setText(item.message);
        }

        @Override
        public String getTypeface() {
            return "Roboto-Regular";
        }
    }

}
