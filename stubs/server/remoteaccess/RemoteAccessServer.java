/*
 * Stand-in for the remote-access server, which can't be had here: a small HTTPS server on this
 * machine that answers the two PhoneRegistration commands the app sends. It knows the accounts it
 * was started with and remembers the registration ids it has registered.
 *
 * Start (after a build): java -cp target/test-classes remoteaccess.RemoteAccessServer
 *     PORT KEYSTORE STOREPASS USERNAME PASSWORD
 */
package remoteaccess;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteAccessServer {
    public static final String VERSION = "1.0";
    public static final String PATH = "/fore/PhoneRegistration";

    private final HttpsServer server;
    private final Map<String, String> accounts;
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    public RemoteAccessServer(int port, String keystore, String storepass, Map<String, String> accounts)
            throws Exception {
        this.accounts = accounts;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String command = query.getOrDefault("Command", "");
        if (command.equals("version")) {
            answer(exchange, 200, VERSION);
        } else if (command.equals("registerAndroidDevice") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, Integer.toString(register(form.get("username"), form.get("password"), form.get("regid"))));
        } else {
            answer(exchange, 400, "Unknown command");
        }
    }

    /** 1 registered, 2 already registered, 3 failed. */
    private int register(String username, String password, String regid) {
        if (username == null || regid == null || regid.isEmpty() || !accounts.containsKey(username)
                || !accounts.get(username).equals(password)) {
            return 3;
        }
        return registered.add(regid) ? 1 : 2;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        accounts.put(args[3], args[4]);
        RemoteAccessServer server = new RemoteAccessServer(Integer.parseInt(args[0]), args[1], args[2], accounts);
        System.out.println("Remote-access stand-in at https://localhost:" + server.getPort() + PATH);
    }
}
