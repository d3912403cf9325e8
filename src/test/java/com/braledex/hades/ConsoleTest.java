/*
 * Runs the web console end to end. A Server is initialized and handed to a started
 * ServerInteractiveStatus thread, and requests are then made over fresh HTTPClient connections.
 * Login posts the form with the password characters XORed, as the page does, and the resulting
 * hadesuser and hadeslogin cookies gate /status, the log views and the static resources. The
 * cookies are tied to the User-Agent that logged in. Other tests drive HTTPServer.read() directly
 * on a socket pair to check its error codes and upload handling. They also cover the TLS
 * listener's limit of thirty connections, the idle timeout, and recovery after a connection that
 * could not be served. The static state set up in @BeforeAll is shared by every test, including
 * the logins kept in LoginMemory.
 */
package com.braledex.hades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;
import com.braledex.hades.console.HTTPServer;
import com.braledex.hades.console.HadesSSLUtil;
import com.braledex.hades.console.LoginMemory;
import com.braledex.hades.console.Server;
import com.braledex.hades.services.ServerInteractiveStatus;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web console as StartServices joins it: a Server handed to ServerInteractiveStatus.
 */
public class ConsoleTest {

    /**
     * Shared by all tests, which all run against the one console started in startConsole().
     */
    private static Path base;
    private static JDBCConnectionTable jdbc;
    private static int port;

    @BeforeAll
    public static void startConsole() throws Exception {
        // Called before the database and console are set up.
        Fixture.startHost();
        base = Fixture.base(Map.of());
        jdbc = Fixture.database(base);
        port = start(base, false, "", "");
    }

    /**
     * Starts a separate console for each call on its own free port; the TLS and missing-login-page
     * tests use this for their own instances.
     */
    private static int start(Path base, boolean ssl, String keystore, String password) throws Exception {
        int port = Fixture.freePort();
        Server server = new Server("localhost", port, 3, 50000, "default", ssl, keystore, password);
        // The server is initialized before being handed to the status thread that serves it.
        server.initialize();
        new ServerInteractiveStatus(null, "ServerStatus", "test", server, base + "/", "127.0.0.1", jdbc).start();
        return port;
    }

    @Test
    public void loginWithAS400CredentialsAndLogout() throws Exception {
        String page = body(get(port, "/", null));
        // The login page must have its template markers replaced and must show no error on first
        // load.
        assertTrue(page.contains("name=\"pass\"") && !page.contains("<%hades?") && !page.contains("Invalid"));

        HTTPMessage bad = post("hades", "WRONG");
        // A failed login answers 200 with the form and a message, not a redirect.
        assertEquals("200", bad.getHeaders().get("ResponseCode"));
        assertTrue(body(bad).contains("Invalid login credentials!"));

        String cookies = login();
        assertEquals("200", get(port, "/status", cookies).getHeaders().get("ResponseCode"));

        HTTPMessage out = get(port, "/logout", cookies);
        assertEquals("303", out.getHeaders().get("ResponseCode"));
        assertEquals("http://127.0.0.1:" + port + "/", out.getHeaders().get("location"));
        // After logout the old cookies are no longer accepted, so /status redirects to the root.
        assertEquals("http://127.0.0.1:" + port + "/", get(port, "/status", cookies).getHeaders().get("location"));
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        // Both an empty user with an empty password and a real user with an empty password are
        // refused.
        assertTrue(body(post("", "")).contains("Invalid login credentials!"));
        assertTrue(body(post("hades", "")).contains("Invalid login credentials!"));
    }

