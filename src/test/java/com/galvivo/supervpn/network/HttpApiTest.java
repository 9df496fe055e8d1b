package com.galvivo.supervpn.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    /** "/echo" answers with the method, the form body and the cookie it got, and sets a session cookie; "/status/N" answers N. */
    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, " " + exchange.getRequestMethod() + " " + body + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + "\n");
        });
        server.createContext("/status/", exchange ->
                reply(exchange, Integer.parseInt(exchange.getRequestURI().getPath().substring(8)), "failed"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        HttpApi.clearCookie();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void formPostKeepsTheSessionCookieUntilCleared() {
        HttpParams params = new HttpParams();
        params.addParam("user", "a b");
        assertEquals("POST user=a+b cookie=null", HttpApi.sendRequest(url("/echo"), params));
        assertEquals("POST user=a+b cookie=session=s1", HttpApi.sendRequest(url("/echo"), params));
        HttpApi.clearCookie();
        assertEquals("GET  cookie=null", HttpApi.sendRequestGet(url("/echo")));
    }

    @Test
    public void getGivesEmptyTextUnlessOk() {
        assertEquals("", HttpApi.sendRequestGet(url("/status/404")));
        assertEquals("", HttpApi.sendRequestGet("http://127.0.0.1:1/"));
    }

    @Test
    public void errorTexts() {
        assertEquals("Url not found.", HttpApi.sendRequest(url("/status/404"), null));
        assertNull(HttpApi.sendRequest(url("/status/418"), null));
        assertTrue(HttpApi.sendRequest("http://127.0.0.1:1/", null).contains("refused"));

        StringBuffer error = new StringBuffer();
        assertFalse(HttpApi.downloadFileByPost(url("/status/500"), null, context.getFilesDir() + "/x", error));
        assertEquals("Internal Server Error.", error.toString());
        error.setLength(0);
        assertFalse(HttpApi.downloadFileByPost("http://127.0.0.1:1/", null, context.getFilesDir() + "/x", error));
        assertTrue(error.toString().contains("refused"));
    }

    @Test
    public void downloads() throws IOException {
        HttpParams params = new HttpParams();
        params.addParam("id", "7");
        File saved = new File(context.getFilesDir(), "sub/saved.txt");
        assertTrue(HttpApi.downloadFileByPost(url("/echo"), params, saved.getPath(), null));
        assertEquals(" POST id=7 cookie=null\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        assertEquals(" GET  cookie=null\n", HttpApi.downloadHtmlFileByUrl(context, url("/echo")));

        File file = Server.downloadFileByUrl(context, url("/echo"));
        assertEquals(" GET  cookie=null\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertNull(Server.downloadFileByUrl(context, url("/status/404")));
    }
}
