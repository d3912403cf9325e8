package com.braledex.hades;

import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;
import com.braledex.hades.connectivity.jdbc.WebSQLConnectionObject;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.queues.ErrorQueue;
import com.braledex.hades.services.threads.ThreadChild;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AS400Host;

/**
 * Builds a base path like the shipped default/ in a temporary folder, with its own H2 database
 * and a free console port, and starts one AS/400 stand-in host per test JVM.
 */
public class Fixture {

    public static final String USER = "HADES";
    public static final String PASSWORD = "HADES01";

    private static int hostPort = -1;

    public static synchronized int startHost() throws Exception {
        if (hostPort < 0) {
            hostPort = freePort();
            System.setProperty("as400.port", Integer.toString(hostPort));
            Thread t = new Thread(() -> {
                try { AS400Host.main(new String[] {USER + ":" + PASSWORD}); } catch (Exception ex) { throw new RuntimeException(ex); }
            });
            t.setDaemon(true);
            t.start();
            waitFor(() -> { try (Socket s = new Socket("127.0.0.1", hostPort)) { return true; } catch (Exception ex) { return false; } }, 10000);
        }
        return hostPort;
    }

    /**
     * A new base path with the shipped cfg/ files; after the replacements, server.xml's database
     * and console settings are pointed at the temporary folder and a free port.
     */
    public static Path base(Map<String, String> replacements) throws Exception {
        Path base = Files.createTempDirectory("hades");
        Path cfg = base.resolve("cfg");
        Files.createDirectories(cfg.resolve("css"));
        for (String f : new String[] {"config.xml", "login.html", "css/styles.css"}) {
            Files.copy(Paths.get("default/cfg", f), cfg.resolve(f));
        }
        String xml = Files.readString(Paths.get("default/cfg/server.xml"));
        for (Map.Entry<String, String> r : replacements.entrySet()) xml = xml.replace(r.getKey(), r.getValue());
        xml = xml
                .replace("./default/db/hades", base.resolve("db/hades").toString())
                .replace("./default/cfg/schema.sql", Paths.get("default/cfg/schema.sql").toAbsolutePath().toString())
                .replace("target/lib/h2.jar", h2Jar())
                .replace("<port>8088</port>", "<port>" + freePort() + "</port>");
        Files.writeString(cfg.resolve("server.xml"), xml);
        return base;
    }

    /**
     * A connection table with the "default" alias registered, as StartServices does when the
     * database is enabled.
     */
    public static JDBCConnectionTable database(Path base) throws Exception {
        JDBCConnectionTable jdbc = new JDBCConnectionTable();
        jdbc.getConnection(new WebSQLConnectionObject("default", "jdbc:h2:" + base.resolve("db/hades") + ";AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM '"
                + Paths.get("default/cfg/schema.sql").toAbsolutePath() + "'", "org.h2.Driver", "\"" + h2Jar() + "\"", "sa", "")).close();
        return jdbc;
    }

    public static String h2Jar() throws Exception {
        return new File(Class.forName("org.h2.Driver").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Starts the service with errors queued and counts the errors it logs in two seconds.
     */
    public static int errorsInTwoSeconds(ThreadChild service) throws Exception {
        ErrorQueue errors = new ErrorQueue("errors");
        ErrorLogger.setMessageQueue(errors);
        try {
            service.start();
            Thread.sleep(2000);
            return errors.getCount();
        } finally {
            ErrorLogger.setMessageQueue(null);
            service.shutdown();
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(100);
        }
        return true;
    }
}
