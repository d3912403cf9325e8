/*
 * Runs TestDSPCAvailablity and Test3rdPartyConn against loopback endpoints that behave in
 * different ways. One answers with a settable HTTP code, one refuses connections, one host never
 * resolves, one closes at once, and one sends a Content-Length that cannot be parsed. The
 * instances are inserted into dspcinst or thirdparty, the service thread is started, and the test
 * polls with rows() until every status column is filled. Then it compares the recorded status
 * text, the sickinst rows, and the count of closed broken connections. Interrupting a service
 * wakes it for another pass, which the DSPC test uses to check that a sick row is not added twice
 * and is removed on recovery.
 */
package com.braledex.hades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;
import com.braledex.hades.services.Test3rdPartyConn;
import com.braledex.hades.services.TestDSPCAvailablity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The availability services as StartServices creates them, against HTTP servers on loopback.
 */
public class AvailabilityTest {

    /**
     * Port 0 picks a free ephemeral port. The code is read on every request, so a test can change
     * the answer between passes.
     */
    private static HttpServer answering(AtomicInteger code) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(code.get(), -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Answers every request with a Content-Length the client can't read, then counts the
     * connections that the client closes within five seconds.
     */
    private static ServerSocket broken(AtomicInteger closed) throws Exception {
        // Bound to loopback only, with a backlog of 50 pending connections.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    // Reads whatever part of the request arrives in one read; the request itself
                    // is not checked.
                    s.getInputStream().read(new byte[4096]);
                    // A non-numeric Content-Length, which the client fails to parse as a number.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: unknown\r\n\r\n".getBytes());
                    s.setSoTimeout(5000);
                    // read() returns -1 only when the client closes the socket. After 5 s with no
                    // close, the timeout throws and the connection is not counted.
                    if (s.getInputStream().read() == -1) closed.incrementAndGet();
                } catch (Exception ex) {
                    // Closing the server socket makes accept() throw, and that ends the thread.
                    // Other errors just move on to the next connection.
                    if (server.isClosed()) return;
                }
            }
        });
        // Daemon, so the thread cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void dspcInstancesKeepOneSickRowWhileUnwell() throws Exception {
        AtomicInteger badCode = new AtomicInteger(500);
        HttpServer ok = answering(new AtomicInteger(200));
        HttpServer bad = answering(badCode);
        AtomicInteger closed = new AtomicInteger();
        ServerSocket unreadable = broken(closed);
        JDBCConnectionTable jdbc = Fixture.database(Fixture.base(Map.of()));
        // DOWN gets a free port with nothing listening; NOHOST uses the reserved .invalid domain,
        // which never resolves.
        sql(jdbc, "insert into dspcinst (subsystem, instance, ip, port) values('SBS', 'OK', '127.0.0.1', " + ok.getAddress().getPort() + "), ('SBS', 'BAD', '127.0.0.1', "
                + bad.getAddress().getPort() + "), ('SBS', 'DOWN', '127.0.0.1', " + Fixture.freePort() + "), ('SBS', 'NOHOST', 'no-such-host.invalid', 80), ('SBS', 'ODD', '127.0.0.1', "
                + unreadable.getLocalPort() + ")");
        TestDSPCAvailablity check = new TestDSPCAvailablity(null, "TestDSPCConnectivity", "test", jdbc);
        check.start();
        try {
            // A null status means that instance has not been checked yet. An SQL error would put a
            // message in the list and keep the wait going.
            assertTrue(Fixture.waitFor(() -> rows(jdbc, "select status from dspcinst where status is null").isEmpty(), 20000));
            assertEquals("[OK 200, BAD 500, DOWN Connection refused, NOHOST Unknown Host: no-such-host.invalid, ODD For input string: \"unknown\"]",
                    rows(jdbc, "select instance || ' ' || status from dspcinst").toString());
            // Only BAD, DOWN and ODD get sick rows; NOHOST gets a status but no row.
            assertEquals("[BAD Response Code : 500, DOWN Connection refused, ODD For input string: \"unknown\"]",
                    rows(jdbc, "select instance || ' ' || description from sickinst where processed = 'N' order by instance").toString());
            // Shows that the client closed the socket after failing to parse the length.
            assertTrue(Fixture.waitFor(() -> closed.get() == 1, 5000), "the failed connection is closed");

            // Clearing the statuses gives the next wait a way to know the second pass has
            // finished.
            sql(jdbc, "update dspcinst set status = null");
            check.interrupt();
            assertTrue(Fixture.waitFor(() -> rows(jdbc, "select status from dspcinst where status is null").isEmpty(), 20000));
            // Still 3 rows, so an instance that stays unwell keeps one row and does not gain a
            // second.
            assertEquals(3, rows(jdbc, "select instance from sickinst").size(), "no second row while still sick");

            // BAD now answers 200, so after the next pass its sick row is gone and only DOWN and
            // ODD remain.
            badCode.set(200);
            sql(jdbc, "update dspcinst set status = null");
            check.interrupt();
            assertTrue(Fixture.waitFor(() -> rows(jdbc, "select status from dspcinst where status is null").isEmpty(), 20000));
            assertEquals("[DOWN, ODD]", rows(jdbc, "select instance from sickinst order by instance").toString());
        } finally {
            check.shutdown();
            ok.stop(0);
            bad.stop(0);
            unreadable.close();
        }
    }

    @Test
    public void thirdPartyEndpointsRecordTheirCodeOrError() throws Exception {
        HttpServer ok = answering(new AtomicInteger(200));
        HttpServer bad = answering(new AtomicInteger(500));
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread closer = new Thread(() -> {
            // Accepts each connection and closes it without a reply; the service records this as
            // "No response".
            try { while (true) silent.accept().close(); } catch (Exception ex) { }
        });
        closer.setDaemon(true);
        closer.start();
        AtomicInteger closed = new AtomicInteger();
        ServerSocket unreadable = broken(closed);
        JDBCConnectionTable jdbc = Fixture.database(Fixture.base(Map.of()));
        sql(jdbc, "insert into thirdparty (instance, ip, port) values('OK', '127.0.0.1', " + ok.getAddress().getPort() + "), ('BAD', '127.0.0.1', " + bad.getAddress().getPort()
                + "), ('SILENT', '127.0.0.1', " + silent.getLocalPort() + "), ('DOWN', '127.0.0.1', " + Fixture.freePort() + "), ('NOHOST', 'no-such-host.invalid', 80), ('ODD', '127.0.0.1', "
                + unreadable.getLocalPort() + ")");
        Test3rdPartyConn check = new Test3rdPartyConn(null, "Test3rdPartyConnectivity", "test", jdbc);
        check.start();
        try {
            assertTrue(Fixture.waitFor(() -> rows(jdbc, "select status from thirdparty where status is null").isEmpty(), 20000));
            assertEquals("[OK 200, BAD 500, SILENT No response, DOWN Connection refused, NOHOST Unknown Host: no-such-host.invalid, ODD For input string: \"unknown\"]",
                    rows(jdbc, "select instance || ' ' || status from thirdparty").toString());
            assertTrue(Fixture.waitFor(() -> closed.get() == 1, 5000), "the failed connection is closed");
            // The OK row's statusdate is today's date in YYYYMMDD form.
            assertEquals(1, rows(jdbc, "select statusdate from thirdparty where statusdate = to_char(current_date, 'YYYYMMDD') and instance = 'OK'").size());
        } finally {
            check.shutdown();
            ok.stop(0);
            bad.stop(0);
            silent.close();
            unreadable.close();
        }
    }

    /**
     * Runs against an empty connection table; errorsInTwoSeconds expecting exactly one error shows
     * that a failed pass is not retried at once.
     */
    @Test
    public void aFailingDspcPassStillWaitsTenMinutes() throws Exception {
        // No "default" alias: every pass fails to reach the database.
        assertEquals(1, Fixture.errorsInTwoSeconds(new TestDSPCAvailablity(null, "TestDSPCConnectivity", "test", new JDBCConnectionTable())));
    }

    private static void sql(JDBCConnectionTable jdbc, String sql) throws Exception {
        try (Connection conn = jdbc.getConnection("default"); Statement st = conn.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /**
     * A failed query adds its exception message as a row instead of throwing. An isEmpty() wait
     * therefore keeps polling, and the message shows up in a failed assertEquals.
     */
    private static ArrayList<String> rows(JDBCConnectionTable jdbc, String sql) {
        ArrayList<String> rows = new ArrayList<>();
        try (Connection conn = jdbc.getConnection("default"); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1));
        } catch (Exception ex) {
            rows.add(ex.getMessage());
        }
        return rows;
    }
}
