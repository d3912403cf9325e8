package com.braledex.hades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.miscellaneous.Reference;
import com.braledex.hades.queues.ErrorQueue;
import com.braledex.hades.services.logger.ErrorLoggerSQLService;
import com.braledex.hades.services.logger.ErrorLoggerService;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class StartServicesTest {

    private static final String QUEUE = "/QSYS.LIB/HADES.LIB/SHUTDOWN.DTAQ";

    @Test
    public void bannerNamesProductVersionSystemAndJava() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints is in the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            VersionControl.main(new String[0]);
        } finally {
            // Restored in finally so a failing main cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        String banner = buffer.toString();
        assertTrue(banner.contains("Northwind Alert."));
        assertTrue(banner.contains("Version 1.00 Release 20180928."));
        assertTrue(banner.contains("Operating system: " + System.getProperty("os.name")));
        assertTrue(banner.contains("Java version: "));
    }

    @Test
    public void startsLogsEverywhereAndStopsOnEndFromTheQueue() throws Exception {
        int port = Fixture.startHost();
        int console = Fixture.freePort();
        // This replacement runs before Fixture.base's own port rewrite, which then no longer finds
        // <port>8088</port>, so the console listens on the known port in console.
        Path base = Fixture.base(Map.of("<port>8088</port>", "<port>" + console + "</port>"));
        // Seeds the startup counter at 41 so the start can be seen to raise it to 42.
        Files.writeString(base.resolve("cfg/control.dat"), "41");
        JDBCConnectionTable jdbc = Fixture.database(base);
        try (Connection conn = jdbc.getConnection("default")) {
            // Each row names a port where nothing was listening, so the server's availability
            // checks should store Connection refused as the row's status.
            conn.createStatement().executeUpdate("insert into thirdparty (instance, ip, port) values('E2E', '127.0.0.1', " + Fixture.freePort() + ")");
            conn.createStatement().executeUpdate("insert into dspcinst (subsystem, instance, ip, port) values('SBS', 'E2E', '127.0.0.1', " + Fixture.freePort() + ")");
        }
        // A StringBuffer, because the reader thread appends while the test thread reads.
        StringBuffer output = new StringBuffer();
        Process server = start(base, port, output);
        try {
            // The output is the failure message, so a failed start shows what the server printed.
            assertTrue(Fixture.waitFor(() -> output.indexOf("Server started at") >= 0, 30000), output.toString());
            assertEquals("42", Files.readString(base.resolve("cfg/control.dat")));
            try (Socket s = new Socket("127.0.0.1", console)) {
                s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
                // Only the first 15 bytes are read, enough to cover the status line prefix.
                assertTrue(new String(s.getInputStream().readNBytes(15)).startsWith("HTTP/1.1 200"), "web console");
            }

            // Polls both tables for up to ten seconds; status() gives null on no row or any error,
            // which just keeps the wait going.
            assertTrue(Fixture.waitFor(() -> "Connection refused".equals(status(jdbc, "thirdparty")) && "Connection refused".equals(status(jdbc, "dspcinst")), 10000),
                    "both availability checks run");

            write("HELLO");
            // Two seconds without an exit shows HELLO was ignored rather than treated as a stop.
            assertFalse(server.waitFor(2, TimeUnit.SECONDS), "any other text is ignored");
            // Surrounding blanks and lower case must still be taken as the end command.
            write("  *end ");
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            // Kills the child if an assertion failed while it was still running.
            server.destroyForcibly();
        }
        assertTrue(output.indexOf("[WARN ] Shutdown requested by HADES") >= 0, "console");
        assertTrue(output.indexOf("Server shutdown at") >= 0);
        // The shutdown warning must also reach the event log file in the SERVER1 folder and the ev
        // table.
        String log = Files.readString(base.resolve("logs/SERVER1/EV.0.log"));
        assertTrue(log.contains("[WARN ] Shutdown requested by HADES"), log);

        try (Connection conn = jdbc.getConnection("default");
                ResultSet rs = conn.createStatement().executeQuery("select loglevel, instance from ev where logtext like 'Shutdown requested by HADES%'")) {
            assertTrue(rs.next());
            assertEquals("WARN", rs.getString(1));
            assertEquals("SERVER1", rs.getString(2));
        }
    }

    @Test
    public void aRefusedSignOnStopsTheStart() throws Exception {
        int port = Fixture.startHost();
        Path base = Fixture.base(Map.of("<Password>" + Fixture.PASSWORD + "</Password>", "<Password>WRONG</Password>"));
        StringBuffer output = new StringBuffer();
        Process server = start(base, port, output);
        try {
            // No queue write is made, so the child has to exit on its own within a minute.
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        } finally {
            server.destroyForcibly();
        }
        assertTrue(output.indexOf("Sign-on refused for user HADES.") >= 0, output.toString());
        assertTrue(output.indexOf("Server started") < 0);
    }

    @Test
    public void startupCountCyclesFromOneToNinetyNineThenZero() throws Exception {
        Path dat = Files.createTempDirectory("hades").resolve("control.dat");
        StartServices ss = new StartServices(dat.getParent().toString(), "server1");
        // getStartupCount is private and is reached by reflection; every call here passes true as
        // its boolean argument.
        Method count = StartServices.class.getDeclaredMethod("getStartupCount", String.class, boolean.class);
        count.setAccessible(true);
        // With no file yet, the count comes back as 1.
        assertEquals(1, count.invoke(ss, dat.toString(), true));
        Files.writeString(dat, "99");
        // 99 wraps to 0 rather than 100, and the file is rewritten with the new count.
        assertEquals(0, count.invoke(ss, dat.toString(), true));
        assertEquals("0", Files.readString(dat));
        Files.writeString(dat, "not a number");
        // Content that is not a number restarts the count at 1.
        assertEquals(1, count.invoke(ss, dat.toString(), true));
    }

    @Test
    public void errorsReachTheFileWithTheirStackTraceAndTableEr() throws Exception {
        Path base = Fixture.base(Map.of());
        JDBCConnectionTable jdbc = Fixture.database(base);
        // Sets SERVER1 before the services start; the log file is later read from the logs/SERVER1
        // folder.
        Reference.getInstance(1, "SERVER1");
        ErrorQueue in = new ErrorQueue("mologerrors");
        ErrorQueue sql = new ErrorQueue("mologerrors-sql");
        // The sql queue is handed to both services: to the file logger alongside its input queue,
        // and to the table logger as its input.
        ErrorLoggerService file = new ErrorLoggerService(null, "moLogErrorsTest", "test", in, sql, base + "/", false, 1000000, 1, false);
        ErrorLoggerSQLService table = new ErrorLoggerSQLService(null, "moLogErrorsSQLTest", "test", sql, jdbc);
        file.start();
        table.start();
        // Routing is set only after both services run, and cleared in finally so later tests log
        // without a queue.
        ErrorLogger.setMessageQueue(in);
        try {
            ErrorLogger.log("disk full", new IllegalStateException("disk full"), "REF42");
            // Waits for a row in er; count gives -1 on any error, which keeps the wait going.
            assertTrue(Fixture.waitFor(() -> count(jdbc) > 0, 10000));
        } finally {
            ErrorLogger.setMessageQueue(null);
            file.shutdown();
            table.shutdown();
        }
        String log = Files.readString(base.resolve("logs/SERVER1/ER.0.log"));
        assertTrue(log.contains("disk full (REF42)"), log);
        // The file holds the stack trace, whose frames include this test class.
        assertTrue(log.contains("at com.braledex.hades.StartServicesTest"), log);
        try (Connection conn = jdbc.getConnection("default");
                ResultSet rs = conn.createStatement().executeQuery("select message, stacktrace, reference, thread from er")) {
            assertTrue(rs.next());
            assertEquals("disk full", rs.getString(1));
            assertTrue(rs.getString(2).startsWith("java.lang.IllegalStateException: disk full"));
            assertEquals("REF42", rs.getString(3));
            // The thread column records the thread that called log, not a service thread.
            assertEquals(Thread.currentThread().getName(), rs.getString(4));
        }
    }

    /**
     * Returns -1 instead of throwing so it can sit inside a waitFor condition.
     */
    private static int count(JDBCConnectionTable jdbc) {
        try (Connection conn = jdbc.getConnection("default"); ResultSet rs = conn.createStatement().executeQuery("select count(*) from er")) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception ex) {
            return -1;
        }
    }

    private static String status(JDBCConnectionTable jdbc, String table) {
        // The table name is joined into the SQL text, so only the fixed names used above are
        // passed.
        try (Connection conn = jdbc.getConnection("default"); ResultSet rs = conn.createStatement().executeQuery("select status from " + table)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void write(String text) throws Exception {
        AS400 system = new AS400("127.0.0.1", Fixture.USER, Fixture.PASSWORD);
        // Encoded as Cp037, the EBCDIC form that ReadingRulesTest shows the server decoding.
        new DataQueue(system, QUEUE).write(text.getBytes("Cp037"));
        system.disconnectAllServices();
    }

    private static Process start(Path base, int port, StringBuffer output) throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Das400.port=" + port,
                "-cp", System.getProperty("java.class.path"), StartServices.class.getName(), "server1", base.toString())
                .redirectErrorStream(true).start();
        // Draining the merged output keeps the child from blocking on a full pipe; the loop ends
        // when read returns 0 or -1, and read errors just end the thread.
        Thread reader = new Thread(() -> {
            try (InputStream is = p.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) > 0; ) output.append(new String(b, 0, n));
            } catch (Exception ex) {
            }
        });
        // A daemon thread, so a child that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return p;
    }
}
