/*
 * Activity that reads a MIFARE Ultralight NFC tag and passes its first 16 pages to the rest of the
 * app as a local broadcast. A tag arrives through the launching intent or onNewIntent. The read
 * runs as a background task; its post-execute step broadcasts the pages, and onFinished closes the
 * activity.
 */
package net.zalsalio;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import net.zalsalio.simple.support.library.SupportActivity;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.tasks.Tasks;

@Layout(R.layout.nfc)
@Root(R.id.root)
public class NfcHandler extends SupportActivity {
    /**
     * Local broadcast action; its extras are EXTRA_PAYLOAD, the list of page buffers, and
     * EXTRA_TAG, the Tag itself.
     */
    public static final String INTENT_NFC_TAG = "net.zalsalio.INTENT_NFC_TAG";
    public static final String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";
    public static final String EXTRA_TAG = "EXTRA_TAG";
    @InflatableView(R.id.tvText)
    private TextView tvText;
    /**
     * Latest tag seen by onNewIntent, kept so the broadcast can include it after the background
     * read.
     */
    private Tag tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without NFC hardware the screen closes; with NFC switched off it only shows a notice and
        // reads nothing.
        if (mNfcAdapter == null) {
            Toast.makeText(this, R.string.nfc_not_installed, Toast.LENGTH_LONG).show();
            finish();
        } else if (!mNfcAdapter.isEnabled()) {
            tvText.setText(R.string.nfc_disabled);
        } else {
            onNewIntent(getIntent());
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Intents without NfcAdapter.EXTRA_TAG are ignored; a tag without Ultralight support shows
        // its description instead.
        if (extras != null) {
            if (extras.containsKey(NfcAdapter.EXTRA_TAG)) {
                tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                MifareUltralight mu = MifareUltralight.get(tag);
                if (mu != null) {
                    aquireData(mu);
                } else {
                    tvText.setText(getString(R.string.invalid_nfc_tag, tag.toString()));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void aquireData(final MifareUltralight mu) {
        Tasks.execute(new UiRunner(this) {
            List<ByteBuffer> pages;

            @Override
            protected void doInBackground() throws Exception {
                mu.connect();
                try {
                    pages = new LinkedList<>();

                    // each read returns 4 pages of 4 bytes
                    for (int i = 0; i < 16; i += 4) {
                        // readPages(i) returns 16 bytes starting at page i, so i = 0, 4, 8 and 12
                        // cover pages 0 to 15, and each reply is split into four 4-byte buffers,
                        // 16 in total.
                        byte[] rp = mu.readPages(i);
                        for (int p = 0; p < 4; p++) {
                            ByteBuffer buff = ByteBuffer.allocate(4);
                            buff.put(rp, p * 4, 4);
                            // put leaves the position at 4, so rewind moves it back to 0 and
                            // readers see all 4 bytes.
                            buff.rewind();
                            pages.add(buff);
                        }

                    }

                } finally {
                    // Closing in finally releases the tag connection even when a read throws.
                    mu.close();
                }
            }

            @Override
            protected void onError(Throwable throwable) {
                super.onError(throwable);
                Toast.makeText(NfcHandler.this, R.string.couldnt_read_tag_data, Toast.LENGTH_SHORT).show();
                throwable.printStackTrace();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The broadcast is sent only when the list was created; the LinkedList goes out as
                // a Serializable extra together with the stored tag.
                if (pages != null) {
                    Intent broadcast = new Intent(INTENT_NFC_TAG);
                    broadcast.putExtra(EXTRA_PAYLOAD, (Serializable) pages);
                    broadcast.putExtra(EXTRA_TAG, NfcHandler.this.tag);
                    LocalBroadcastManager.getInstance(NfcHandler.this).sendBroadcast(broadcast);
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // Closes the screen once the task is done.
                NfcHandler.this.finish();
            }
        });
    }
}