    @Test
    public void aLoginCookieHoldsOnlyForItsClientAndToken() throws Exception {
        String cookies = login();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookies);
        // A request with the right cookies but a different User-Agent is redirected, because the
        // login is tied to the client that made it.
        headers.put("User-Agent", "another-browser");
        HTTPClient client = new HTTPClient("127.0.0.1", port, false, 5000, 30000);
        client.connect();
        assertEquals("303", client.writeAndRead("127.0.0.1", "/status", null, headers, "GET", null, false, true).getHeaders().get("ResponseCode"));
        client.close();
        // Changes the first character of the hadeslogin value between 0 and 1, for example
        // hadeslogin=0… becomes hadeslogin=1…, and the forged cookie must be refused.
        String forged = cookies.replaceFirst("hadeslogin=.", "hadeslogin=" + (cookies.contains("hadeslogin=0") ? "1" : "0"));
        assertEquals("303", get(port, "/status", forged).getHeaders().get("ResponseCode"));
        // The real cookie still works after both refused attempts.
        assertEquals("200", get(port, "/status", cookies).getHeaders().get("ResponseCode"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginsIdleForTenMinutesAreForgotten() throws Exception {
        LoginMemory.getInstance().store("IDLE", "cookie1");
        LoginMemory.getInstance().store("BUSY", "cookie2");
        // Reaches the private map of login timestamps so one entry can be made exactly ten minutes
        // old.
        Field stamps = LoginMemory.class.getDeclaredField("hmap_tstm");
        stamps.setAccessible(true);
        ((HashMap<String, Long>) stamps.get(LoginMemory.getInstance())).put("IDLE", System.currentTimeMillis() - 10 * 60 * 1000);
        get(port, "/favicon.ico", null);
        assertEquals(null, LoginMemory.getInstance().retrieve("IDLE"));
        assertEquals("cookie2", LoginMemory.getInstance().retrieve("BUSY"));
    }

    @Test
    public void requestReaderTellsWhyItStopped() throws Exception {
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0); Socket client = new Socket("127.0.0.1", listener.getLocalPort());
                Socket accepted = listener.accept()) {
            // The upload limit is 1073741824 bytes; the chunked case below sends exactly that
            // size.
            HTTPServer server = new HTTPServer(accepted, base.toString(), 1073741824);
            // Error 1: the client sent nothing before the read gave up.
            assertEquals(1, server.read(0, 300, 1000, 0).getError(), "nothing sent");
            client.getOutputStream().write(StringTools.toByteArray("POST / HTTP/1.1\r\nHost: x\r\n\r\n"));
            // Error 6: a POST with neither Content-Length nor a body, which is also answered 411
            // on the socket.
            assertEquals(6, server.read(0, 1000, 1000, 0).getError(), "POST without a body");
            assertTrue(StringTools.toString(client.getInputStream().readNBytes(30)).startsWith("HTTP/1.1 411 Length Required"));
            client.getOutputStream().write(StringTools.toByteArray("BREW /pot HTTP/1.1\r\n\r\n"));
            // Error 4: BREW is not an HTTP method the reader accepts.
            assertEquals(4, server.read(0, 1000, 1000, 0).getError(), "not HTTP");
            // Checks that %20 is decoded in parameters, that a cookie value with '=' is kept
            // whole, and that the Host header keeps its port.
            client.getOutputStream().write(StringTools.toByteArray("GET /a/b?n=3&x=%20y HTTP/1.1\r\nHost: h:1\r\nCookie: a=1; b=2; c=YWI=\r\n\r\n"));
            HTTPMessage get = server.read(0, 1000, 1000, 0);
            // A negative error code means the request was read in full.
            assertTrue(get.getError() < 0);
            assertEquals("/a/b", get.getURI());
            assertEquals(" y", get.getParameter("x"));
            assertEquals("2", get.getCookie("b"));
            assertEquals("YWI=", get.getCookie("c"));
            assertEquals("h:1", get.getHost());

            // The chunk size 40000000 in hex is 1073741824, equal to the limit, so the reader
            // gives error 5 and answers 413.
            client.getOutputStream().write(StringTools.toByteArray("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n40000000\r\n"));
            assertEquals(5, server.read(0, 1000, 1000, 0).getError(), "chunked body of the upload limit");
            assertTrue(StringTools.toString(client.getInputStream().readNBytes(client.getInputStream().available())).contains("HTTP/1.1 413"));

            byte[] upload = new byte[3 * 1024 * 1024];
            // The 3 MB body is larger than the socket buffers, so it is written from another
            // thread while read() consumes it.
            new Thread(() -> {
                try {
                    client.getOutputStream().write(StringTools.toByteArray("POST /up HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=x\r\nContent-Length: " + upload.length + "\r\n\r\n"));
                    client.getOutputStream().write(upload);
                } catch (Exception ex) { }
            }).start();
            HTTPMessage stored = server.read(0, 1000, 5000, 0);
            // The body is multipart and over 2 MB, so it is written to a file, and the file's path
            // comes back in the X-UploadedPath header.
            assertTrue(stored.getError() < 0, "multipart body over 2 MB goes to a file");
            assertEquals(upload.length, Files.size(Path.of(stored.getHeaders().get("X-UploadedPath"))));
            // The uploaded file is deleted so it does not outlive the test.
            Files.delete(Path.of(stored.getHeaders().get("X-UploadedPath")));

            server.close();
            assertTrue(server.isClosed());
        }
    }

