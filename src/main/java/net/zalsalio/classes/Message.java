/*
 * Holds a text message stored in the messages table, with Gson mapping the msg key to its text.
 * markAllRead flags every stored row through Sugar ORM, and the formatters render the parsed time
 * either for a dialog or, with an R or U read marker, for logs. IOnNewMessagesReceived is the
 * callback shape for handing over a batch of new messages.
 */
package net.zalsalio.classes;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.zalsalio.classes.support.SerializableKey;
import net.zalsalio.simple.support.library.utils.Dates;

@Table(name = "messages")
public class Message extends SerializableKey {
    private static final String MP3_NEW_MESSAGE_RECEIVED = "newMessageReceived.mp3";
    private String at;
    @SerializedName("msg")
    public String message;
    public Integer car;
    /**
     * Stored with the message; the server sends none, so every parsed message starts unread.
     */
    public boolean read = false;

    /**
     * Sets read on every stored message and saves them.
     */
    public static void markAllRead() {
        List<Message> messages = SugarRecord.listAll(Message.class);
        Iterator<Message> messageIterator = messages.iterator();
        while (messageIterator.hasNext())
            messageIterator.next().read = true;
        // Writes the whole list in a single transaction rather than one save per row.
        SugarRecord.saveInTx(messages);
    }

    public Timestamp getAt() {
        return Timestamp.valueOf(at);
    }

    public String dialogMessage() {
        // Date line, a blank line, then the message text.
        return Dates.ddEEEHHmm.format(getAt()) + "\n\n" + message;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s - %s(%s)", Dates.yyyyMMddHHmmss.format(at), message, read ? "R" : "U");
    }


    /**
     * Receives each newly received batch as one list.
     */
    public interface IOnNewMessagesReceived {
        void onMessagesReceived(List<Message> list);
    }
}
