/*
 * Stand-in for the VPN engine: the OpenVPN client and the phone's tun interface (a device, not
 * rebuilt here). It reads the profile's "remote", opens a TCP connection there (stunnel's local
 * end), sends the credentials and a keepalive each second, and reports its state and the byte
 * counts of that connection.
 */
package vpnengine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnEngine {
    public enum State { CONNECTING, CONNECTED, NOT_CONNECTED }

    public interface Listener {
        void onState(State state);

        void onByteCount(long seconds, long secondsSinceLastPacket, long bytesIn, long bytesOut);
    }

    private static final VpnEngine INSTANCE = new VpnEngine();
    private static final Pattern REMOTE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)");

    private volatile Listener listener;
    private volatile Socket socket;
    private volatile Thread worker;

    public static VpnEngine getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        Thread t = worker;
        return t != null && t.isAlive();
    }

    /** server is the VPN server, whose route stays outside the tun: unused, as there is no tun. */
    public synchronized void start(String profile, String server, String username, String password) {
        stop();
        Matcher remote = REMOTE.matcher(profile);
        if (!remote.find()) {
            throw new IllegalArgumentException("The profile names no remote");
        }
        String host = remote.group(1);
        int port = Integer.parseInt(remote.group(2));
        byte[] credentials = (username + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8);
        worker = new Thread(() -> run(host, port, credentials), "vpn-engine");
        worker.start();
    }

    public synchronized void stop() {
        Thread t = worker;
        Socket s = socket;
        if (t == null) {
            return;
        }
        t.interrupt();
        try {
            if (s != null) {
                s.close();
            }
            t.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
        worker = null;
    }

    private void report(State state) {
        Listener l = listener;
        if (l != null) {
            l.onState(state);
        }
    }

    private void run(String host, int port, byte[] credentials) {
        report(State.CONNECTING);
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(1000);
            report(State.CONNECTED);
            long start = System.currentTimeMillis();
            long lastPacket = start;
            long bytesIn = 0;
            long bytesOut = 0;
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] packet = credentials;
            byte[] buffer = new byte[4096];
            while (!Thread.currentThread().isInterrupted()) {
                out.write(packet);
                bytesOut += packet.length;
                packet = "ping\n".getBytes(StandardCharsets.UTF_8);
                try {
                    int n = in.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    bytesIn += n;
                    lastPacket = System.currentTimeMillis();
                    Thread.sleep(1000);
                } catch (SocketTimeoutException ignored) {
                }
                Listener l = listener;
                long now = System.currentTimeMillis();
                if (l != null) {
                    l.onByteCount((now - start) / 1000, (now - lastPacket) / 1000, bytesIn, bytesOut);
                }
            }
        } catch (IOException | InterruptedException ignored) {
        }
        socket = null;
        report(State.NOT_CONNECTED);
    }
}
