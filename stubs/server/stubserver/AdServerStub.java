package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the ad server of the embedded ad SDK (com.dorvero.android.ads, "Vmax"), which
 * cannot be had. It answers every request with one plain HTML creative (a solid box with the word
 * "Ad") and the header X-VSERV-MARKUP: html; started in no-fill mode it answers an empty body.
 * Serves 127.0.0.1 on a free port; point the SDK at it with the system property
 * vmax.ad.server.url. A plain socket server rather than com.sun.net.httpserver: that one rewrites
 * header names to "X-vserv-markup", and the SDK reads its headers case-sensitively.
 */
public final class AdServerStub {

    static final String CREATIVE = "<html><body style=\"margin:0\"><div style=\"background:#1E88E5;color:#FFFFFF;"
            + "height:250px;font:bold 48px sans-serif;text-align:center;line-height:250px\">Ad</div></body></html>";

    private final ServerSocket socket;
    private final boolean noFill;

    private AdServerStub(boolean noFill) throws IOException {
        this.noFill = noFill;
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "ad-server-stub");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the stand-in in this process; noFill makes it answer every request with no ad. */
    public static AdServerStub start(boolean noFill) throws IOException {
        return new AdServerStub(noFill);
    }

    /** The base url to set as the vmax.ad.server.url property. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                // closed, or the client went away: take the next one
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        int bodyLength = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                bodyLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        for (int i = 0; i < bodyLength && in.read() != -1; i++) {
            // a click-track POST body: read and dropped
        }
        byte[] body = (noFill ? "" : CREATIVE).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
                + (noFill ? "" : "X-VSERV-MARKUP: html\r\n")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Runs the stand-in on its own: pass "nofill" for the no-fill mode. */
    public static void main(String[] args) throws Exception {
        AdServerStub server = start(args.length > 0 && "nofill".equals(args[0]));
        System.out.println("ad server stand-in at " + server.url() + " (-Dvmax.ad.server.url=" + server.url() + ")");
        Thread.currentThread().join();
    }
}
