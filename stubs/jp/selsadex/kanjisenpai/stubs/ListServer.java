/*
 * Stand-in for the study-list server behind the remote setting lists_url_base, which can't be had
 * here: a static HTTPS file server on this machine. Each folder of stubs/lists, named after a list's
 * source, is served as a zip at https://localhost:8443/lists/<source>, and so is each bundled list
 * of src/main/lists (<folder>.ks) for the app's "download again". Its key store is the file
 * that javax.net.ssl.trustStore names (made for the run by keytool in the Maven build), so the JVM
 * that runs the app trusts it through that setting alone.
 */
package jp.selsadex.kanjisenpai.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ListServer {
    public static final int PORT = 8443;
    private static final Path ROOT = Paths.get("stubs", "lists").toAbsolutePath();
    private static final Path BUNDLED = Paths.get("src", "main", "lists").toAbsolutePath();
    private static HttpsServer server;

    private ListServer() {
    }

    /** Starts the server unless it runs already, here or on its port (e.g. from another class loader). */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        HttpsServer s = HttpsServer.create();
        try {
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/lists/", exchange -> {
            String source = exchange.getRequestURI().getPath().substring("/lists/".length());
            Path dir = ROOT.resolve(source).normalize();
            if (!Files.isDirectory(dir) && source.endsWith(".ks")) {
                dir = BUNDLED.resolve(source.substring(0, source.length() - 3)).normalize();
            }
            byte[] body = (ROOT.equals(dir.getParent()) || BUNDLED.equals(dir.getParent())) && Files.isDirectory(dir) ? zip(dir) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static SSLContext sslContext() throws IOException {
        String file = System.getProperty("javax.net.ssl.trustStore", "target/list-server.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // Entries are stored with their size and CRC in the local header: the app checks each copied
    // media file against the size that ZipInputStream reads there.
    private static byte[] zip(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                byte[] data = Files.readAllBytes(f);
                ZipEntry entry = new ZipEntry(dir.relativize(f).toString().replace('\\', '/'));
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
