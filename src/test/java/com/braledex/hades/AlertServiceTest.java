/*
 * Starts the Configuration thread and the AlertService thread against a test database, a GreenMail
 * SMTP server and the SMSGateway class, which prints each text it receives to stdout. Each test
 * builds a fresh base directory through Fixture and calls start(), which waits until the
 * configuration file has been loaded into ConfigMem. The mail test seeds one pending row in each
 * monitored table and some operator contacts. It then checks the mails and texts that go out,
 * checks that the rows are marked processed, and checks that a further cycle only reports new
 * rows.
 */
package com.braledex.hades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;
import com.braledex.hades.miscellaneous.ConfigMem;
import com.braledex.hades.services.AlertService;
import com.braledex.hades.services.Configuration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import standin.SMSGateway;

/**
 * Configuration and AlertService as StartServices creates them, against GreenMail and the SMS
 * gateway stand-in.
 */
public class AlertServiceTest {

    @Test
    public void settingsLoadAtStartAndAgainWhenTheFileChanges() throws Exception {
        Path base = Fixture.base(Map.of());
        Path cfg = base.resolve("cfg/config.xml");
        // start() returns only after ConfigMem has loaded this file.
        Configuration config = start(base, Fixture.database(base));
        try {
            assertEquals("Hades: abnormal jobs", ConfigMem.getInstance().getSubject());
            assertTrue(ConfigMem.getInstance().isEmailAvaible() && ConfigMem.getInstance().isSMSAvailable());
            // Changes both the mail subject and the SMS switch, so that one reload can be seen in
            // two settings.
            Files.writeString(cfg, Files.readString(cfg).replace("Hades: abnormal jobs", "Hades: changed").replace("<SMS Enabled=\"true\">", "<SMS Enabled=\"false\">"));
            // Moves the modification time 2 s ahead, so the rewrite counts as a change even when
            // the filesystem's time resolution would report the same time.
            Files.setLastModifiedTime(cfg, FileTime.fromMillis(cfg.toFile().lastModified() + 2000));
            // Wakes the Configuration thread so it re-reads the file without waiting out its
            // normal sleep.
            config.interrupt();
            assertTrue(Fixture.waitFor(() -> "Hades: changed".equals(ConfigMem.getInstance().getSubject()), 10000));
            assertTrue(!ConfigMem.getInstance().isSMSAvailable());
        } finally {
            config.shutdown();
        }
    }

    private static Configuration start(Path base, JDBCConnectionTable jdbc) throws Exception {
        Path cfg = base.resolve("cfg/config.xml");
        Configuration config = new Configuration(null, "Configuration", "test", base + "/", jdbc);
        config.start();
        // ConfigMem records the file's last-modified time when it loads the file, so equal times
        // mean the load has finished.
        assertTrue(Fixture.waitFor(() -> ConfigMem.getInstance().getLastModDate() == cfg.toFile().lastModified(), 10000));
        return config;
    }

