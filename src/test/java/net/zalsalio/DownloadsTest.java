/*
 * Drives the settings screen's download preferences against the inherited mock server and checks
 * what ends up on disk and on screen. Each test stubs one archive path, and confirm taps a
 * preference and accepts its dialog. The inherited host then pumps the main thread and the started
 * services until a toast, a file or a closed dialog shows the outcome. The map archive is expected
 * to be kept whole, while the sound archive is expected to be unpacked and then removed.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends ServerCase {
    private ActivityController<ASettings> controller;

    @Before
    public void setUp() throws Exception {
        start(new MockDispatch());
        controller = Robolectric.buildActivity(ASettings.class).setup();
    }

    /**
     * Builds an in-memory archive with one entry per name, each holding the same three bytes, so
     * zip("a", "b") yields two 3-byte entries; the unpacked files are checked against that length.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[]{1, 2, 3});
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Calls the preference's click listener directly, then casts the latest showing dialog to
     * AlertDialog and presses its positive button, which fails with a null pointer if no dialog
     * opened.
     */
    private void confirm(String key) throws InterruptedException {
        Preference preference = controller.get().findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this only pumps the main looper and the services for 100
        // ms to let the download begin.
        host.runUntil(() -> false, 100);
    }

    @Test
    public void theMapArchiveIsDownloadedIntoTheExternalDirectory() throws Exception {
        // The body is 150000 zero bytes, which is not a valid archive, so the map is expected to
        // be saved as received.
        server.raw("/files/point.zip", new MockResponse().setBody(new Buffer().write(new byte[150000])));
        confirm("prefLoadMap");

        assertTrue(host.runUntil(() -> controller.get().getString(R.string.map_loaded_succes).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(150000, new File(App.getExternalDir(), "point.zip").length());
    }

    @Test
    public void anEmptyMapIsReported() throws Exception {
        server.raw("/files/point.zip", new MockResponse().setBody(""));
        confirm("prefLoadMap");

        assertTrue(host.runUntil(() -> controller.get().getString(R.string.map_load_error_file_empty).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aFailedMapDownloadIsReportedAndItsProgressDialogClosed() throws Exception {
        // The connection closes before any response arrives, so any toast counts, and the progress
        // dialog must be gone.
        server.raw("/files/point.zip", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        confirm("prefLoadMap");

        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertNull(Host.dialog());
    }

    @Test
    public void leavingTheScreenDropsTheMapDownload() throws Exception {
        // The one-second body delay leaves time to pause the screen before any data arrives.
        server.raw("/files/point.zip", new MockResponse().setBody(new Buffer().write(zip("point/1.png"))).setBodyDelay(1, TimeUnit.SECONDS));
        confirm("prefLoadMap");
        controller.pause();

        // Runs past the body delay, and assertFalse requires that no toast at all appeared within
        // 2.5 s.
        assertFalse(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2500));
    }

    @Test
    public void soundsAreUnpackedIntoTheSoundDirectoryButNotOutsideIt() throws Exception {
        // The middle entry climbs out with "../", and the test expects it to be skipped while its
        // neighbours are written.
        server.raw("/files/sounds.zip", new MockResponse().setBody(new Buffer().write(zip("streets/1.wav", "../escaped.wav", "numbers/12.wav"))));
        confirm("prefLoadSounds");
        // The result is not asserted; if the wait times out, the checks below report what is
        // missing.
        host.runUntil(() -> new File(App.getSoundDir(), "numbers/12.wav").exists() && !new File(App.getExternalDir(), "sounds.zip").exists(), 5000);

        // 3 is the byte count each entry gets from zip.
        assertEquals(3, new File(App.getSoundDir(), "streets/1.wav").length());
        assertTrue(new File(App.getSoundDir(), "numbers/12.wav").exists());
        assertFalse(new File(App.getExternalDir(), "escaped.wav").exists());
        assertFalse(new File(App.getExternalDir(), "sounds.zip").exists());
        assertNull(Host.dialog());
    }
}
