/*
 * JUnit rule that starts StandInServer on a free port before each test and stops it afterwards.
 * before points ServerConfig.baseUrl and the http proxy properties at that server. It also opens a
 * loopback socket for https proxying and installs the TLS context from tls() as the default
 * HttpsURLConnection factory. after clears the properties, puts back the saved factory and closes
 * both sockets. Each tunnel connection runs on daemon threads: passOn answers the CONNECT, takes
 * over the socket as the TLS server, and pumps bytes both ways to the plain server.
 */
package com.lanbenia.jiakao.cmy;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StandInServer;

/**
 * Runs the server stand-in on this machine for a test: ServerConfig.baseUrl points at it, and so
 * does the HTTP proxy setting, which takes the hosts that the code fixes there too. For https
 * addresses a tunnel takes the proxy's place: it answers CONNECT, ends TLS with a certificate
 * made for this run, which the JVM trusts meanwhile, and passes the requests on to the stand-in.
 */
public class ServerRule extends ExternalResource {
    /**
     * Shared by every rule instance and built once per JVM under tls()'s lock, so keytool runs a
     * single time.
     */
    private static SSLContext tls;

    private final File www;
    private HttpServer server;
    private ServerSocket tunnel;
    /**
     * Saved in before so after can restore the factory other tests expect.
     */
    private SSLSocketFactory defaultFactory;

    public ServerRule() {
        this(new File("stubs/server/www"));
    }

    public ServerRule(File www) {
        this.www = www;
    }

    public String baseUrl() {
        // Valid only between before and after; outside that window server is null and this throws.
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reads back the real one.
        server = StandInServer.start(0, www);
        ServerConfig.baseUrl = baseUrl();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Has to be read before the replacement below, or after would restore the rule's own
        // factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        // The accept loop ends when after closes the tunnel: accept throws, and daemon swallows
        // the exception.
        daemon(() -> {
            while (true) {
                final Socket client = tunnel.accept();
                daemon(() -> passOn(client));
            }
        });
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        try {
            tunnel.close();
        } catch (Exception ignored) {
        }
        server.stop(0);
    }

    /** A key and certificate for banners.example, made by the JDK's keytool once per run. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            // Deletes the new empty file so that keytool gets a path with no file there. keytool
            // needs either a readable keystore or no file at all.
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=banners.example",
                    "-ext", "SAN=dns:banners.example", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "standin".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore serves as the trust store, so clients using this context accept
            // the certificate just generated.
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return tls;
    }

    private void passOn(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        // The CONNECT request ends with an empty line.
        for (int last = 0, c; (c = in.read()) >= 0; ) {
            last = last << 8 | c;
            if (last == 0x0d0a0d0a) {
                break;
            }
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Wraps the already open socket as the server side of TLS, with autoClose set so closing
        // secure also closes client.
        final SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(client, null, client.getPort(), true);
        secure.setUseClientMode(false);
        final Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
        // One direction runs on a daemon thread and the other on this thread. When either source
        // ends, copy closes the opposite socket, which ends the other copy too.
        daemon(() -> copy(plain.getInputStream(), secure.getOutputStream(), secure));
        copy(secure.getInputStream(), plain.getOutputStream(), plain);
    }

    private static void copy(InputStream from, OutputStream to, Socket closing) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
                // Flushing after every chunk sends each reply at once instead of holding it until
                // the buffer fills.
                to.flush();
            }
        } finally {
            closing.close();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Exceptions are dropped, and daemon threads let the JVM exit while sockets are still blocked.
     */
    private static void daemon(final Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