    @Test
    public void mailsAndTextsOperatorsAboutPendingRowsOnce() throws Exception {
        Path base = Fixture.base(Map.of());
        JDBCConnectionTable jdbc = Fixture.database(base);
        int smtp = Fixture.freePort();
        int sms = Fixture.freePort();
        Path cfg = base.resolve("cfg/config.xml");
        // Points the SMTP port and the SMS gateway address in the config at the free ports chosen
        // above, before the configuration is loaded.
        Files.writeString(cfg, Files.readString(cfg).replace("<Port>3025</Port>", "<Port>" + smtp + "</Port>").replace("127.0.0.1:9090", "127.0.0.1:" + sms));
        try (Connection conn = jdbc.getConnection("default"); Statement st = conn.createStatement()) {
            // The first contact has both an address and a number, the second has a blank number
            // and the third has a blank address. The test therefore expects two mails and two
            // texts, and no text to an empty number.
            st.executeUpdate("insert into oprcontact values('Ann', 'ann@localhost', '6591234567'), ('Bob', 'bob@localhost', ''), ('Cid', '  ', '6597654321')");
            st.executeUpdate("insert into joblog values('20261201', '101010', 'QBATCH', 'PAYJOB', 'DSPC', '123456', '20261201', '101011', 'CPF9999', '40', 'PGM1', 'MOD1', 'main', 'QSYS', 'N', 'Function check.', 'N')");
            // The third job is already processed ('Y'), so the report must leave it out.
            st.executeUpdate("insert into job values('20261201', '101010', 'WAITJOB', 'DSPC', '222222', 'QBATCH', 'MSGW', 'N'), ('20261201', '101010', 'MONJOB', 'DSPC', '333333', 'QBATCH', 'END', 'N'), ('20261201', '101010', 'OLDJOB', 'DSPC', '444444', 'QBATCH', 'MSGW', 'Y')");
            st.executeUpdate("insert into stckmsg values('20261201', '101010', '20261201', '101012', 'QBATCH', 'PAYJOB', 'DSPC', '123456', 'PGM1', 'LIB1', '42', 'calc', '1', 'N')");
            st.executeUpdate("insert into sickinst values('20261201', '101010', 'DSPCSBS', 'INST01', '127.0.0.1', 8080, 'Response Code : 500', 'N')");
            st.executeUpdate("insert into dtaq values('20261201', '101010', 'DSPCLIB', 'INQ', 900, 1000, 'N')");
        }
        GreenMail mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // SMSGateway prints each text it receives, so stdout is captured to check the texts.
        System.setOut(new PrintStream(printed, true));
        Configuration config = start(base, jdbc);
        AlertService alert = null;
        try {
            // Starts the SMS receiver on the chosen port before AlertService sends its first
            // cycle.
            SMSGateway.main(new String[] {Integer.toString(sms)});

            alert = new AlertService(null, "Alert", "test", "127.0.0.1", Fixture.USER, Fixture.PASSWORD, jdbc);
            alert.start();
            // Waits for two mails, one for each contact that has a non-blank address.
            assertTrue(mail.waitForIncomingEmail(20000, 2));
            assertTrue(Fixture.waitFor(() -> printed.toString().contains("6597654321"), 10000), printed.toString());
            // After sending, every seeded row must be marked processed; pending() returns -1 on a
            // query error, which keeps the wait polling.
            assertTrue(Fixture.waitFor(() -> pending(jdbc) == 0, 10000));

            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(2, sent.length);
            assertEquals("ann@localhost", sent[0].getAllRecipients()[0].toString());
            assertEquals("Hades: abnormal jobs", sent[0].getSubject());
            String body = GreenMailUtil.getBody(sent[0]);
            // Only the first label of the local host name appears in the mail body.
            String host = InetAddress.getLocalHost().getHostName().split("\\.")[0];
            assertTrue(body.contains("(Env: " + host + " 10A1B2C)"), body);
            // One item from each of the six seeded tables must appear in the body.
            for (String item : new String[] {"Function check.", "WAITJOB", "MONJOB", "calc", "Response Code : 500", "INQ"}) {
                assertTrue(body.contains(item), item);
            }
            assertTrue(!body.contains("OLDJOB"));
            String texts = printed.toString();
            assertTrue(texts.contains("SMS to 6591234567 from user hades: Abnormal status detected on DSPC job. Please check email for more details."), texts);
            assertTrue(texts.contains("SMS to 6597654321 from user hades"));
            assertTrue(!texts.contains("SMS to null") && !texts.contains("SMS to  "));

            // The next cycle finds nothing pending and sends nothing.
            alert.interrupt();
            // Gives the woken cycle time to run. It finds no 'N' rows, so the mail count stays at
            // 2.
            Thread.sleep(2000);
            assertEquals(2, mail.getReceivedMessages().length);

            // A stack message alone is reported too.
            try (Connection conn = jdbc.getConnection("default"); Statement st = conn.createStatement()) {
                st.executeUpdate("insert into stckmsg values('20261202', '101010', '20261202', '101012', 'QBATCH', 'NEXTJOB', 'DSPC', '555555', 'PGM2', 'LIB1', '7', 'post', '1', 'N')");
            }
            alert.interrupt();
            // The single new stack row produces another mail for each of the two addresses, so the
            // total becomes 4.
            assertTrue(mail.waitForIncomingEmail(20000, 4));
        } finally {
            // Restores stdout before shutting the threads down, so later tests print normally.
            System.setOut(out);
            config.shutdown();
            if (alert != null) alert.shutdown();
            mail.stop();
        }
    }

    @Test
    public void aFailingCycleStillWaitsTenSeconds() throws Exception {
        Path base = Fixture.base(Map.of());
        JDBCConnectionTable jdbc = Fixture.database(base);
        AlertService alert = new AlertService(null, "Alert", "test", "127.0.0.1", Fixture.USER, Fixture.PASSWORD, jdbc);
        try (Connection conn = jdbc.getConnection("default"); Statement st = conn.createStatement()) {
            // With joblog gone, every cycle fails on its query.
            st.executeUpdate("drop table joblog");
        }
        // Exactly one error within two seconds shows that a failed cycle is not retried at once.
        assertEquals(1, Fixture.errorsInTwoSeconds(alert));
    }

    /**
     * Sums the unprocessed rows across the five monitored tables; any failure gives -1 rather than
     * throwing.
     */
    private static int pending(JDBCConnectionTable jdbc) {
        try (Connection conn = jdbc.getConnection("default");
                ResultSet rs = conn.createStatement().executeQuery("select (select count(*) from joblog where processed = 'N') + (select count(*) from job where processed = 'N')"
                        + " + (select count(*) from stckmsg where processed = 'N') + (select count(*) from sickinst where processed = 'N') + (select count(*) from dtaq where processed = 'N')")) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception ex) {
            return -1;
        }
    }
}
