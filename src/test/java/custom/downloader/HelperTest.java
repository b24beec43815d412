/*
 * Each test drives Helper with controlled input: real loopback sockets, one closed and one
 * listening, decide which server URL wins; fixed byte and millisecond counts pin the text format;
 * and ShadowStatFs supplies block counts. The server list reaches Helper through a wrapped context
 * whose resources answer server_list with the test URLs.
 */
package custom.downloader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ru.pelraro.mrgservice.mrgsgdpr.R;

/**
 * The downloader helper: server choice, sizes, times and free space.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void serverUrlIsTheFastestOfTheGamesList() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        String refused;
        // Port 0 lets the system pick a free port; closing the socket before use leaves a URL
        // whose connections are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, local)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        // The socket stays open through the assertion, so a connection to it completes into the
        // backlog even though nothing calls accept.
        try (ServerSocket server = new ServerSocket(0, 1, local)) {
            String answering = "http://127.0.0.1:" + server.getLocalPort() + "/";
            assertEquals(answering, Helper.getServerUrl(listing(refused, answering)));
        }
        // One server is taken without a probe; the library's own list is empty.
        assertEquals(refused, Helper.getServerUrl(listing(refused)));
        assertEquals("", Helper.getServerUrl(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void bytesToHumanChangesUnitAtEachPowerOf1024() {
        assertEquals("1023 byte", Helper.bytesToHuman(1023));
        assertEquals("1 KB", Helper.bytesToHuman(1024));
        // 1536 is 1.5 times 1024, so fractions show, while whole values such as 1024 show with no
        // decimal.
        assertEquals("1.5 KB", Helper.bytesToHuman(1536));
        assertEquals("1 MB", Helper.bytesToHuman(1024 * 1024));
        assertEquals("1 GB", Helper.bytesToHuman(1024L * 1024 * 1024));
    }

    @Test
    public void timeToHumanShowsOneFieldOfTheDurationInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off UTC
        try {
            // 59999 ms is 59.999 s and shows as 59, so each value is cut down, not rounded; 90000
            // ms, a minute and a half, shows only "01 m".
            assertEquals("59 s", Helper.timeToHuman(59999));
            assertEquals("01 m", Helper.timeToHuman(90000));
            assertEquals("59 m", Helper.timeToHuman(3599999));
            assertEquals("01 h", Helper.timeToHuman(3600000));
            // 90,000,000 ms is 25 hours and stays "25 h" instead of rolling into a day.
            assertEquals("25 h", Helper.timeToHuman(90_000_000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void availableBytesOfAFolderPastTheIntRange() {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        // Registers 2,000,000 total blocks, with 1,000,000 free and 1,000,000 available, for the
        // folder's path.
        ShadowStatFs.registerStats(folder, 2_000_000, 1_000_000, 1_000_000);
        // With Robolectric's 4096-byte block size that is 4,096,000,000 bytes, beyond
        // Integer.MAX_VALUE; the long literal keeps the expected value from overflowing.
        assertEquals(ShadowStatFs.BLOCK_SIZE * 1_000_000L, Helper.getAvailableBytes(folder.getPath()));
    }

    /** The app's context with the server list that a game gives in its own resources. */
    private static Context listing(String... servers) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Only the server list is replaced; every other array still comes from the real
                // resources.
                return id == R.array.server_list ? servers : super.getStringArray(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
