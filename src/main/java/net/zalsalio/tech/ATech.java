/*
 * Drives a technician's screen for checking cars tagged with MIFARE Ultralight NFC stickers. A
 * scan arrives as a local broadcast, the int in page 15 is taken as the car id, and fetchInfo
 * loads and shows that car, recording a tech check at once when swAction is on. The number picker
 * writes a new id back to page 15 of the last scanned tag on the Tasks pool. Separate requests
 * keep the med-check tie switch in step with the server and fill the list of recent checks on
 * swipe refresh. carInfo and mifareUltralight are the state these paths share, and hideActions
 * resets the screen to waiting for a tag.
 */
package net.zalsalio.tech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.torlevio.toplionkin.mtc14448.R;
import com.orm.SugarRecord;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import net.zalsalio.classes.Tech;
import net.zalsalio.classes.support.IntBool;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.ToolbarActivity;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.anotations.Root;
import net.zalsalio.simple.support.library.anotations.WithToolbar;
import net.zalsalio.simple.support.library.recycler.view.RecyclerViewAdapter;
import net.zalsalio.simple.support.library.tasks.UiRunner;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.simple.support.library.utils.Imploder;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Codes;
import net.zalsalio.utils.URLs;

import okhttp3.FormBody;
import okhttp3.Response;

/**
 * The InflatableView fields are used right after super.onCreate, so the base activity has bound
 * them to these layout ids by then.
 */
@Layout(R.layout.a_tech)
@Root(R.id.root)
@WithToolbar(id = com.google.android.gms.R.id.toolbar)
public class ATech extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener {

    @InflatableView(R.id.pnlCarData)
    View pnlCarData;
    @InflatableView(R.id.btnSetCheck)
    TextView btnSetCheck;
    @InflatableView(R.id.btnWriteNr)
    View btnWriteNr;
    @InflatableView(R.id.tvID)
    TextView tvID;
    @InflatableView(R.id.tvCarInfo)
    TextView tvCarInfo;
    @InflatableView(R.id.tvMore)
    TextView tvMore;
    @InflatableView(R.id.progress)
    ProgressBar progressBar;
    @InflatableView(R.id.tvWaitingTag)
    TextView tvWaitingTag;
    @InflatableView(com.google.android.gms.R.id.toolbar)
    Toolbar toolbar;
    @InflatableView(R.id.lblToolbarTitle)
    TextView lblToolbarTitle;
    @InflatableView(R.id.lblToolbarSubtitle)
    TextView lblToolbarSubtitle;
    @InflatableView(R.id.swTieToMedCheck)
    SwitchCompat swTieToMedCheck;
    @InflatableView(R.id.swipe)
    SwipeRefreshLayout swipeRefreshLayout;
    @InflatableView(R.id.list)
    RecyclerView list;
    @InflatableView(R.id.tableOps)
    TableLayout tableOps;
    @InflatableView(R.id.tvChecks)
    private TextView tvChecks;
    @InflatableView(R.id.swAction)
    SwitchCompat swAction;

    /**
     * Holds the car from the last successful fetchInfo and is null while waiting for a tag;
     * addTechCheck dereferences it, so it must be set before that call.
     */
    private CarInfo carInfo = null;

    private byte[] payload;
    /**
     * These hold the last scanned tag and its Ultralight handle, so a write from onWriteNfcTag
     * always goes to whichever tag was scanned most recently.
     */
    private Tag tag;
    private MifareUltralight mifareUltralight;

    /**
     * Receives scans over the local broadcast "net.zalsalio.INTENT_NFC_TAG", which is registered in
     * onCreate. The extras carry the tag and its pages as a list of ByteBuffers.
     */
    private BroadcastReceiver nfcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The pages arrive as a list and index 15 is read as page 15, so the list must hold at
            // least 16 entries.
            List<ByteBuffer> pages = (List<ByteBuffer>) intent.getSerializableExtra("EXTRA_PAYLOAD");
            tag = intent.getParcelableExtra("EXTRA_TAG");

