/*
 * Speaks HTTP/1.1 over one socket, and connect must run before writeAndRead. writeAndRead builds
 * the request head as text, writes it and any body, then reads the answer's head byte by byte up
 * to the empty line and passes it to HTTPParser. The status line parses like a request line, so
 * the status code lands where a request's path would and is copied into the headers. After close a
 * new connect is needed.
 */
package com.braledex.crossroads.phoenix.sockets;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A plain HTTP/1.1 client for one connection. The answer's status code is put into its headers
 * under "ResponseCode".
 */
public class HTTPClient {

    private final String ip;
    private final int port;
    private final boolean ssl;
    private final int connectTimeout;
    private final int readTimeout;
    private Socket socket;

    public HTTPClient(String ip, int port, boolean ssl, int connectTimeout, int readTimeout) {
        this.ip = ip;
        this.port = port;
        this.ssl = ssl;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Throws UnknownHostException when the name does not resolve.
     */
    public final void connect() throws Exception {
        socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        socket.connect(new InetSocketAddress(ip, port), connectTimeout);
        // The read timeout covers every later read, so a silent server makes writeAndRead throw
        // instead of blocking.
        socket.setSoTimeout(readTimeout);
    }

    /**
     * GET / with the Host header "host:port".
     */
    public final HTTPMessage writeAndRead(String host, String port) throws Exception {
        return writeAndRead(host + ":" + port, "/", null, null, "GET", null, false, true);
    }

    /**
     * Sends one request and reads the answer's head and, with readBody, its Content-Length bytes.
     * Returns null when the server closes the connection without answering.
     */
    public final HTTPMessage writeAndRead(String host, String uri, HashMap<String, String> params, HashMap<String, String> headers,
            String method, byte[] data, boolean keepAlive, boolean readBody) throws Exception {
        StringBuilder sb = new StringBuilder(method).append(' ').append(uri);
        if (params != null && !params.isEmpty()) {
            char sep = '?';
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Keys and values are URL-encoded as UTF-8 and joined with '&' after a single '?';
                // for example, {q: "a b"} gives "?q=a+b".
                sb.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                sep = '&';
            }
        }
        sb.append(" HTTP/1.1\r\nHost: ").append(host).append("\r\nConnection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        // Content-Length is the body's byte count and is left out when data is null.
        if (data != null) sb.append("Content-Length: ").append(data.length).append("\r\n");
        sb.append("\r\n");

        OutputStream os = socket.getOutputStream();
        os.write(StringTools.toByteArray(sb.toString()));
        if (data != null) os.write(data);
        os.flush();

        InputStream is = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int newlines = 0;
        // newlines counts line feeds with only carriage returns between them, and any other byte
        // resets it. Two in a row mark the empty line, so "...OK\r\n\r\n" stops right after the
        // last '\n'.
        while (newlines < 2 && (b = is.read()) >= 0) {
            head.write(b);
            if (b == '\n') newlines++;
            else if (b != '\r') newlines = 0;
        }
        if (head.size() == 0) return null;

        byte[] bhead = head.toByteArray();
        HTTPParser parser = new HTTPParser(bhead, null);
        HashMap<String, String> answer = new HashMap<>(parser.getHeaders());
        // The status line "HTTP/1.1 200 OK" parses as method, uri and version.
        answer.put("ResponseCode", parser.getURI());
        byte[] body = null;
        // Without a Content-Length the parser gives -1 and no body is read; readNBytes returns
        // fewer bytes if the stream ends early.
        if (readBody && parser.getContentLength() > 0) {
            body = is.readNBytes((int) parser.getContentLength());
        }
        // The answer carries no URI or cookies, and its error is -1, as for a message read whole.
        return new HTTPMessage(null, answer, null, body, bhead, -1);
    }

    /**
     * Errors while closing are ignored, and the field is cleared either way.
     */
    public final void close() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ex) {
        }
        socket = null;
    }
}
