// Stand-in for the vendor's servers, which cannot be had here: the authorization server, CloudOrange
// and the registry with its release and runtime files, all in one small HTTPS server on this
// machine. It grants no products: the user's entitlement stays with the vendor.
package se.pelrabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonStructure;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import se.pelrabex.launcher.common.Version;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

/**
 * Serves one data folder: runtimes/jdk-&lt;version&gt;.zip and releases/&lt;product&gt;-&lt;version&gt;.mtmf with the
 * files the manifests name. The key comes from the javax.net.ssl.keyStore system properties.
 */
public class VendorServers {

    private static final Pattern REGISTRY = Pattern.compile("/portal/api/v2/launcher/registry/([^/]+)/([^/]+)");
    private static final Pattern RUNTIME_ZIP = Pattern.compile("jdk-(.+)\\.zip");

    private final Path data;
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    private VendorServers(Path data) {
        this.data = data;
    }

    /**
     * Usage: VendorServers DATA-FOLDER [PORT]; the port is 443 unless given.
     */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Vendor stand-in serving " + args[0]);
    }

    public static HttpsServer start(Path data, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        VendorServers servers = new VendorServers(data);
        server.createContext("/", exchange -> {
            try (exchange) {
                servers.handle(exchange);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Authorization")).orElse("");
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Matcher registry = REGISTRY.matcher(path);
        if (path.endsWith("/users/me/products")) {
            // Nobody is granted anything here.
            send(exchange, 200, Json.createArrayBuilder().build());
        } else if (path.endsWith("/users/me/products/co/1.0/ticket")) {
            if (token.isEmpty()) {
                send(exchange, 401, null);
                return;
            }
            String ticket = UUID.randomUUID().toString();
            tickets.add(ticket);
            send(exchange, 200, Json.createObjectBuilder().add("ticket", ticket).build());
        } else if (path.equals("/cloud-orange-web/ws/api/v1/apps/runtime")) {
            if (!tickets.contains(token)) {
                send(exchange, 401, null);
                return;
            }
            send(exchange, 200, runtimes());
        } else if (path.startsWith("/runtimes/")) {
            sendFile(exchange, data.resolve("runtimes"), path.substring("/runtimes/".length()));
        } else if (registry.matches()) {
            sendRelease(exchange, registry.group(2));
        } else if (path.startsWith("/releases/")) {
            sendFile(exchange, data.resolve("releases"), path.substring("/releases/".length()));
        } else {
            send(exchange, 404, null);
        }
    }

    private JsonStructure runtimes() throws IOException {
        JsonArrayBuilder list = Json.createArrayBuilder();
        try (DirectoryStream<Path> zips = Files.newDirectoryStream(data.resolve("runtimes"), "jdk-*.zip")) {
            for (Path zip : zips) {
                Matcher m = RUNTIME_ZIP.matcher(zip.getFileName().toString());
                if (m.matches()) {
                    list.add(Json.createObjectBuilder().add("version", m.group(1)).add("zipSize", Files.size(zip)).add("zipHash", new FileHashAlgorithm("SHA-256").createHash(zip).getHash()));
                }
            }
        }
        return list.build();
    }

    /**
     * The highest published version of the product.
     */
    private void sendRelease(HttpExchange exchange, String product) throws IOException {
        String prefix = product + "-";
        Optional<Path> newest;
        try (Stream<Path> files = Files.list(data.resolve("releases"))) {
            newest = files.filter(f -> f.getFileName().toString().startsWith(prefix) && f.getFileName().toString().endsWith(".mtmf"))
                    .max(Comparator.comparing(f -> Version.parseVersion(version(f, prefix))));
        }
        if (newest.isEmpty()) {
            send(exchange, 200, Json.createObjectBuilder().add("status", "ERROR").add("code", 101)
                    .add("message", "No product " + product + " for this license key").build());
            return;
        }
        Path manifest = newest.get();
        String host = exchange.getRequestHeaders().getFirst("Host");
        send(exchange, 200, Json.createObjectBuilder().add("status", "OK").add("value", Json.createObjectBuilder()
                .add("product", product)
                .add("version", version(manifest, prefix))
                .add("manifest-url", "https://" + host + "/releases/" + manifest.getFileName())
                .add("manifest-last-modified", Files.getLastModifiedTime(manifest).toString())).build());
    }

    private static String version(Path manifest, String prefix) {
        String name = manifest.getFileName().toString();
        return name.substring(prefix.length(), name.length() - ".mtmf".length());
    }

    private static void sendFile(HttpExchange exchange, Path folder, String relative) throws IOException {
        Path file = folder.resolve(URLDecoder.decode(relative, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, null);
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonStructure json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
