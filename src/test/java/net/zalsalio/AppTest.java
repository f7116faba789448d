/*
 * Robolectric tests of application start-up: the remote config defaults, the sound directory, and
 * the Player moving past a sound file that fails to open.
 */
package net.zalsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalsalio.service.DriverService;
import net.zalsalio.tasks.Tasks;
import net.zalsalio.utils.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startReadsTheRemoteConfigDefaultsAndMakesTheSoundDirectory() {
        assertEquals(30, App.getRemoteConfig().getLong(DriverService.UPDATE_KEY));
        assertEquals(10000, App.getRemoteConfig().getLong(AMain.KEY_GPS_SENT_INTERVAL));
        assertEquals("5", App.getRemoteConfig().getString("order_request_service_order_update_interval_sec"));
        assertTrue(App.getSoundDir().isDirectory());
    }

    @Test
    public void aSoundThatCannotBeOpenedIsSkippedAndTheNextOnePlays() throws Exception {
        File bad = new File(App.getSoundDir(), "bad.wav");
        File good = new File(App.getSoundDir(), "good.wav");
        // createNewFile returns false when the file already exists, so files left over from an
        // earlier run fail the test here.
        assertTrue(bad.createNewFile() && good.createNewFile());
        // ShadowMediaPlayer throws this IOException when bad.wav is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getAbsolutePath()), new IOException("corrupt"));
        // The list is copy-on-write because the provider can be called on the player's thread
        // while the test thread reads it.
        List<DataSource> opened = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            // MediaInfo(100, 0) describes a 100 ms sound that prepares with no delay.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // players of earlier tests in this process stop, so only this start's player plays
        Tasks.forfeitAllFor(Player.getInstance());
        Player.getInstance().init(RuntimeEnvironment.getApplication());

        Player.getInstance().playExternal(bad);
        Player.getInstance().playExternal(good);
        // Polls up to 300 times at 10 ms, about 3 s in all, until any source has been opened.
        for (int i = 0; i < 300 && opened.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(opened.contains(DataSource.toDataSource(good.getAbsolutePath())));
    }
}
