/*
 * Builds fixtures for plug-in tests: it loads the PKCS12 keystore the build wrote, puts the "host"
 * certificate on the Robolectric host package, writes signed plug-in apks and installed-bundle
 * folders, serves a folder over local HTTP and pumps the paused main looper until a condition
 * holds. keys() is the one source for trustHost and plugin, so both need target/hostapp/keys.p12
 * to exist with the same password. Activator.events is static state shared by every test that
 * loads the test activator, so callers clear it before each run.
 */
package core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Plug-in apks signed with the keys that the build made, the host's certificate, a static HTTP server on
 * 127.0.0.1 standing in for the catalogue server, and waiting on the paused main looper
 */
public final class TestBundles {
    /**
     * Opens both the store and every private key in it, since plugin passes it again to getKey.
     */
    private static final char[] PASSWORD = "password".toCharArray();

    /**
     * Loads a new KeyStore on each call; the relative path is resolved against the process working
     * directory, so tests must run from the project root.
     */
    public static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/hostapp/keys.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** Gives the Robolectric host app the certificate of the key "host". */
    public static void trustHost(Context context) throws Exception {
        // Overwrites any signatures the shadow already holds with a single-entry array, so the
        // host seems signed only by the "host" certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(keys().getCertificate("host").getEncoded())};
    }

    /** A plug-in apk: AndroidManifest.xml, assets/plugin.properties and the given library entries, signed by alias. */
    public static File plugin(File apk, String alias, String properties, String... libraries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
            // the two add calls below would throw.
            List<String> names = new ArrayList<>(Arrays.asList(libraries));
            // Manifest first and properties second, then the libraries in the order given.
            names.add(0, "AndroidManifest.xml");
            names.add(1, BundleInfo.BUNDLE_ASSETS_PROPERTIES);
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // An entry ending in .properties holds the properties text; every other entry
                // holds its own name, so a library "lib/a.so" contains the bytes of "lib/a.so".
                out.write((name.endsWith(".properties") ? properties : name).getBytes(StandardCharsets.UTF_8));
            }
        }
        // JarSigner signs from a ZipFile, so the in-memory zip is first written to a temporary
        // file.
        File unsigned = File.createTempFile("plugin", ".zip");
        Files.write(unsigned.toPath(), zip.toByteArray());
        KeyStore keys = keys();
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getKey(alias, PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keys.getCertificateChain(alias)))).build();
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(apk)) {
            // Writes a signed copy of the temporary zip to apk; the signature comes from the
            // private key and certificate chain of alias.
            signer.sign(in, out);
        }
        return apk;
    }

    /** An installed bundle as the installer leaves it: bundles/&lt;pkg&gt;.apk and bundles/&lt;pkg&gt;/plugin.properties. */
    public static void installed(Context context, String packageName, String properties) throws Exception {
        // getDir creates the folder if it is absent and returns it.
        File dir = context.getDir("bundles", Context.MODE_PRIVATE);
        // The apk file holds only the package name's bytes; it is neither a zip nor signed.
        Files.write(new File(dir, packageName + ".apk").toPath(), packageName.getBytes(StandardCharsets.UTF_8));
        new File(dir, packageName).mkdir();
        // The caller's text follows the Bundle-PackageName line, so each of its entries should end
        // in a newline; an empty string leaves just the package line.
        Files.write(new File(dir, packageName + "/plugin.properties").toPath(),
                ("Bundle-PackageName=" + packageName + "\n" + properties).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the files of dir on 127.0.0.1. */
    public static HttpServer serve(File dir) throws Exception {
        // Port 0 lets the OS pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path keeps its leading slash and is resolved under dir.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means no body: a missing file gives 404 with -1, and an existing but
            // empty file gives 200 with -1.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Runs the main looper until done, for HTTP callbacks and the worker thread. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 seconds; each pass runs the tasks queued on the paused looper, then
        // sleeps so other threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition that becomes true right at the deadline
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A plug-in's activator on the test class path: records its calls. */
    public static final class Activator implements BundleActivator {
        /**
         * Not synchronized, and kept across tests until cleared.
         */
        public static final List<String> events = new ArrayList<>();

        @Override
        public void onStart(BundleContext context) {
            events.add("start");
        }

        @Override
        public void onStop(BundleContext context) {
            events.add("stop");
        }
    }
}
