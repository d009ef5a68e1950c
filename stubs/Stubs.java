// Stand-ins for every host the checker reaches; run from the project's root: java stubs/Stubs.java
// Web: http on 127.0.0.1:80 and https on 127.0.0.1:443 (key store stubs/keystore.p12) serve
// stubs/www/<Host>/<path>, index.html for "/". Game servers: each line "port status" of
// stubs/servers.txt answers the status request 0xFE on that port with 0xFF and the status.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    public static void main(String[] args) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", Stubs::serve);
            server.start();
        }
        for (String line : Files.readAllLines(Path.of("stubs/servers.txt"))) {
            if (line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(" ", 2);
            ServerSocket server = new ServerSocket(Integer.parseInt(field[0]), 50, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> answer(server, field[1])).start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/keystore.p12"), password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = Path.of("stubs/www", exchange.getRequestHeaders().getFirst("Host").split(":")[0],
                path.endsWith("/") ? path + "index.html" : path);
        if (Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static void answer(ServerSocket server, String status) {
        while (true) {
            try (Socket socket = server.accept()) {
                if (socket.getInputStream().read() == 0xFE) {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.write(0xFF);
                    out.writeShort(status.length());
                    out.writeChars(status);
                }
            } catch (IOException e) {
                // A broken connection ends only that client.
            }
        }
    }
}
