/*
 * HttpPostMultipartTask runs against a loopback HttpServer. The listener's callbacks are recorded
 * as strings in calls, and the requests served are counted in asked. When online, the task must
 * retry after the 500 and finish with RES_OK and "ok" after two requests. With no active network
 * it must report only RES_ERR_NETWORK with a null body, skip onStart and send nothing.
 */
package com.renvanix.libwnihttp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.renvanix.l10s.WithServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The multipart POST against a page that answers 500 first, then 200 with "ok". */
@RunWith(RobolectricTestRunner.class)
public class HttpPostMultipartTaskTest {

    private final List<String> calls = new ArrayList<>();
    private final AtomicInteger asked = new AtomicInteger();
    private Application app;
    private HttpServer page;

    private final HttpListener.OnHttpTaskListener listener = new HttpListener.OnHttpTaskListener() {
        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onFinish(HttpListener.HttpResult result, String body) {
            calls.add(result + " " + body);
        }
    };

    @Before
    public void startPage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which send() reads back through
        // getAddress().getPort().
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            // The multipart body is read in full before answering, so the client finishes its
            // upload.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // asked counts every request; only the first one, where the counter becomes 1, is
            // answered with 500.
            exchange.sendResponseHeaders(asked.incrementAndGet() == 1 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
    }

    @After
    public void stopPage() {
        page.stop(0);
    }

    @Test
    public void aRetryAnswered200FinishesOk() throws Exception {
        send();
        assertEquals(List.of("start", "RES_OK ok"), calls);
        assertEquals(2, asked.get());
    }

    @Test
    public void offlineOnlyTheNetworkErrorIsReported() throws Exception {
        // With a null active network the device counts as offline, and the request must be refused
        // before it is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send();
        assertEquals(List.of("RES_ERR_NETWORK null"), calls);
        assertEquals(0, asked.get());
    }

    private void send() throws InterruptedException {
        HttpPostMultipartTask task = new HttpPostMultipartTask(app, HttpPostMultipartTask.HpmtMode.HTTP, listener);
        task.setStringValue("name", "value");
        task.start("http://127.0.0.1:" + page.getAddress().getPort() + "/");
        // Polls until the background part has finished, then drains the main looper so that
        // onFinish, which is posted there, has run before calls is checked.
        WithServer.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
