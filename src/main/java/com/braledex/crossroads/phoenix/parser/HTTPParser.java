package com.braledex.crossroads.phoenix.parser;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Parses the head of an HTTP message: the request line and the header fields. Header names are
 * kept in lower case, so every look-up ignores case.
 */
public class HTTPParser {

    private String method = "";
    private String uri = "";
    private String version = "";
    private final HashMap<String, String> headers = new HashMap<>();
    private final HashMap<String, String> parameters = new HashMap<>();

    /**
     * @param head the bytes up to and including the empty line
     * @param charset the head's encoding; null means ISO-8859-1
     */
    public HTTPParser(byte[] head, String charset) throws Exception {
        String text = new String(head, charset == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charset));
        String[] lines = text.split("\r?\n");
        String[] request = lines[0].trim().split(" +");
        method = request[0];
        if (request.length > 1) {
            String target = request[1];
            int q = target.indexOf('?');
            uri = (q >= 0) ? target.substring(0, q) : target;
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int e = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    parameters.put(URLDecoder.decode(e >= 0 ? pair.substring(0, e) : pair, "UTF-8"),
                            e >= 0 ? URLDecoder.decode(pair.substring(e + 1), "UTF-8") : "");
                }
            }
        }
        if (request.length > 2) version = request[2];
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
        }
    }

    /**
     * A new map of the header fields plus "method", "uri" and "version".
     */
    public final HashMap<String, String> getValues() {
        HashMap<String, String> values = new HashMap<>(headers);
        values.put("method", method);
        values.put("uri", uri);
        values.put("version", version);
        return values;
    }

    public final String getValue(String name) {
        return getValues().get(name.toLowerCase());
    }

    public final HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * The query's parameters, decoded.
     */
    public final HashMap<String, String> getParameters() {
        return parameters;
    }

    public final String getMethod() {
        return method;
    }

    /**
     * The request path without the query.
     */
    public final String getURI() {
        return uri;
    }

    public final String getVersion() {
        return version;
    }

    /**
     * The Content-Length, or -1 when there is none.
     */
    public final long getContentLength() {
        String cl = headers.get("content-length");
        return (cl == null) ? -1 : Long.parseLong(cl.trim());
    }

    /**
     * HTTP/1.1 keeps the connection unless it says close; HTTP/1.0 only when it says keep-alive.
     */
    public final boolean isKeepAlive() {
        String conn = headers.get("connection");
        if (conn != null) return conn.equalsIgnoreCase("keep-alive");
        return version.equalsIgnoreCase("HTTP/1.1");
    }

    /**
     * The media type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
     */
    public final String getContentType() {
        String ct = headers.get("content-type");
        return (ct == null || ct.indexOf(';') < 0) ? ct : ct.substring(0, ct.indexOf(';')).trim();
    }

    /**
     * The parameters after the media type, e.g. "charset=utf-8", or null.
     */
    public final String getContentTypeAdditional() {
        String ct = headers.get("content-type");
        return (ct == null || ct.indexOf(';') < 0) ? null : ct.substring(ct.indexOf(';') + 1).trim();
    }

    public final String getHost() { return headers.get("host"); }
    public final String getUserAgent() { return headers.get("user-agent"); }
    public final String getAcceptEncoding() { return headers.get("accept-encoding"); }
    public final String getContentEncoding() { return headers.get("content-encoding"); }
    public final String getTransferEncoding() { return headers.get("transfer-encoding"); }
    public final String getExpect() { return headers.get("expect"); }
    public final String getCookie() { return headers.get("cookie"); }
    public final String getRange() { return headers.get("range"); }
    public final String getForwardedFor() { return headers.get("x-forwarded-for"); }
    public final String getRequestedWith() { return headers.get("x-requested-with"); }
    public final String getMaxAllowedPerRequest() { return headers.get("x-max-allowed-per-request"); }
    public final String getSenderInfo() { return headers.get("x-sender-info"); }
    public final String getCorrelationID() { return headers.get("x-correlation-id"); }
    public final String getMessageId() { return headers.get("x-message-id"); }
    public final String getMessageSequence() { return headers.get("x-message-sequence"); }
    public final String getReturnQueue() { return headers.get("x-return-queue"); }
    public final String getDSPParameters() { return headers.get("x-dsp-parameters"); }
}
