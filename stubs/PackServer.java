// Stand-in for the game's download server (downloads.example/j2megames/spook/moto_c650/).
// The MIDlet fetches NAME.bin over HTTP; run the emulator with
//   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
// so that its requests come here as proxy requests (absolute URI in the request line).
// Usage: java stubs/PackServer.java PORT [DIR]
// Serves DIR/NAME.bin (DIR defaults to the folder of this file) for any request path whose
// last segment is NAME.bin; 404 for anything else. Binds 127.0.0.1 only. JDK only.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PackServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/PackServer.java PORT [DIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dir = args.length > 1 ? Paths.get(args[1]) : sourceDir();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            Path file = dir.resolve(name);
            boolean ok = name.endsWith(".bin") && Files.isRegularFile(file);
            byte[] body = ok ? Files.readAllBytes(file) : ("not found: " + name + "\n").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", ok ? "application/octet-stream" : "text/plain");
            exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                + (ok ? 200 : 404) + " " + body.length);
        });
        server.start();
        System.out.println("PackServer on 127.0.0.1:" + port + " serving " + dir.toAbsolutePath());
    }

    // The folder of this source file: under `java stubs/PackServer.java` the class's code source
    // is the .java file itself.
    private static Path sourceDir() throws Exception {
        Path src = Paths.get(PackServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return Files.isDirectory(src) ? src : src.toAbsolutePath().getParent();
    }
}