            if (tag == null) {
                Toast.makeText(context, R.string.unknown_tag, Toast.LENGTH_SHORT).show();
            } else {

                // MifareUltralight.get returns null for tags without that technology; such a tag
                // leaves mifareUltralight null, so a later write fails its assertion.
                mifareUltralight = MifareUltralight.get(tag);
                if (mifareUltralight == null) {
                    Toast.makeText(context, R.string.tag_not_mifareul, Toast.LENGTH_SHORT).show();
                } else {
                    ByteBuffer data = pages.get(15);
                    // getInt reads four bytes from the buffer's current position in the buffer's
                    // byte order; under big-endian order the bytes 00 00 04 D2 written by
                    // onWriteNfcTag read back as 1234.
                    int id = data.getInt();
                    fetchInfo(id);
                }
            }

        }
    };

    private void fetchInfo(int id) {
        // The car panel and spinner appear before the request finishes, and the listener callbacks
        // below fill them in or blank them.
        progressBar.setVisibility(View.VISIBLE);
        tvWaitingTag.setVisibility(View.GONE);
        tvID.setText(String.valueOf(id));
        pnlCarData.setVisibility(View.VISIBLE);
        btnWriteNr.setVisibility(View.VISIBLE);
        tableOps.setVisibility(View.VISIBLE);


        String url = URLs.taxi("techInfo&id=%d", id);

        SupportRequest.get(url).setListener(new ServiceResponceListener() {
            @Override
            protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce serviceResponce) throws Exception {
                super.onProcessResult(supportRequest, response, serviceResponce);
                // A non-OK status stops before parsing and carries the server's message as the
                // error, so carInfo keeps whatever value it held before.
                if (response.code() != Codes.OK) {
                    throw new IllegalArgumentException(serviceResponce.message);
                }
                GsonBuilder builder = SupportGson.getBuilder();
                // IntBool fields need their own adapter, registered on this builder before
                // create() builds the Gson used for CarInfo.
                builder.registerTypeAdapter(IntBool.class, new IntBool.Serializer());
                carInfo = builder.create().fromJson(serviceResponce.payload, CarInfo.class);
            }

            @Override
            protected void onError(SupportRequest supportRequest, Throwable error) {
                super.onError(supportRequest, error);
                tvCarInfo.setText("-");
                tvMore.setVisibility(View.GONE);
                btnSetCheck.setEnabled(false);
            }

            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce serviceResponce) {
                super.onPostProcess(request, response, serviceResponce);
                // The set-check button works only when a car is loaded, because addTechCheck reads
                // carInfo.id.
                btnSetCheck.setEnabled(carInfo != null);
                if (carInfo == null) {
                    tvCarInfo.setText("-");
                    tvMore.setVisibility(View.GONE);
                } else {
                    tvCarInfo.setText(String.format("%s - %s - %s", carInfo.govNr, carInfo.model, carInfo.color));
                    Imploder imploder = new Imploder(",");
                    // A null IntBool adds nothing, so the car is flagged only when allowed is
                    // explicitly false or ignoreMedCheck is explicitly true.
                    if (carInfo.allowed != null && !carInfo.allowed.getValue()) {
                        imploder.add("Не разрешен");
                    }
                    if (carInfo.ignoreMedCheck != null && carInfo.ignoreMedCheck.getValue()) {
                        imploder.add("Игнорирует проверку");
                    }
                    if (carInfo.blockReason != null && !carInfo.blockReason.isEmpty()) {
                        imploder.add(carInfo.blockReason);
                    }
                    String text = imploder.getString();
                    // tvMore is hidden whenever the joined notes come back empty.
                    tvMore.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                    tvMore.setText(text);


                    Imploder checks = new Imploder("\n");
                    // Each of the four document dates becomes one line, showing either the
                    // formatted date or the matching "no ..." string when the server sent none.
                    checks.add(carInfo.insurance == null ? getString(R.string.no_insurance) : getString(R.string.insurance_date, Dates.ddMMMMHHmm.format(carInfo.insurance)));
                    checks.add(carInfo.to == null ? getString(R.string.no_to) : getString(R.string.to_date, Dates.ddMMMMHHmm.format(carInfo.to)));
                    checks.add(carInfo.licence == null ? getString(R.string.no_licence) : getString(R.string.licence_date, Dates.ddMMMMHHmm.format(carInfo.licence)));
                    checks.add(carInfo.metrology == null ? getString(R.string.no_metrology) : getString(R.string.metrology_date, Dates.ddMMMMHHmm.format(carInfo.metrology)));
                    tvChecks.setText(checks.getString());

                    // With swAction on, a successful scan records the tech check at once, without
                    // a tap on btnSetCheck.
                    if (swAction.isChecked())
                        addTechCheck(carInfo);
                }
            }

            @Override
            protected void onComplete(SupportRequest request) {
                super.onComplete(request);
                progressBar.setVisibility(View.GONE);
            }
        }).queue(this);
    }

    /**
     * Dismisses the current car and returns the screen to waiting for the next tag.
     */
    @ClickHandler(2131755143)
    private void onClickOk(View view) {
        hideActions();
    }


    @ClickHandler(R.id.btnSetCheck)
    private void setTechCheck(View view) {
        addTechCheck(carInfo);
    }

    private void addTechCheck(CarInfo carInfo) {
        // The button stays disabled while the POST is in flight, which stops repeated taps from
        // sending duplicates; onComplete turns it back on, reloads the list so the new check
        // shows, and clears the car.
        btnSetCheck.setEnabled(false);
        String url = URLs.taxi("addTechCheck");
        // This needs a non-null carInfo, and its id field is the only form value sent.
        FormBody body = new FormBody.Builder()
                .add("id", String.valueOf(carInfo.id))
                .build();
        SupportRequest.post(url, body).setListener(new ServiceResponceListener() {
            @Override
            protected void onComplete(SupportRequest request) {
                super.onComplete(request);
                onRefresh();
                hideActions();
                btnSetCheck.setEnabled(true);
            }
        }).queue(this);
    }

    @ClickHandler(R.id.btnWriteNr)
    private void onClickWriteNr(View view) {
        // The picker allows whole numbers from 0 to 9999 with no decimal or sign buttons, and the
        // chosen value becomes the id written to the tag.
        final NumberPickerBuilder npb = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light);
        npb.setDecimalVisibility(View.GONE);
        npb.setCurrentNumber(0);
        npb.setPlusMinusVisibility(View.GONE);
        npb.setMinNumber(new BigDecimal(0));
        npb.setMaxNumber(new BigDecimal(9999));
        npb.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                // Negative results are dropped, so only values from 0 to 9999 can reach the tag.
                if (!isNegative)
                    ATech.this.onWriteNfcTag(number.intValue());
            }
        });

        npb.show();
    }

    /**
     * Resets the screen to its waiting state and drops carInfo; it runs at start-up, after OK,
     * after a tech check and after a tag write.
     */
    private void hideActions() {
        pnlCarData.setVisibility(View.GONE);
        tableOps.setVisibility(View.GONE);
        btnWriteNr.setVisibility(View.GONE);
        tvWaitingTag.setVisibility(View.VISIBLE);
        carInfo = null;
    }

    private void onWriteNfcTag(final int code) {
        // The tag I/O runs on the shared Tasks pool because the NFC connect and write calls block
        // and must stay off the UI thread.
        Tasks.execute(new UiRunner(this) {
            @Override
            protected void doInBackground() throws Exception {
                // The assertion fails unless the last scanned tag was an Ultralight.
                Assert.assertNotNull(mifareUltralight);
                // An Ultralight page is four bytes, which is what writePage takes; putInt stores
                // the code big-endian, so 1234 becomes 00 00 04 D2, the same layout the receiver
                // reads from page 15.
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.putInt(code);
                ((Buffer) byteBuffer).rewind();

                // The tag must still be in range; close sits in finally so the connection is
                // released even when the write fails or passes the 5000 ms timeout.
                mifareUltralight.connect();
                try {
                    mifareUltralight.setTimeout(5000);
                    mifareUltralight.writePage(15, byteBuffer.array());
                } finally {
                    mifareUltralight.close();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Toast.makeText(ATech.this, R.string.wrote_to_tag_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onError(Throwable throwable) {
                super.onError(throwable);
                Toast.makeText(ATech.this, R.string.couldnt_write_to_tag, Toast.LENGTH_SHORT).show();
                throwable.printStackTrace();
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // Returns the screen to waiting for a tag once the write has ended.
                hideActions();
            }
        });
    }

    @Override
    protected String getFont() {
        // This is the font name handed to ToolbarActivity for this screen.
        return "Roboto-Regular";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Deletes every stored Tech record on leaving, and onCreate asserts that one exists, so
        // one must be saved again before this screen can open.
        SugarRecord.deleteAll(Tech.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The technician whose name fills the toolbar subtitle comes from the first stored Tech
        // record.
        Tech tech = SugarRecord.first(Tech.class);
        Assert.assertNotNull(tech);
        lblToolbarTitle.setText(R.string.taxi48_tech_auth);
        lblToolbarSubtitle.setText(tech.fio);

        // The receiver stays registered from here until onDestroy, so scans still arrive while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(nfcReceiver, new IntentFilter("net.zalsalio.INTENT_NFC_TAG"));
        hideActions();

        TechCheckPresenter presenter = new TechCheckPresenter();

        list.setItemAnimator(new DefaultItemAnimator());
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list, which onRefresh below fills with the server's
        // checks.
        list.setAdapter(new RecyclerViewAdapter<TechCheck>(this, new LinkedList<TechCheck>(), presenter));

        // A click listener, not a checked-change listener, is used so only user taps send
        // setMedCheckTie; the setChecked calls made from server replies start no new request.
        swTieToMedCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMedCheckTie(new IntBool(swTieToMedCheck.isChecked()));
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
        onRefresh();
    }

    private void setMedCheckTie(final IntBool checked) {
        String url = URLs.taxi("setMedCheckTie&value=%d", checked.value);
        SupportRequest.get(url).setListener(new ServiceResponceListener() {
            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce serviceResponce) {
                super.onPostProcess(request, response, serviceResponce);
                // On success the switch takes the requested state, and otherwise it flips back; a
                // tap that turned it on and then failed sets it off again.
                swTieToMedCheck.setChecked(response.code() == Codes.OK ? checked.getValue() : !swTieToMedCheck.isChecked());
            }
        }).queue(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the tie from the server each time the screen returns to the front, overriding
        // the switch's local state.
        updateMedCheckTie();
    }

    private void updateMedCheckTie() {
        String url = URLs.taxi("outMedCheckTie");
        SupportRequest.get(url).setListener(new ServiceResponceListener() {
            @Override
            protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce serviceResponce) throws Exception {
                super.onProcessResult(supportRequest, response, serviceResponce);
                // An absent or JSON-null payload is rejected here, before onPostProcess reads it
                // with getAsString.
                if (serviceResponce.payload == null || serviceResponce.payload.isJsonNull()) {
                    throw new RuntimeException("Пустые данные в возврате о привязке тех проверки");
                }
            }

            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce serviceResponce) {
                super.onPostProcess(request, response, serviceResponce);
                IntBool result = IntBool.parse(serviceResponce.payload.getAsString());
                swTieToMedCheck.setChecked(result.getValue());
            }
        }).queue(this);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, and the screen's own progress bar shows the load
        // instead.
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.VISIBLE);
        String url = URLs.taxi("fetchChecks");
        SupportRequest.get(url).setListener(new ServiceResponceListener() {

            // This field carries the parsed list from onProcessResult to onPostProcess within one
            // request.
            List<TechCheck> checks;

            @Override
            protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce serviceResponce) throws Exception {
                super.onProcessResult(supportRequest, response, serviceResponce);
                // The TypeToken keeps the generic List<TechCheck> type that Gson needs to build
                // TechCheck elements.
                checks = SupportGson.get().fromJson(serviceResponce.payload, new TypeToken<List<TechCheck>>() {
                }.getType());
                // A null result from an empty or JSON-null payload becomes an error, whose message
                // onError shows as a toast.
                if (checks == null) {
                    throw new IllegalArgumentException("Нет данных о тех проверках");
                }
            }

            @Override
            protected void onPostProcess(SupportRequest request, Response response, ServiceResponce serviceResponce) {
                super.onPostProcess(request, response, serviceResponce);
                RecyclerViewAdapter<TechCheck> adapter = (RecyclerViewAdapter<TechCheck>) list.getAdapter();
                adapter.setItems(checks);
            }

            @Override
            protected void onError(SupportRequest supportRequest, Throwable error) {
                super.onError(supportRequest, error);
                Toast.makeText(ATech.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onComplete(SupportRequest request) {
                super.onComplete(request);
                progressBar.setVisibility(View.GONE);
            }
        }).queue(this);
    }

}
