// Stand-in for a SHOUTcast (v1) stream server, which no package registry serves: it streams an
// audio file's bytes in a loop at its bitrate on its stream path to each listener, and reports
// its own live figures on /7.html as "currentlisteners,status,peak,max,unique,bitrate,songtitle"
// (listeners connected to the stream now, 1 for a source on air, the most at once so far, its
// configured maximum, the distinct addresses that listened, bitrate in kbps, song title). It
// listens on the loopback address only, on the port it is given (0 picks a free one).
//
// Start (FILE an MP3 file): java [-Dshoutcast.port=8000] [-Dshoutcast.path=/stream] [-Dshoutcast.max=32]
//   [-Dshoutcast.bitrate=128] [-Dshoutcast.title=TITLE] -cp target/classes shoutcast.ShoutcastServer FILE
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastServer {
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final int bitrate;
    private final int maxListeners;
    private final String songTitle;
    private final Set<InetAddress> addresses = new HashSet<InetAddress>();
    private int listeners;
    private int peak;

    public ShoutcastServer(int port, String path, byte[] audio, int bitrate, int maxListeners, String songTitle)
            throws IOException {
        this.audio = audio;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(threads);
        server.start();
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The listeners connected to the stream now. */
    public synchronized int listeners() {
        return listeners;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            figures = listeners + ",1," + peak + "," + maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle;
        }
        byte[] body = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peak = Math.max(peak, listeners);
            addresses.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A tenth of a second of audio at a time, so the stream runs in real time.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int position = 0; ; position = (position + chunk) % audio.length) {
                out.write(audio, position, Math.min(chunk, audio.length - position));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = new ShoutcastServer(Integer.getInteger("shoutcast.port", 8000),
                System.getProperty("shoutcast.path", "/stream"), Files.readAllBytes(Paths.get(args[0])),
                Integer.getInteger("shoutcast.bitrate", 128), Integer.getInteger("shoutcast.max", 32),
                System.getProperty("shoutcast.title", "Live"));
        System.out.println("Stream: http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + System.getProperty("shoutcast.path", "/stream"));
    }
}
