// Stands in for a SHOUTcast-style internet radio server: it streams an audio file in a loop to
// each listener on "/" and serves the statistics page "/7.html" that the app's track info reads.
// Run: java stubs/StreamServer.java <port> <audio file> [max listeners] [bitrate kbps]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer
{
    private static int current;
    private static int peak;
    private static final Set<String> addresses = new HashSet<String>();

    public static void main(String[] args) throws IOException
    {
        final int port = Integer.parseInt(args[0]);
        final Path file = Paths.get(args[1]);
        final byte[] audio = Files.readAllBytes(file);
        final int max = (args.length > 2) ? Integer.parseInt(args[2]) : 32;
        final int bitrate = (args.length > 3) ? Integer.parseInt(args[3]) : 128;
        final String title = file.getFileName().toString();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());

        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String figures;

                synchronized (addresses)
                {
                    // Here the status field is always 1 and the song title is always the audio
                    // file's name, whereas a SHOUTcast server reports its source's actual status
                    // and the title of the track currently playing.
                    figures = current + ",1," + peak + "," + max + "," + addresses.size() + "," + bitrate + "," + title;
                }

                byte[] body = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });

        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if (!"/".equals(exchange.getRequestURI().getPath()))
                {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }

                synchronized (addresses)
                {
                    if (current >= max)
                    {
                        exchange.sendResponseHeaders(503, -1);
                        exchange.close();
                        return;
                    }

                    current++;
                    peak = Math.max(peak, current);
                    addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                }

                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
                exchange.sendResponseHeaders(200, 0);
                // Sent at the bitrate, as a live source would.
                int perSecond = bitrate * 1000 / 8;
                int offset = 0;

                try (OutputStream out = exchange.getResponseBody())
                {
                    while (true)
                    {
                        int count = Math.min(perSecond, audio.length - offset);
                        out.write(audio, offset, count);
                        out.flush();
                        offset = (offset + count) % audio.length;
                        Thread.sleep(1000L * count / perSecond);
                    }
                }
                catch (IOException | InterruptedException e)
                {
                    // The listener left.
                }
                finally
                {
                    synchronized (addresses)
                    {
                        current--;
                    }
                }
            }
        });

        server.start();
        System.out.println("Streaming " + title + " on port " + port + "; statistics at /7.html");
    }
}
