/*
 * Runs ReceiptVerifyTask's background resend against a local HTTP server that accepts one stored
 * receipt and refuses the other. The test seeds two receipts in shared preferences and starts the
 * task. It then pumps the main looper until both POSTs have arrived and reads back what the task
 * left stored. The server's answer depends only on the request body, so the test shows that the
 * task drops a receipt only when the server reports success.
 */
package com.aldatia.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.aldatia.sdk.LoginJobsTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class ReceiptVerifyTaskTest {

    @Test
    public void resendRemovesAcceptedReceiptAndKeepsRefusedOne() throws Exception {
        final AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the OS choose a free port; the URL below reads the real one back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/IAP/MobileReceipt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // Status 1 only for a body that carries tradeid=T1 and a sign parameter; the T2
                // receipt gets -3, for example.
                byte[] answer = ("{\"Status\":" + (body.contains("tradeid=T1") && body.contains("sign=") ? 1 : -3) + "}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
                // The counter is raised only after the reply has been written, so the wait below
                // ends no earlier than the second answer.
                posts.incrementAndGet();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/IAP/MobileReceipt";
            // Both entries point at the same local URL and differ only in tradeid, so the server's
            // answer is the only thing that decides which one stays.
            JSONArray saved = new JSONArray()
                    .put(new JSONObject().put("niceplayverifyurl", url).put("jobj", new JSONObject().put("tradeid", "T1").put("receipt", "r1")))
                    .put(new JSONObject().put("niceplayverifyurl", url).put("jobj", new JSONObject().put("tradeid", "T2").put("receipt", "r2")));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // commit() writes synchronously, so the receipts are stored before checkBackground
            // reads them.
            activity.getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE).edit().putString("niceplaykeyjson", saved.toString()).commit();

            ReceiptVerifyTask.checkBackground(activity, activity);
            // Waits up to 200 rounds of 20 ms (about 4 s), idling the main looper each round so
            // that work the task posts back can run.
            for (int i = 0; i < 200 && posts.get() < 2; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // The second reply being sent does not mean the task has handled it, so a short sleep
            // and one more idle let it update the stored list.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();

            JSONArray left = ReceiptVerifyTask.loadReceipts(activity);
            assertEquals(2, posts.get());
            assertEquals(1, left.length());
            assertEquals("T2", left.getJSONObject(0).getJSONObject("jobj").getString("tradeid"));
        } finally {
            // Stopping with a delay of 0 frees the port at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
