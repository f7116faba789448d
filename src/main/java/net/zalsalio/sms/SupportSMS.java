/*
 * Sends a text message through the default SmsManager and reports its progress with toasts. send
 * attaches one broadcast PendingIntent for each action constant, and these fire when the message
 * is sent and when it is delivered. Two instance methods are marked with SingleActionLocalReceiver
 * for those same actions. Each one maps the receiver's result code to a string resource and shows
 * it.
 */
package net.zalsalio.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;

public class SupportSMS {
    public static final String INTENT_SMS_SENT = "INTENT_SMS_SENT";
    public static final String INTENT_SMS_DELIVERED = "INTENT_SMS_DELIVERED";

    public static void send(final Context context, final String number, final String text){
        PendingIntent sentPI;
        PendingIntent deliveredPI;

            // Both use request code 0 and flags 0, but the two Intents differ by action, so they
            // give separate PendingIntents; a repeated send reuses the existing one for the same
            // action.
            sentPI = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_SMS_SENT), 0);
            deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_SMS_DELIVERED), 0);

        SmsManager sm = SmsManager.getDefault();
        // A null service centre address means the default one is used; the sent and delivery
        // reports come back through the two PendingIntents.
        sm.sendTextMessage(number, null, text, sentPI, deliveredPI);
    }

    @SingleActionLocalReceiver(value = INTENT_SMS_SENT)
    private void onSmsSentIntent(final Context context, final Intent intent, final BroadcastReceiver receiver) {
        int message = 0;
        // Only the listed SmsManager errors get their own text; any other code falls back to the
        // generic failure message.
        switch (receiver.getResultCode()) {
            case Activity.RESULT_OK:
                message = R.string.message_sent;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                message = R.string.message_generic_failure;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                message = R.string.message_no_service;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                message = R.string.message_null_pdu;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                message = R.string.message_radio_offline;
                break;
            default:
                message = R.string.message_generic_failure;
                break;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @SingleActionLocalReceiver(value = INTENT_SMS_DELIVERED)
    private void onSmsDeliveredIntent(final Context context, final Intent intent, final BroadcastReceiver receiver) {
        int message = 0;
        switch (receiver.getResultCode()) {
            case Activity.RESULT_OK:
                message = R.string.message_received;
                break;

            case Activity.RESULT_CANCELED:
                message = R.string.message_error_while_delivering;
                break;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
