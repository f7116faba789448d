/*
 * Tests the technician side: passcode login from ALogin, and the ATech screen with its list of
 * checks, its med-check tie switch, and NFC scans of an UltralightTag. A scan fetches a car, adds
 * a check or writes a number onto the tag. setUp scripts the four endpoints the screen calls on
 * opening and on a scan, and turns NFC on in the shadow package manager and adapter so tag intents
 * are handled. Scans go through NfcHandler with the tag as an extra, and the tests wait on request
 * counts and views rather than fixed delays.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.classes.Tech;
import net.zalsalio.tech.ATech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TechTest extends ServerCase {
    /**
     * The car the scanned tag leads to: "allowed":0 is shown as "Не разрешен" and the insurance
     * date as "01 марта 00:00".
     */
    static final String CAR = "{\"id\":7,\"car_model\":\"Dacia Logan\",\"gov_nr\":\"C AB 101\",\"car_color\":\"белый\","
            + "\"insurance\":\"2027-03-01 00:00:00\",\"allowed\":0}";
    private ATech tech;

    @Before
    public void setUp() throws Exception {
        start(new MockDispatch().reply("fetchChecks", 200, "[{\"car\":9,\"gov_nr\":\"C AB 909\",\"operator\":\"Сидоров\","
                + "\"at\":\"2026-12-16 18:00:00\"}]").reply("outMedCheckTie", 200, "\"1\"").reply("techInfo", 200, CAR)
                .reply("addTechCheck", 200, "null"));
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
    }

    private void openTech() throws InterruptedException {
        // A stored Tech record stands for the signed-in technician, since a successful login
        // leaves one behind.
        new Tech().save();
        tech = host.launch(new Intent(host.app, ATech.class));
        // Waits until the one check from the scripted fetchChecks reply is shown as a row.
        host.runUntil(() -> ((RecyclerView) tech.findViewById(R.id.list)).getChildCount() == 1, 3000);
    }

    private void scan(UltralightTag tag) throws InterruptedException {
        // The count taken before the scan makes the wait below end only after this scan's own
        // techInfo request, and only once the progress view is hidden again.
        int asked = server.count("techInfo");
        host.launch(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(host.app, NfcHandler.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag.tag));
        host.runUntil(() -> server.count("techInfo") > asked && tech.findViewById(R.id.progress).getVisibility() == View.GONE, 3000);
    }

    private String text(int id) {
        return ((TextView) tech.findViewById(id)).getText().toString();
    }

    @Test
    public void aTechnicianLogsInWithThePasscode() throws Exception {
        server.reply("techAuth", 200, "{\"id\":1,\"fio\":\"Сидоров Техник\"}");
        ALogin login = host.launch(new Intent(host.app, ALogin.class));
        shadowOf(login).clickMenuItem(R.id.itmTech);
        // Enters 4321 in the number picker, and that value is sent as the passcode form field.
        host.pickNumber(login, 4321);
        Intent next = host.next(login, 3000);

        assertEquals("4321", MockDispatch.form(server.last("techAuth"), "passcode"));
        assertEquals(ATech.class.getName(), next.getComponent().getClassName());
        assertEquals("Сидоров Техник", SugarRecord.first(Tech.class).fio);
    }

    @Test
    public void aWrongPasscodeIsReported() throws Exception {
        // A 403 with error -1 makes the login screen show the server's message in a snackbar.
        server.answer("techAuth", 403, -1, "Неверный код техника", "null");
        ALogin login = host.launch(new Intent(host.app, ALogin.class));
        shadowOf(login).clickMenuItem(R.id.itmTech);
        host.pickNumber(login, 1);
        host.runUntil(() -> login.findViewById(android.support.design.R.id.snackbar_text) != null, 3000);

        assertEquals("Неверный код техника",
                ((TextView) login.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void checksAreListedAndTheMedCheckTieFollowsTheServer() throws Exception {
        openTech();
        // The row is built from the fetchChecks JSON: car number, plate, then operator.
        assertTrue(Host.texts(tech.findViewById(R.id.list)).contains("9 C AB 909 | Сидоров"));
        SwitchCompat tie = (SwitchCompat) tech.findViewById(R.id.swTieToMedCheck);
        // The outMedCheckTie reply "1" turns the switch on.
        assertTrue(host.runUntil(tie::isChecked, 3000));

        // The server refuses the change: the click sends value "0", and the switch ends up checked
        // again.
        server.answer("setMedCheckTie", 403, -1, "no", "null");
        tie.performClick();
        host.runUntil(() -> server.last("setMedCheckTie") != null && tie.isChecked(), 3000);
        assertEquals("0", server.last("setMedCheckTie").getRequestUrl().queryParameter("value"));
        assertTrue(tie.isChecked());
    }

    @Test
    public void aScannedTagShowsItsCarAndACheckIsAdded() throws Exception {
        openTech();
        // The tag's last page holds 7, which the scan sends as the techInfo id.
        scan(new UltralightTag(7));

        assertEquals("7", server.last("techInfo").getRequestUrl().queryParameter("id"));
        assertEquals("C AB 101 - Dacia Logan - белый", text(R.id.tvCarInfo));
        assertEquals("Не разрешен", text(R.id.tvMore));
        assertTrue(text(R.id.tvChecks).startsWith(tech.getString(R.string.insurance_date, "01 марта 00:00")));
        tech.findViewById(R.id.btnSetCheck).performClick();
        host.runUntil(() -> server.last("addTechCheck") != null, 3000);
        assertEquals("7", MockDispatch.form(server.last("addTechCheck"), "id"));
    }

    @Test
    public void withTheActionSwitchOnAScanAddsTheCheckItself() throws Exception {
        openTech();
        ((SwitchCompat) tech.findViewById(R.id.swAction)).setChecked(true);
        scan(new UltralightTag(7));

        assertTrue(host.runUntil(() -> server.last("addTechCheck") != null, 3000));
    }

    @Test
    public void aNumberWrittenToTheTagIsReadBackAndTheNumericButtonClosesThePanel() throws Exception {
        openTech();
        UltralightTag tag = new UltralightTag(7);
        scan(tag);
        tech.findViewById(R.id.btnWriteNr).performClick();
        // Picks 9, then waits until the write reaches page fifteen of the tag.
        host.pickNumber(tech, 9);
        host.runUntil(() -> tag.pageFifteen() == 9, 3000);
        assertEquals(9, tag.pageFifteen());

        // Scanning the same tag again reads back the written 9 as the id.
        scan(tag);
        assertEquals("9", server.last("techInfo").getRequestUrl().queryParameter("id"));
        tech.findViewById(0x7f100087).performClick();
        assertEquals(View.GONE, tech.findViewById(R.id.pnlCarData).getVisibility());
        // Leaving the screen with back removes the stored technician.
        tech.onBackPressed();
        assertFalse(SugarRecord.count(Tech.class) > 0);
    }
}
