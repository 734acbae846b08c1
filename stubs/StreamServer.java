package stubs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A stand-in for an internet radio station, which can't be had here. It serves HTTP on loopback and
 * answers a GET as a Shoutcast/Icecast station does: asked for metadata (Icy-MetaData: 1), it sends
 * icy-name and icy-metaint headers, then a few rounds of icy-metaint bytes of audio (silence) each
 * followed by a metadata block holding StreamTitle='the title it was given';. Not asked, it sends
 * the audio alone.
 * Run: {@code java stubs/StreamServer.java PORT 'Stream title'}; in-process: new StreamServer(port, title),
 * start(), stop() (port 0: one the OS gives, see getPort()).
 */
public final class StreamServer {

    public static final String STATION_NAME = "Stub Station";

    private static final int META_INT = 8192;
    private static final int ROUNDS = 3;

    private final ServerSocket server;
    private final String streamTitle;

    public StreamServer(final int port, final String streamTitle) throws IOException {
        // Bound where "localhost" resolves to, the host that the app's stream URL names.
        server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        this.streamTitle = streamTitle;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        final Thread thread = new Thread(this::serve, "StreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        try {
            while (true) {
                final Socket client = server.accept();
                final Thread thread = new Thread(() -> answer(client), "StreamServer listener");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // stop() closed the server socket
        }
    }

    private void answer(final Socket client) {
        try (Socket socket = client) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            String line = in.readLine(); // the request line: any path is the stream
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                metadata |= line.replace(" ", "").toLowerCase(Locale.ROOT).equals("icy-metadata:1");
            }
            final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + STATION_NAME + "\r\n"
                    + (metadata ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            final byte[] audio = new byte[META_INT];
            final byte[] block = metadataBlock();
            for (int i = 0; i < ROUNDS; i++) {
                out.write(audio);
                if (metadata) {
                    out.write(block);
                }
            }
            out.flush();
        } catch (IOException hungUp) {
            // players hang up once they have what they came for
        }
    }

    /** A length byte counting 16-byte units, then the text padded with zeros to fill them. */
    private byte[] metadataBlock() {
        final byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
        final int units = (text.length + 15) / 16;
        final byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    public static void main(final String[] args) throws IOException {
        final StreamServer station = new StreamServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stream stand-in at http://localhost:" + station.getPort() + "/stream");
        station.serve();
    }
}
