/*
 * Checks the one-line report that HlsHopObserver builds for a failed HLS load, shaped
 * HLS_HOP_V2:surface,hostHash,reason,status,duration. Most tests feed synthetic load errors
 * straight into onLoadError and then ask describe about the same throwable, so the record a
 * failure leaves in the observer is the state each test reads. One test instead drives a real
 * player against a local HTTP server. The rest pin down how the surface and reason are chosen,
 * when the host hash is withheld, how describe finds the recorded error, and what clears the
 * record.
 */
package com.brentvatne.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HlsHopObserverTest {

    /** sha256("127.0.0.1")[:16] and sha256("cdn.example")[:16]. */
    private static final String LOOPBACK_HASH = "12ca17b49af22894";
    private static final String CDN_HASH = "0105ad2d94f071f5";
    /**
     * Empty response headers: with a non-HTTP error on a /api/play/ segment, this is what makes
     * the host field come out as unknown.
     */
    private static final Map<String, List<String>> NO_HEADERS = Collections.emptyMap();
    /**
     * Any non-empty header map; one entry is enough to keep the host hash visible in that case.
     */
    private static final Map<String, List<String>> HEADERS =
        Collections.singletonMap("Server", Collections.singletonList("x"));

    /**
     * JUnit builds a new test instance per method, so each test starts with an empty observer, and
     * a record left by fail is read by later describe calls in the same test.
     */
    private final HlsHopObserver observer = new HlsHopObserver();

    private static LoadEventInfo load(long taskId, String url, Map<String, List<String>> headers) {
        Uri uri = Uri.parse(url);
        // After the headers come elapsed-realtime 0, load duration 120 ms and 0 bytes; the 120 is
        // why every synthetic expected line ends in ,120.
        return new LoadEventInfo(taskId, new DataSpec(uri), uri, headers, 0, 120, 0);
    }

    /** Reports a failed load and returns the description that describe gives for its error. */
    private String fail(long taskId, String url, int dataType, Map<String, List<String>> headers, IOException error) {
        // No EventTime is passed, wasCanceled is false, and the MediaLoadData carries only the
        // data type.
        observer.onLoadError(null, load(taskId, url, headers), new MediaLoadData(dataType), error, false);
        return observer.describe(error);
    }

    private String fail(String url, IOException error) {
        // Shorthand for task 1, data type 1 and no headers.
        return fail(1, url, 1, NO_HEADERS, error);
    }

    private static InvalidResponseCodeException http(int status, IOException cause) {
        // An HTTP status error that can wrap another exception, used to show that the status wins
        // over what it wraps; message, request and body are empty.
        return new InvalidResponseCodeException(status, null, cause, NO_HEADERS, new DataSpec(Uri.EMPTY), new byte[0]);
    }

    @Test
    public void describesThePlayerErrorOfAFailedVariantPlaylist() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The master lists one variant at the relative path v/index.m3u8, which resolves to
            // /hls/v/index.m3u8 and so takes the 404 branch below.
            byte[] body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nv/index.m3u8\n".getBytes(StandardCharsets.UTF_8);
            boolean master = exchange.getRequestURI().getPath().equals("/hls/master.m3u8");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(master ? 200 : 404, master ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (master) out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/master.m3u8";
            ExoPlayer player = PlayerExample.play(url, observer);
            // The player's error is not the IOException the observer recorded, so this only works
            // if describe finds that exception inside the cause chain.
            String line = observer.describe(player.getPlayerError());
            // Expected: surface variant, the loopback host hash, reason http, status 404, and a
            // real measured duration rather than 120.
            assertTrue(line, line.matches("HLS_HOP_V2:variant," + LOOPBACK_HASH + ",http,404,\\d+"));
            // A throwable the observer never saw gives null.
            assertNull(observer.describe(new IOException("elsewhere")));
            player.release();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void surfaceTakesTheFirstMatchingRule() {
        IOException e = new IOException();
        // Each URL takes the surface of the first rule it matches. With data type 2, master.m3u8,
        // .../720/index.m3u8 and .../key give master, variant and key, while seg1.m4s gives init.
        // A plain IOException with no headers gives reason unknown and status 0.
        assertEquals("HLS_HOP_V2:master," + CDN_HASH + ",unknown,0,120", fail(1, "http://cdn.example/a/master.m3u8", 2, NO_HEADERS, e));
        assertTrue(fail(1, "http://cdn.example/a/720/index.m3u8", 2, NO_HEADERS, e).startsWith("HLS_HOP_V2:variant,"));
        assertTrue(fail(1, "http://cdn.example/a/key", 2, NO_HEADERS, e).startsWith("HLS_HOP_V2:key,"));
        assertTrue(fail(1, "http://cdn.example/a/seg1.m4s", 2, NO_HEADERS, e).startsWith("HLS_HOP_V2:init,"));
        // With data type 1, the name init.mp4 still gives init, a .ts file gives segment, and a
        // path matching no rule gives unknown.
        assertTrue(fail(1, "http://cdn.example/a/init.mp4", 1, NO_HEADERS, e).startsWith("HLS_HOP_V2:init,"));
        assertTrue(fail(1, "http://cdn.example/a/seg1.ts", 1, NO_HEADERS, e).startsWith("HLS_HOP_V2:segment,"));
        assertTrue(fail(1, "http://cdn.example/a/other", 1, NO_HEADERS, e).startsWith("HLS_HOP_V2:unknown,"));
    }

    @Test
    public void outermostMatchingThrowableGivesTheReason() {
        String url = "http://cdn.example/a/index.m3u8";
        String prefix = "HLS_HOP_V2:variant," + CDN_HASH + ",";
        // The reason comes from the outermost throwable in the chain that matches a known kind, so
        // a wrapped timeout still reads timeout and an unmatched cause reads unknown.
        assertEquals(prefix + "timeout,0,120", fail(url, new IOException(new SocketTimeoutException())));
        assertEquals(prefix + "dns,0,120", fail(url, new UnknownHostException()));
        assertEquals(prefix + "tls,0,120", fail(url, new IOException(new SSLException("x"))));
        assertEquals(prefix + "connection,0,120", fail(url, new ConnectException()));
        assertEquals(prefix + "unknown,0,120", fail(url, new IOException(new RuntimeException())));
        // The HTTP error is outermost, so it wins over the timeout it wraps and puts 503 in the
        // status field; every other reason leaves status 0.
        assertEquals(prefix + "http,503,120", fail(url, http(503, new SocketTimeoutException())));
        ConnectException outer = new ConnectException();
        outer.initCause(new UnknownHostException());
        // Both the outer ConnectException and its UnknownHostException cause would match, and the
        // outer one decides: connection, not dns.
        assertEquals(prefix + "connection,0,120", fail(url, outer));
    }

    @Test
    public void hostHashIsHiddenOnlyForAHeaderlessNonHttpPlaySegment() {
        IOException timeout = new SocketTimeoutException();
        // A segment under /api/play/ with no headers and a timeout: the host field becomes
        // unknown.
        assertEquals("HLS_HOP_V2:segment,unknown,timeout,0,120", fail("http://cdn.example/api/play/x/seg1.ts", timeout));
        // Any response header brings the hash back.
        assertEquals("HLS_HOP_V2:segment," + CDN_HASH + ",timeout,0,120",
            fail(1, "http://cdn.example/api/play/x/seg1.ts", 1, HEADERS, timeout));
        // So does an HTTP status error, even without headers.
        assertEquals("HLS_HOP_V2:segment," + CDN_HASH + ",http,503,120", fail("http://cdn.example/api/play/x/seg1.ts", http(503, null)));
        assertEquals("HLS_HOP_V2:segment," + CDN_HASH + ",timeout,0,120", fail("http://cdn.example/hls/seg1.ts", timeout));
        // A variant playlist under /api/play/ keeps the hash; only the segment is hidden.
        assertEquals("HLS_HOP_V2:variant," + CDN_HASH + ",timeout,0,120", fail("http://cdn.example/api/play/x/index.m3u8", timeout));
    }

    @Test
    public void aLoadWithoutAPathIsIgnored() {
        IOException first = new ConnectException();
        String line = fail("http://cdn.example/a/seg1.ts", first);
        IOException pathless = new IOException();
        // mailto:someone parses as an opaque URI with no path, so its failure is not recorded and
        // describe gives null.
        assertNull(fail(2, "mailto:someone", 1, NO_HEADERS, pathless));
        // The pathless failure neither replaced nor cleared the record left by the earlier one.
        assertEquals(line, observer.describe(first));
    }

    @Test
    public void describeMatchesTheSameErrorThroughACauseChain() {
        IOException error = new ConnectException();
        String line = fail("http://cdn.example/a/seg1.ts", error);
        // The recorded instance is found two wraps deep in the cause chain.
        assertEquals(line, observer.describe(new RuntimeException(new IllegalStateException(error))));
        // Matching is by identity: another ConnectException of the same class gives null.
        assertNull(observer.describe(new RuntimeException(new ConnectException())));
        assertNull(observer.describe(null));
    }

    @Test
    public void onlyTheSameTaskCompletingOrResetClearsTheRecord() {
        IOException error = new ConnectException();
        fail(7, "http://cdn.example/a/seg1.ts", 1, NO_HEADERS, error);
        // Completion of a different task id (8) leaves task 7's record in place.
        observer.onLoadCompleted(null, load(8, "http://cdn.example/a/seg2.ts", HEADERS), new MediaLoadData(1));
        assertTrue(observer.describe(error) != null);
        // Completion of task 7 itself clears it.
        observer.onLoadCompleted(null, load(7, "http://cdn.example/a/seg1.ts", HEADERS), new MediaLoadData(1));
        assertNull(observer.describe(error));

        fail(7, "http://cdn.example/a/seg1.ts", 1, NO_HEADERS, error);
        // reset clears a record with no completion at all.
        observer.reset();
        assertNull(observer.describe(error));
    }
}
