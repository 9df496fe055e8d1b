/*
 * Stand-in for the provider's back end (a sign-in service, not rebuilt): one small JDK HTTP server
 * on 127.0.0.1 serving the Remote Config values (/remoteconfig), the account check (/auth) against
 * accounts.txt ("username password expiry" a line), the account's expiry (/expire) and stunnel's
 * PEM (/pem); and the server end of the stunnel tunnel, a TLS echo on 127.0.0.1 with that PEM.
 * Its VPN servers are all 127.0.0.1.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    private final HttpServer http;
    private final ServerSocket tunnel;
    /** The query of the last account check, as the app sent it. */
    public volatile String lastAuthQuery;

    public Backend() throws Exception {
        String pem = resource("stunnel.pem");
        tunnel = tlsContext(pem).getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(this::acceptTunnels, "backend-tunnel");
        echo.setDaemon(true);
        echo.start();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/remoteconfig", exchange -> {
            JSONObject setting = new JSONObject(Map.of("vpnProfile", "client.ovpn", "authURL", url("/auth"),
                    "expireURL", url("/expire"), "vpnUsername", "vpnuser", "vpnPassword", "vpnpass",
                    "stunnelPort", String.valueOf(tunnel.getLocalPort()), "pemURL", url("/pem")));
            reply(exchange, new JSONObject(Map.of("vpnSetting", setting.toString())).toString());
        });
        http.createContext("/auth", exchange -> {
            Map<String, String> query = query(exchange);
            lastAuthQuery = exchange.getRequestURI().getRawQuery();
            String[] account = account(query.get("username"));
            if (account == null || !account[1].equals(query.get("password"))) {
                reply(exchange, new JSONObject(Map.of("auth", "Wrong username or password")).toString());
                return;
            }
            JSONArray servers = new JSONArray(List.of(
                    Map.of("id", "1", "location", "Local A", "ip", "127.0.0.1", "icon", ""),
                    Map.of("id", "2", "location", "Local B", "ip", "127.0.0.1", "icon", "")));
            reply(exchange, new JSONObject(Map.of("auth", "correct", "servers", servers)).toString());
        });
        http.createContext("/expire", exchange -> {
            String[] account = account(query(exchange).get("username"));
            reply(exchange, account == null ? "" : account[2]);
        });
        http.createContext("/pem", exchange -> reply(exchange, pem));
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() {
        http.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static SSLContext tlsContext(String pem) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        String key = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27, pem.indexOf("-----END PRIVATE KEY-----"));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("stunnel", KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key))), new char[0], new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> {
                    try (Socket s = client) {
                        s.getInputStream().transferTo(s.getOutputStream());
                    } catch (IOException ignored) {
                    }
                }, "backend-echo").start();
            } catch (IOException ignored) {
            }
        }
    }

    private static String[] account(String username) throws IOException {
        for (String line : resource("accounts.txt").split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && fields[0].equals(username)) {
                return fields;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
