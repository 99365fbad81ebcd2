/*
 * Drives the application's registered big-image ImageDownloaderImpl against an HTTP server on the
 * loopback address. setUp encodes a 6×4 red PNG, which /img/ serves while counting requests, and
 * /broken/ closes the connection without answering. Each test calls download with a fresh
 * Completion, runs the main looper until onLoadCompleted reports, and then checks the view, both
 * caches, the request count or the error toast. A held /held/ context checks that a view reused
 * for a blank URL does not show the load it started earlier.
 */
package jp.quatenex.common.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.quatenex.linecamera.android.Waits.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.linecamera.android.CameraBeanConst;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;

/**
 * Image loading through the downloaders that CameraApplication registers: network, then file and memory caches,
 * then the view; a second request is served from the cache; failures reach the app's error listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderImplTest {
    /**
     * Port 0 lets the system pick a free port; each test gets a new server.
     */
    private HttpServer server;
    /**
     * Counts requests to /img/, so a cached second load must leave it at 1.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private byte[] png;
    private ImageDownloaderImpl downloader;
    private ImageFileCacherImpl fileCacher;

    @Before
    public void setUp() throws IOException {
        Bitmap source = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the red pixels decode exactly; the quality argument does not affect
        // PNG output.
        source.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();

        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                // The body length is known up front, so the response is sent with that fixed
                // length.
                exchange.sendResponseHeaders(200, png.length);
                OutputStream out = exchange.getResponseBody();
                out.write(png);
                // Closing the body stream ends the exchange.
                out.close();
            }
        });
        server.createContext("/broken/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                exchange.close(); // the connection ends before any response
            }
        });
        server.start();

        // The downloader and file cacher that CameraApplication registered (SampleImageActivity's big image one).
        downloader = (ImageDownloaderImpl) EditImageDownloader.getDownloader(CameraBeanConst.NO_RESOURCE_BIG_IMAGE_DOWNLOADER);
        // The file cacher registered in the bean container, used to check that a loaded image was
        // written to disk.
        fileCacher = BeanContainerImpl.instance().getBean(CameraBeanConst.NO_RESOURCE_IMAGE_FILE_CACHER, ImageFileCacherImpl.class);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + name;
    }

    /**
     * Records the downloader's callbacks. result stays null until onLoadCompleted, so null means
     * the load has not completed. Both fields are volatile because the callbacks may run on
     * another thread than the polling test.
     */
    static class Completion implements ImageDownloader.OnLoadListener {
        volatile Boolean result;
        volatile boolean begun;

        public void onLoadCompleted(ImageView imageView, boolean loadedSuccessfully, SafeBitmap bitmap) {
            result = loadedSuccessfully;
        }

        public void onPreReserved(ImageView imageView, String url) {
        }

        public void onPreExecute(ImageView imageView) {
        }

        public void onBeginOfTask(ImageView imageView, String url) {
            // Marks that the download task has started, so its request is known to be in flight.
            begun = true;
        }

        public void onEndOfTask(ImageView imageView, String url) {
        }
    }

    private void idleUntil(Completion completion) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Up to 30 s, running the main looper every 20 ms so that completion posted to the main
        // thread can run.
        while (completion.result == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("load did not complete", completion.result);
    }

    @Test
    public void downloadsIntoCachesAndViewThenServesFromCache() throws Exception {
        String url = url("red.png");
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        Completion completion = new Completion();
        // The first load has to go to the network, since nothing is cached for this URL yet.
        downloader.download(url, first, completion);
        idleUntil(completion);

        assertTrue(completion.result);
        // The view shows a BitmapDrawable decoded from the 6×4 PNG.
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertEquals(4, shown.getHeight());
        // (2, 2) lies inside the 6×4 image.
        assertEquals(Color.RED, shown.getPixel(2, 2));
        // The file cache is keyed by URL.
        assertTrue(fileCacher.existsAsFile(url));
        assertNotNull(downloader.getImageMemoryCacher().getSafeBitmapFromCache(url));
        // Exactly one network request so far.
        assertEquals(1, hits.get());

        ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        Completion again = new Completion();
        // The second load completes before this call returns, since result is checked without
        // idling the looper.
        downloader.download(url, second, again);
        assertTrue(again.result);
        assertEquals(6, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        // Still one request: the second image came from the cache, not the network.
        assertEquals(1, hits.get());
    }

    @Test
    public void viewAskedForABlankUrlDoesNotShowItsEarlierDownload() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        // Registered only for this test; each request blocks until the latch is released.
        server.createContext("/held/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so interruption is wrapped in one.
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, png.length);
                OutputStream out = exchange.getResponseBody();
                out.write(png);
                out.close();
            }
        });
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/held/red.png";
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        final Completion earlier = new Completion();
        downloader.download(url, view, earlier);
        // Waits until the earlier task has begun, so its request is held on the server.
        waitFor(() -> earlier.begun);

        // The view is reused for an item without an image while the earlier one is still loading.
        Completion blank = new Completion();
        // The blank URL is requested on the same view while the held load is still running.
        downloader.download("", view, blank);
        // A blank URL fails at once, before this call returns.
        assertFalse(blank.result);
        // Releases the held response so the earlier load can finish.
        answer.countDown();
        // Waits until downloadingHolder no longer tracks the held URL, meaning the earlier load
        // has ended.
        waitFor(() -> !downloader.downloadingHolder.isInProgress(url));

        // The earlier listener must never hear a result once its view was taken for the blank URL.
        assertNull(earlier.result);
        // The view must not end up showing the released red image.
        assertFalse(view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void failedDownloadReachesTheAppsErrorListener() throws Exception {
        // A started activity gives the error toast a screen to show on.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's error listener shows toasts only once enabled with a screen.
        BeanContainerImpl.instance().getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(screen);
        Completion completion = new Completion();
        ImageView view = new ImageView(screen); // held here: the downloader holds it weakly

        // /broken/ closes the connection, so the load fails.
        downloader.download("http://127.0.0.1:" + server.getAddress().getPort() + "/broken/none.png", view, completion);
        idleUntil(completion);
        // A further idle lets the toast that followed completion be shown.
        ShadowLooper.idleMainLooper();

        assertEquals(screen, view.getContext()); // the view stays reachable until the load ends
        assertFalse(completion.result);
        // The toast shows the app's network error string.
        assertEquals(screen.getString(R.string.exception_network), ShadowToast.getTextOfLatestToast());
    }
}
