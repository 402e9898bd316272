// Stand-in for the firmware update site: a small HTTPS server on 127.0.0.1:443 that serves a
// folder. A request for NAME.zip that has no such file but a folder NAME is answered with a zip of
// that folder, built on request. Zips ask for Basic credentials. Started by stubs/site.sh.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.zip.*;
import javax.net.ssl.*;

public class UpdateSite {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        System.out.println("update site stand-in serving " + root);
    }

    static void serve(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        String name = file.getFileName().toString();
        Path folder = file.resolveSibling(name.replaceAll("\\.zip$", ""));
        byte[] body = null;
        int status = 404;
        if (!file.startsWith(root)) {
            status = 403;
        } else if (name.endsWith(".zip") && exchange.getRequestHeaders().getFirst("Authorization") == null) {
            status = 401;
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else if (name.endsWith(".zip") && Files.isDirectory(folder)) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip); DirectoryStream<Path> parts = Files.newDirectoryStream(folder)) {
                for (Path part : parts) {
                    out.putNextEntry(new ZipEntry(part.getFileName().toString()));
                    out.write(Files.readAllBytes(part));
                }
            }
            body = zip.toByteArray();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body != null ? 200 : status));
        exchange.sendResponseHeaders(body != null ? 200 : status, body != null ? body.length : -1);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
