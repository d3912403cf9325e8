package com.braledex.crossroads.phoenix.sockets;

import java.util.HashMap;

/**
 * One HTTP message as read from a socket. A request read whole has a negative error; otherwise
 * the error tells why reading stopped (1 idle, 2 transfer timeout, 3 incomplete head, 4 not
 * HTTP or unreadable body, 5 too large, 6 refused, 7 Phoenix frame, 22 dragging sender).
 * Header names are kept in lower case.
 */
public class HTTPMessage {

    private String host;
    private String uri;
    private String method;
    private String acceptEncoding;
    private String userAgent;
    private String remoteIp;
    private HashMap<String, String> parameters;
    private HashMap<String, String> headers;
    private HashMap<String, String> cookies;
    private byte[] head;
    private byte[] data;
    private int error;

    /**
     * A message that was not read whole, or an answer read by HTTPClient.
     */
    public HTTPMessage(String uri, HashMap<String, String> headers, HashMap<String, String> cookies, byte[] data, byte[] head, int error) {
        this.uri = uri;
        this.headers = headers;
        this.cookies = cookies;
        this.data = data;
        this.head = head;
        this.error = error;
    }

    /**
     * A request read whole; the values that no caller reads are accepted and dropped.
     */
    public HTTPMessage(String host, boolean keepAlive, String userAgent, String uri, String version, String method,
            String acceptEncoding, String contentType, String contentTypeAdditional, String contentEncoding,
            String range, HashMap<String, String> parameters, long timestamp, long timeout, String remoteIp,
            String remotePort, String forwardedFor, String reserved, String requestedWith,
            String maxAllowedPerRequest, String senderInfo, String correlationId, String messageId,
            String messageSequence, String returnQueue, String dspParameters, HashMap<String, String> headers,
            HashMap<String, String> cookies, byte[] head, byte[] data) {
        this(uri, headers, cookies, data, head, -1);
        this.host = host;
        this.userAgent = userAgent;
        this.method = method;
        this.acceptEncoding = acceptEncoding;
        this.parameters = parameters;
        this.remoteIp = remoteIp;
    }

    public final String getMethod() { return method; }
    public final String getURI() { return uri; }
    public final String getHost() { return host; }
    public final String getAcceptEncoding() { return acceptEncoding; }
    public final String getUserAgent() { return userAgent; }
    public final String getRemoteIP() { return remoteIp; }
    public final byte[] getData() { return data; }
    public final int getError() { return error; }

    /**
     * The raw head as received.
     */
    public final byte[] getHeader() {
        return head;
    }

    public final HashMap<String, String> getHeaders() {
        return headers;
    }

    public final String getHeader(String name) {
        return (headers == null) ? null : headers.get(name.toLowerCase());
    }

    public final String getCookie(String name) {
        return (cookies == null) ? null : cookies.get(name);
    }

    /**
     * A query parameter, or null when the request has none of that name.
     */
    public final String getParameter(String name) {
        return (parameters == null) ? null : parameters.get(name);
    }
}