    @Test
    public void statusPageAndResourcesNeedALogin() throws Exception {
        String cookies = login();
        String status = body(get(port, "/status", cookies));
        assertTrue(status.contains("Fenghuang Engine Version 1.00"));
        assertTrue(status.contains("Phoenix Engine Version 1.00"));
        assertTrue(status.contains("Nyx Engine Version " + VersionControl.getVersionAndRelease()));
        assertTrue(status.contains("Server Status"));
        // The status page links to the event log seven days back and the error log one day back.
        assertTrue(status.contains("/selectEVLog?n=7") && status.contains("/selectERLog?n=1"));

        // The favicon is served without a login; other resources redirect to the login page.
        HTTPMessage icon = get(port, "/favicon.ico", null);
        assertEquals("image/gif", icon.getHeaders().get("content-type"));
        assertTrue(body(icon).startsWith("GIF89a"));
        // Stylesheets are served byte for byte from the default/cfg directory.
        assertArrayEquals(FileTools.readFromTextFile("default/cfg/css/styles.css"), get(port, "/css/styles.css", cookies).getData());

        HTTPMessage missing = get(port, "/nothing", cookies);
        assertEquals("404", missing.getHeaders().get("ResponseCode"));
        assertEquals("No such resource.", body(missing));
        assertEquals("http://127.0.0.1:" + port + "/", get(port, "/status", null).getHeaders().get("location"));
        assertEquals("http://127.0.0.1:" + port + "/", get(port, "/css/styles.css", null).getHeaders().get("location"));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookies);
        headers.put("Accept-Encoding", "gzip, deflate");
        // With gzip in Accept-Encoding, the body comes back compressed.
        HTTPMessage zipped = request(port, "/status", "GET", headers, null);
        assertEquals("gzip", zipped.getHeaders().get("content-encoding"));
        assertTrue(StringTools.toString(SerializeTools.uncompressGZIP(zipped.getData())).contains("Server Status"));
    }

    @Test
    public void eventAndErrorLogViewsWithCsvDownload() throws Exception {
        // Rows are dated today and three days ago, so n picks which day a log view shows.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        String today = day.format(System.currentTimeMillis());
        String before = day.format(System.currentTimeMillis() - 3 * 86400000L);
        try (Connection conn = jdbc.getConnection("default")) {
            conn.createStatement().executeUpdate("insert into ev values(" + today + ", 101010, 1, 'INFO', 'today <b>', 'SERVER1')");
            conn.createStatement().executeUpdate("insert into ev values(" + before + ", 90000, 2, 'WARN', 'three \"days\", ago', 'SERVER1')");
            conn.createStatement().executeUpdate("insert into er values(" + today + ", 101010, 3, 'main', 'boom', 'java.lang.Exception: boom', 'R1', 'SERVER1')");
        }
        String cookies = login();

        String view = body(get(port, "/selectEVLog?n=3", cookies));
        assertTrue(view.contains("<th color=\"white\"><b>LOGTEXT</b></th>"));
        // Only the row from three days back is shown, with its quotes HTML-escaped.
        assertTrue(view.contains("<td>WARN</td><td>three &quot;days&quot;, ago</td>"));
        assertTrue(!view.contains("today"));
        assertTrue(view.contains("<a href=\"/selectEVLog?excel=true&amp;n=3\">Download</a>"));
        // With no n the view shows today, and the tag in the text is escaped.
        assertTrue(body(get(port, "/selectEVLog", cookies)).contains("<td>today &lt;b&gt;</td>"));
        assertTrue(body(get(port, "/selectERLog?n=0", cookies)).contains("<td>java.lang.Exception: boom</td>"));

        HTTPMessage csv = get(port, "/selectEVLog?excel=true&n=3", cookies);
        assertEquals("text/csv", csv.getHeaders().get("content-type"));
        // The download is named after the day being shown, not today.
        assertEquals("attachment;filename=\"ev_" + before + ".csv\"", csv.getHeaders().get("content-disposition"));
        // Every field is quoted, inner quotes are doubled, and lines end in CRLF.
        assertEquals("\"LOGDATE\",\"LOGTIME\",\"LOGMSEC\",\"LOGLEVEL\",\"LOGTEXT\",\"INSTANCE\"\r\n"
                + "\"" + before + "\",\"90000\",\"2\",\"WARN\",\"three \"\"days\"\", ago\",\"SERVER1\"\r\n", body(csv));
    }

    @Test
    public void consoleOverTlsAnswersBusyPastThirtyConnections() throws Exception {
        String keystore = base.resolve("cfg/console.jks").toString();
        // keytool from the running JDK writes a self-signed RSA key pair into a JKS file inside
        // the test's base directory.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "hades",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(Files.newInputStream(Path.of(keystore)), "changeit".toCharArray());
        X509Certificate selfSigned = (X509Certificate) jks.getCertificate("hades");
        // The console's trust manager rejects a self-signed client certificate.
        assertThrows(CertificateException.class, () -> HadesSSLUtil.getInstance(keystore, "changeit").checkClientTrusted(new X509Certificate[] {selfSigned}, "RSA"));
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Replaces the JVM-wide default SSLContext with one that trusts any server, so HTTPClient
        // accepts the self-signed certificate. This holds for the rest of the run.
        SSLContext.setDefault(trustAll);
        int tls = start(base, true, keystore, "changeit");

        assertTrue(body(request(tls, "/", "GET", new HashMap<>(), null, true)).contains("name=\"pass\""));

        ArrayList<Socket> busy = new ArrayList<>();
        try {
            // Thirty idle connections fill the TLS listener, and the pause gives it time to accept
            // them.
            for (int i = 0; i < 30; i++) busy.add(new Socket("127.0.0.1", tls));
            Thread.sleep(1000);
            HTTPMessage refused = request(tls, "/", "GET", new HashMap<>(), null, true);
            // The thirty-first connection gets 429 with a busy message.
            assertEquals("429", refused.getHeaders().get("ResponseCode"));
            assertEquals("Server busy. Try again later.", body(refused));
        } finally {
            for (Socket s : busy) s.close();
        }
    }

    @Test
    public void anIdleConnectionIsClosedAfterTenIdleReads() throws Exception {
        try (Socket idle = new Socket("127.0.0.1", port)) {
            idle.setSoTimeout(70000);
            long start = System.currentTimeMillis();
            // The console closes the idle socket itself, so read() returns -1 rather than timing
            // out at 70 s.
            assertEquals(-1, idle.getInputStream().read());
            // At least 45 s pass before the close; the test name ties this to ten idle reads.
            assertTrue(System.currentTimeMillis() - start >= 45000);
        }
    }

    @Test
    public void aConnectionThatCannotBeServedLeavesTheConsoleRunning() throws Exception {
        Path bare = Fixture.base(Map.of());
        // Without cfg/login.html the first connection cannot be served.
        Files.move(bare.resolve("cfg/login.html"), bare.resolve("login.html"));
        int bport = start(bare, false, "", "");
        try (Socket first = new Socket("127.0.0.1", bport)) {
            first.setSoTimeout(5000);
            // The connection is closed without any reply.
            assertEquals(-1, first.getInputStream().read(), "no login page to serve");
        }
        Files.move(bare.resolve("login.html"), bare.resolve("cfg/login.html"));
        // Once the file is back, the same console answers 200, so the failed connection did not
        // stop it.
        assertEquals("200", get(bport, "/", null).getHeaders().get("ResponseCode"));
    }

    private static String login() throws Exception {
        HTTPMessage ok = post("hades", Fixture.PASSWORD);
        assertEquals("303", ok.getHeaders().get("ResponseCode"));
        assertEquals("http://127.0.0.1:" + port + "/status", ok.getHeaders().get("location"));
        String head = StringTools.toString(ok.getHeader());
        // The raw header is checked because the parsed header map can hold only one Set-Cookie.
        assertTrue(head.contains("Set-Cookie: hadesuser=hades;"), head);
        // Builds the Cookie header from hadesuser and the name=value pair of the parsed
        // set-cookie, dropping its attributes.
        return "hadesuser=hades; " + ok.getHeaders().get("set-cookie").split(";")[0];
    }

    /**
     * Posts the login form as the page does, each password character XORed with 10.
     */
    private static HTTPMessage post(String user, String password) throws Exception {
        StringBuilder xored = new StringBuilder();
        // For example 'a' (97) XOR 10 is 107, 'k'. The result is URL-encoded because XOR can
        // produce control or reserved characters.
        for (char c : password.toCharArray()) xored.append((char) (c ^ 10));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return request(port, "/", "POST", headers, StringTools.toByteArray("user=" + user + "&pass=" + URLEncoder.encode(xored.toString(), "UTF-8")));
    }

    private static HTTPMessage get(int port, String uri, String cookies) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // A null cookies argument sends the request with no Cookie header, as an anonymous client.
        if (cookies != null) headers.put("Cookie", cookies);
        return request(port, uri, "GET", headers, null);
    }

    private static HTTPMessage request(int port, String uri, String method, HashMap<String, String> headers, byte[] data) throws Exception {
        return request(port, uri, method, headers, data, false);
    }

    /**
     * Each request opens its own connection and closes it in finally.
     */
    private static HTTPMessage request(int port, String uri, String method, HashMap<String, String> headers, byte[] data, boolean ssl) throws Exception {
        HTTPClient client = new HTTPClient("127.0.0.1", port, ssl, 5000, 30000);
        client.connect();
        try {
            // Overwrites the caller's User-Agent, so every helper request looks like the client
            // that logged in and the cookie stays valid.
            headers.put("User-Agent", "console-test");
            return client.writeAndRead("127.0.0.1:" + port, uri, null, headers, method, data, false, true);
        } finally {
            client.close();
        }
    }

    private static String body(HTTPMessage m) {
        // A response with no body gives an empty string, so contains checks don't throw.
        return m.getData() == null ? "" : StringTools.toString(m.getData());
    }
}
