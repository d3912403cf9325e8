/*
 * Builds the operator console's HTML status page and two small companion responses, each returned
 * as one byte array holding the response header followed by the body. getStatusPage joins a fixed
 * header and navigation bar with eleven fragment builders, each returning a self-contained block
 * of markup, and wraps the result in a text/html response. The favourite-icon and not-found
 * methods follow the same pattern on their own bodies. All three gzip the body when the request's
 * Accept-Encoding mentions gzip. The only shared state is the per-thread date formatter, and no
 * call depends on another having run first.
 */
package com.braledex.hades.console;

import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.hades.VersionControl;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

/**
 * This class displays the Status page.
 *
 */
public class SimpleStatus {

    /**
     * Each request thread has its own instance, SimpleDateFormat not being thread-safe. The pattern
     * renders the weekday and month names in the default locale with a 24-hour clock.
     */
    private static ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("E, MMM dd, yyyy HH:mm:ss"));

    /**
     * Generate the status page.
     * 
     * @param request the incoming HTTP request
     * @param server_up_since time in milliseconds at which the server was started
     * @return the HTTP response carrying the status page as HTML
     * @throws Exception
     */
    public static final byte[] getStatusPage(HTTPMessage request, final long server_up_since) throws Exception {
        // Collects the finished response: the header bytes are written first and the body bytes
        // straight after, so the order of the two writes below is the wire order.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final StringBuilder sb = new StringBuilder();

        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");

        // HTML HEADER
        sb.append("<head>");
        // Declares UTF-8 for the browser.
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        sb.append("<title>Nyx Log Console</title>");
        sb.append("<style type=\"text/css\">");
        // These type selectors apply to every td, th, p and form on the page, including those
        // produced by the section builders below; inline styles on individual paragraphs override
        // them.
        sb.append("td{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}");
        sb.append("th{font-family:Verdana, Helvetica, Arial; color:black; font-size:9pt; text-align:left;}");
        sb.append("p{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}");
        sb.append("form{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}");
        sb.append("</style>");
        sb.append("</head>");

        // HTML BODY
        sb.append("<body>");

        // HEADER
        sb.append("<table class=\"blueTable\" width=\"100%\" cellpadding=\"5 10\">");
        sb.append("<tr>");
        sb.append("<td bgcolor=\"blue\">");
        sb.append("<p style=\"font-family:Times New Roman; color:white; font-size:20px; text-align:center;\">Acme Nyx Log Console</p>");
        sb.append("</td>");
        sb.append("</tr>");
        sb.append("</table>");

        sb.append("<br>");

        // Each fragment here must equal the id of a div emitted by one of the builders, for
        // example "#trx" targets the div in buildTransactionLog; renaming either side silently
        // breaks that jump link.
        sb.append("<a href=\"#trx\">Transaction Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#pend\">Transaction Log (Pending)</a> &nbsp&nbsp ");
        sb.append("<a href=\"#ou\">Outgoing Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#rf\">Refund Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#ack\">Acknowledgement Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#c1\">FAST Comms Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#c2\">Host Comms Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#ev\">Event Log</a> &nbsp&nbsp ");
        sb.append("<a href=\"#er\">Error Log</a> &nbsp&nbsp ");
        sb.append("<br>");

        // Sections are appended in the same order as the navigation links above. Any exception
        // from a builder propagates out of this method, so no partial page is returned.
        sb.append(buildVersionInformation());
        sb.append(buildServerStatus(server_up_since));
        sb.append(buildTransactionLog());
        sb.append(buildPendingLog());
        sb.append(buildFASTOutgoingLog());
        sb.append(buildFASTRefundLog());
        sb.append(buildFASTAcknowledgementLog());
        sb.append(buildFASTCommsLog());
        sb.append(buildHostCommsLog());
        sb.append(buildEventsLog());
        sb.append(buildErrorLog());

        // FOOTER
        sb.append("<hr>");

        sb.append("<p style=\"font-family:Helvetica; color:white; font-size:14px; text-align:left;\">");
        // In HTML, the fragment "#top" scrolls to the start of the document even when no element
        // carries that id.
        sb.append("<a href=\"/logout\">Logout</a> &nbsp&nbsp <a href=\"#top\">top</a><br>");
        sb.append("</p>");

        sb.append("<hr>");

        sb.append("<p style=\"font-family:Times New Roman; color:white; font-size:8px; text-align:left;\">");
        sb.append("<i>&copy; Copyright Acme Group, 2017</i><br>");
        sb.append("</p>");

        sb.append("</body>");
        sb.append("</html>");

        // The whole page is turned into bytes once, after all sections are assembled, so
        // compression below works on the complete body.
        byte[] bdata = StringTools.toByteArray(sb.toString());
        boolean gzip = false;

        // Plain substring test: "gzip, deflate, br" selects compression, while a missing header
        // (null) or one naming only "deflate" leaves the body uncompressed.
        String enc = request.getAcceptEncoding();
        if (enc != null && enc.indexOf("gzip") >= 0) {
            gzip = true;
            // bdata is replaced by its compressed form, so everything after this point, including
            // the header, sees the compressed bytes.
            bdata = SerializeTools.compressGZIP(bdata);
        }

        // The header is built after compression from the same bdata that is written next, and it
        // is told whether gzip was applied, so the header matches the body bytes that follow it.
        baos.write(StringTools
                .toByteArray(HTTPResponseHelper.getContentResponse("text/html", gzip, false, request.getUserAgent(), bdata, null)));
        baos.write(bdata);

        return baos.toByteArray();
    }

    private static final String buildVersionInformation() throws Exception {
        // VERSION INFORMATION
        StringBuilder sb = new StringBuilder();

        // Section heading in the serif style; the following paragraph uses the monospaced style
        // that every other section's body also uses.
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Version Information</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");

        // Three classes share the simple name VersionControl. The Fenghuang and Phoenix ones are
        // fully qualified here, and the unqualified one is the imported
        // com.braledex.hades.VersionControl.
        String copyright = new StringBuilder().append("Acme Digital Switch <br>")
                .append("Acme FAST Interface <br>")
                .append("Fenghuang Engine Version ").append(com.braledex.fenghuang.core.VersionControl.getVersionAndRelease())
                .append("<br>")
                .append("Phoenix Engine Version ").append(com.braledex.crossroads.phoenix.core.VersionControl.getVersionAndRelease())
                .append("<br>")
                .append("Nyx Engine Version ").append(VersionControl.getVersionAndRelease()).append("<br>")
                .append("e-mail: helpdesk@support.example <br>")
                .append("(C) Copyright Acme Group, 2017, 2018. <br>")
                .toString();

        sb.append(copyright);

        sb.append("</p>");

        return sb.toString();
    }

    private static final String buildServerStatus(final long server_up_since) throws Exception {
        // SERVER STATUS
        StringBuilder sb = new StringBuilder();

        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; "
                + "text-align:left;\">");
        sb.append("<b>Server Status</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; "
                + "text-align:left;\">");

        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // autoboxed long from currentTimeMillis is formatted directly.
        sb.append(new StringBuilder().append("Current Time : ")
                .append(DATE_FORMAT.get().format(System.currentTimeMillis())).toString());
        sb.append("<br>");

        // server_up_since is taken as epoch milliseconds and shown with the same pattern, so it
        // lines up with the current time above.
        sb.append(new StringBuilder().append("Server Up Since : ").append(DATE_FORMAT.get().format(server_up_since))
                .toString());
        sb.append("<br>");

        Runtime rt = Runtime.getRuntime();
        // Each figure is integer-divided by 1 MiB and truncated, so rows need not add up: with
        // 10.5 MiB allocated and 0.6 MiB free the page shows Allocated 10, Free 0 and Used 9 (9.9
        // truncated).
        sb.append(new StringBuilder().append("[Allocated] ").append(Long.toString(rt.totalMemory() / (1024 * 1024)))
                .append("MB ").append("<br>")
                .append("[Free] ").append(Long.toString(rt.freeMemory() / (1024 * 1024)))
                .append("MB ").append("<br>")
                .append("[Used] ").append(Long.toString((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)))
                .append("MB ").append("<br>")
                .append("[Maximum] ").append(Long.toString(rt.maxMemory() / (1024 * 1024)))
                .append("MB").toString());
        rt = null;

        sb.append("</p>");

        return sb.toString();
    }

    private static final String buildTransactionLog() throws Exception {
        // TRANSACTION LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"trx\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Transaction Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");

        // The link with no n parameter stands for today; n counts days back from today.
        sb.append("<a href=\"/selectTXLog\">Transaction Log Today</a> <br>");
        // Emits thirty links, n=1 to 30; only n=1 gets the singular " Day Ago", so n=2 reads
        // "Transaction Log 2 Days Ago".
        for (int i = 1; i <= 30; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectTXLog?n=")
                    .append(Integer.toString(i)).append("\">Transaction Log ").append(Integer.toString(i))
                    .append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }

        sb.append("</p>");

        // GET form, so the four keys are sent as query parameters to the same path as the day
        // links; a blank text box is still submitted, as an empty value such as "rrno=".
        sb.append("<form action=\"/selectTXLog\" method=\"get\">");
        sb.append("Search using keys...<br>");
        sb.append("RRNO:<br>");
        sb.append("<input type=\"text\" name=\"rrno\"><br>");
        sb.append("TLBID:<br>");
        sb.append("<input type=\"text\" name=\"tlbid\"><br>");
        sb.append("TLBSEQ:<br>");
        sb.append("<input type=\"text\" name=\"tlbseq\"><br>");
        sb.append("MSGID:<br>");
        sb.append("<input type=\"text\" name=\"msgid\"><br>");
        sb.append("<input type=\"submit\" value=\"Submit\">");
        sb.append("</form>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildPendingLog() throws Exception {
        // TRANSACTION LOG - PENDING
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"pend\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Transaction Log (Processing Pending)</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // These six entries are fixed paths with no query parameters, and this section is the only
        // one without day links or a search form.
        sb.append("<a href=\"/selectTXLogPendingAcknowledgement\">Pending Acknowledgement to FAST</a> <br>");
        sb.append("<a href=\"/selectTXLogPendingReversal\">Pending Reversal to Host</a> <br>");
        sb.append("<a href=\"/selectTXLogPendingFailedReversal\">Pending Reversal to Host using Cash after CASA failed</a> <br>");
        sb.append("<a href=\"/selectTXLogPendingRefund\">Pending Reversal to FAST</a> <br>");
        sb.append("<a href=\"/selectDSPPending\">Pending Manual Verification (DSP Timeout and Errors)</a> <br>");
        sb.append("<a href=\"/selectDuplicates\">Pending Manual Verification (Nyx Duplicates)</a> <br>");
        sb.append("</p>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildFASTOutgoingLog() throws Exception {
        // FAST OUTGOING RESPONSE LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"ou\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Fund Transfer Outgoing Response Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Same pattern as the transaction section but covering seven days back, n=1 to 7.
        sb.append("<a href=\"/selectOULog\">Fund Transfer Outgoing Response Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectOULog?n=")
                    .append(Integer.toString(i))
                    .append("\">Fund Transfer Outgoing Response Log ").append(Integer.toString(i))
                    .append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }
        sb.append("</p>");

        // Searches this log by the same keys as the transaction form except MSGID.
        sb.append("<form action=\"/selectOULog\" method=\"get\">");
        sb.append("Search using keys...<br>");
        sb.append("RRNO:<br>");
        sb.append("<input type=\"text\" name=\"rrno\"><br>");
        sb.append("TLBID:<br>");
        sb.append("<input type=\"text\" name=\"tlbid\"><br>");
        sb.append("TLBSEQ:<br>");
        sb.append("<input type=\"text\" name=\"tlbseq\"><br>");
        sb.append("<input type=\"submit\" value=\"Submit\">");
        sb.append("</form>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildFASTRefundLog() throws Exception {
        // FAST REFUND RESPONSE LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"rf\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Refund Response Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Seven day links with the same singular/plural rule as the other sections.
        sb.append("<a href=\"/selectRFLog\">Refund Response Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectRFLog?n=").append(Integer.toString(i))
                    .append("\">Refund Response Log ").append(Integer.toString(i))
                    .append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }
        sb.append("</p>");

        // Same three search keys as the outgoing-response form, sent to this log's own path.
        sb.append("<form action=\"/selectRFLog\" method=\"get\">");
        sb.append("Search using keys...<br>");
        sb.append("RRNO:<br>");
        sb.append("<input type=\"text\" name=\"rrno\"><br>");
        sb.append("TLBID:<br>");
        sb.append("<input type=\"text\" name=\"tlbid\"><br>");
        sb.append("TLBSEQ:<br>");
        sb.append("<input type=\"text\" name=\"tlbseq\"><br>");
        sb.append("<input type=\"submit\" value=\"Submit\">");
        sb.append("</form>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildFASTAcknowledgementLog() throws Exception {
        // FAST ACKNOWLEDGEMENT RESPONSE LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"ack\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Acknowledgement Response Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Seven day links and no search form, so this log can only be browsed by day.
        sb.append("<a href=\"/selectB1AcknowledgementLog\">Acknowledgement Response Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectB1AcknowledgementLog?n=")
                    .append(Integer.toString(i))
                    .append("\">Acknowledgement Response Log ").append(Integer.toString(i))
                    .append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }
        sb.append("</p>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildFASTCommsLog() throws Exception {
        // FAST COMMS LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"c1\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>FAST Comms Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Seven day links to this log's path, followed by a search form.
        sb.append("<a href=\"/selectC1Log\">FAST Comms Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectC1Log?n=")
                    .append(Integer.toString(i)).append("\">FAST Comms Log ").append(Integer.toString(i))
                    .append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }
        sb.append("</p>");

        // This form searches by message id and thread name only, unlike the other forms, which use
        // the RRNO/TLBID/TLBSEQ keys.
        sb.append("<form action=\"/selectC1Log\" method=\"get\">");
        sb.append("Search using keys...<br>");
        sb.append("MSGID:<br>");
        sb.append("<input type=\"text\" name=\"msgid\"><br>");
        sb.append("THREAD_NAME:<br>");
        sb.append("<input type=\"text\" name=\"threadname\"><br>");
        sb.append("<input type=\"submit\" value=\"Submit\">");
        sb.append("</form>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildHostCommsLog() throws Exception {
        // HOST COMMS LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"c2\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Host Comms Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Seven day links to this log's path, followed by a search form.
        sb.append("<a href=\"/selectC2Log\">Host Comms Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectC2Log?n=")
                    .append(Integer.toString(i))
                    .append("\">Host Comms Log ").append(Integer.toString(i)).append(i == 1 ? " Day Ago" : " Days Ago")
                    .append("</a> <br>").toString());
        }
        sb.append("</p>");

        // Widest of the search forms: the three transaction keys plus thread name.
        sb.append("<form action=\"/selectC2Log\" method=\"get\">");
        sb.append("Search using keys...<br>");
        sb.append("RRNO:<br>");
        sb.append("<input type=\"text\" name=\"rrno\"><br>");
        sb.append("TLBID:<br>");
        sb.append("<input type=\"text\" name=\"tlbid\"><br>");
        sb.append("TLBSEQ:<br>");
        sb.append("<input type=\"text\" name=\"tlbseq\"><br>");
        sb.append("THREAD_NAME:<br>");
        sb.append("<input type=\"text\" name=\"threadname\"><br>");
        sb.append("<input type=\"submit\" value=\"Submit\">");
        sb.append("</form>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildEventsLog() throws Exception {
        // EVENTS LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"ev\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Events Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Browse-only section: seven day links and no search form.
        sb.append("<a href=\"/selectEVLog\">Events Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectEVLog?n=")
                    .append(Integer.toString(i)).append("\">Events Log ").append(Integer.toString(i))
                    .append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }
        sb.append("</p>");

        sb.append("</div>");

        return sb.toString();
    }

    private static final String buildErrorLog() throws Exception {
        // ERROR LOG
        StringBuilder sb = new StringBuilder();

        sb.append("<div id=\"er\">");

        sb.append("<hr>");
        sb.append("<p style=\"font-family:Times New Roman; color:black; font-size:15px; text-align:left;\">");
        sb.append("<b>Error Log</b>");
        sb.append("</p>");

        sb.append("<p style=\"font-family:Courier New; color:black; font-size:14px; text-align:left;\">");
        // Browse-only section like the events log: seven day links and no search form; this is the
        // last section before the page footer.
        sb.append("<a href=\"/selectERLog\">Error Log Today</a> <br>");
        for (int i = 1; i <= 7; i++) {
            sb.append(new StringBuilder().append("<a href=\"/selectERLog?n=")
                    .append(Integer.toString(i)).append("\">Error Log ")
                    .append(Integer.toString(i)).append(i == 1 ? " Day Ago" : " Days Ago").append("</a> <br>").toString());
        }
        sb.append("</p>");

        sb.append("</div>");

        return sb.toString();
    }

    public static final byte[] getFavoriteIcon(HTTPMessage request) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Unlike the page, the icon is never compressed on the fly: FavoriteIcon supplies either a
        // compressed or a plain copy, chosen by the same Accept-Encoding test.
        byte[] bicon = null;
        boolean gzip = false;

        String enc = request.getAcceptEncoding();
        if (enc != null && enc.indexOf("gzip") >= 0) {
            gzip = true;
            bicon = FavoriteIcon.getIconCompressed();
        } else {
            bicon = FavoriteIcon.getIcon();
        }

        // Built like the status page header apart from the image/gif type and the third argument,
        // which is true here and false for the page.
        baos.write(StringTools.toByteArray(HTTPResponseHelper
                .getContentResponse("image/gif", gzip, true, request.getUserAgent(), bicon, null)));

        // The icon bytes follow the header directly, in the same header-then-body order as the
        // status page.
        baos.write(bicon);

        return baos.toByteArray();
    }

    public static final byte[] getResourceNotFound(HTTPMessage request) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Fixed plain-text body; it goes through the same optional gzip step, so the header below
        // must be told which form is sent.
        byte[] bdata = StringTools.toByteArray("No such resource.");
        boolean gzip = false;

        String enc = request.getAcceptEncoding();
        if (enc != null && enc.indexOf("gzip") >= 0) {
            gzip = true;
            bdata = SerializeTools.compressGZIP(bdata);
        }

        // Uses the not-found builder instead of the content builder, passing the same content
        // type, gzip flag and final body bytes.
        baos.write(StringTools.toByteArray(HTTPResponseHelper.getNotFoundResponse("text/plain", gzip, bdata)));
        baos.write(bdata);

        return baos.toByteArray();
    }

}
