/*
 * Builds HTTP/1.1 response headers as strings, without the body, which the caller sends
 * separately. Each public builder puts the status line first, then Server and Connection, then
 * whatever content, security, Location or Set-Cookie lines it needs. Each ends with the empty CRLF
 * line that closes the header section. Content-Length always comes from the byte array passed in,
 * so that array must be exactly the body that follows.
 */
package com.braledex.hades.console;

public class HTTPResponseHelper
{
    /**
     * Emits only status, server and connection lines, with no Content-Type or Content-Length.
     */
    public static final String getBasicResponse(int respcode, boolean close)
    {
        StringBuilder sb = new StringBuilder();

        /* Header & Status */
        sb.append(getHTTPResponseText(respcode));
        sb.append(getHTTPServerName());
        sb.append(getHTTPConnection(close));
        sb.append("\r\n");

        return sb.toString();
    }

    public static final String getContentResponse(String type, boolean gzip, boolean cache, String agent, byte[] data, String uri)
    {
        StringBuilder sb = new StringBuilder();

        boolean isCloseConnection = false;
        // Any user agent containing "Firefox" gets Connection: close, and every other agent,
        // including a null one, gets keep-alive.
        if (agent != null && agent.indexOf("Firefox") >= 0) isCloseConnection = true;

        /* Header & Status */
        sb.append(getHTTPResponseText(200));
        sb.append(getHTTPServerName());
        sb.append(getHTTPConnection(isCloseConnection));

        /* Content */
        sb.append(getHTTPContent(type, gzip, cache, data, uri));

        /* Security */
        sb.append(getHTTPSecurity());

        sb.append("\r\n");

        return sb.toString();
    }

    public static final String getRedirectResponse(String redirect, String nyxuser, String nyxcookie)
    {
        StringBuilder sb = new StringBuilder();

        /* Header & Status */
        sb.append(getHTTPResponseText(303));
        sb.append(getHTTPServerName());
        sb.append(getHTTPConnection(false));
        sb.append(getHTTPRedirect(redirect));

        if (nyxuser!=null) sb.append(getHTTPCookie("hadesuser", nyxuser));
        if (nyxcookie!=null) sb.append(getHTTPCookie("hadeslogin", nyxcookie));

        sb.append("\r\n");

        return sb.toString();
    }

    public static final String getTooManyRequests(String type, boolean gzip, byte[] data)
    {
        StringBuilder sb = new StringBuilder();

        /* Header & Status */
        sb.append(getHTTPResponseText(429));
        sb.append(getHTTPServerName());
        sb.append(getHTTPConnection(true));

        /* Content */
        sb.append(getHTTPContent(type, gzip, false, data, null));

        /* Security */
        sb.append(getHTTPSecurity());

        sb.append("\r\n");

        return sb.toString();
    }

    public static final String getNotFoundResponse(String type, boolean gzip, byte[] data)
    {
        StringBuilder sb = new StringBuilder();

        /* Header & Status */
        sb.append(getHTTPResponseText(404));
        sb.append(getHTTPServerName());
        sb.append(getHTTPConnection(false));

        /* Content */
        sb.append(getHTTPContent(type, gzip, false, data, null));

        /* Security */
        sb.append(getHTTPSecurity());

        sb.append("\r\n");

        return sb.toString();
    }

    public static final String getInternalServerError(String type, boolean gzip, byte[] data)
    {
        StringBuilder sb = new StringBuilder();

        /* Header & Status */
        sb.append(getHTTPResponseText(500));
        sb.append(getHTTPServerName());
        sb.append(getHTTPConnection(true));

        /* Content */
        sb.append(getHTTPContent(type, gzip, false, data, null));

        /* Security */
        sb.append(getHTTPSecurity());

        sb.append("\r\n");

        return sb.toString();
    }

    private static final String getHTTPResponseText(int respcode)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ");
        // A code missing from this switch leaves the status line as just "HTTP/1.1 " followed by
        // CRLF.
        switch (respcode)
        {
            case 100: sb.append("100 Continue"); break;
            case 200: sb.append("200 OK"); break;
            case 201: sb.append("201 Created"); break;
            case 202: sb.append("202 Accepted"); break;
            case 206: sb.append("206 Partial Content"); break;
            case 302: sb.append("302 Found"); break;
            case 303: sb.append("303 Redirect"); break;
            case 400: sb.append("400 Bad Request"); break;
            case 401: sb.append("401 Unauthorized"); break;
            case 403: sb.append("403 Forbidden"); break;
            case 404: sb.append("404 Not Found"); break;
            case 405: sb.append("405 Method Not Allowed"); break;
            case 408: sb.append("408 Request Timeout"); break;
            case 411: sb.append("411 Length Required"); break;
            case 413: sb.append("413 Payload Too Large"); break;
            case 417: sb.append("417 Expectation Failed"); break;
            case 429: sb.append("429 Too Many Requests"); break;
            case 500: sb.append("500 Internal Server Error"); break;
            case 503: sb.append("503 Temporarily Unavailable"); break;
        }

        sb.append("\r\n");
        return sb.toString();
    }

    private static final String getHTTPServerName()
    {
        return "Server: scc\r\n";
    }

    private static final String getHTTPConnection(boolean close)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Connection: ");
        if (close) sb.append("close");
        else sb.append("keep-alive");
        sb.append("\r\n");
        return sb.toString();
    }

    private static final String getHTTPContent(String type, boolean gzip, boolean cache, byte[] data, String uri)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Content-Type: "+ type+ "\r\n");
        // data must be non-null. When gzip is true, it must already hold the compressed bytes,
        // since its length is what this header declares.
        sb.append("Content-Length: "+ Integer.toString(data.length)+ "\r\n");

        // For example, type text/csv with uri "logs" adds filename="logs.csv". Any other type, or
        // a null uri, adds no Content-Disposition.
        if (type.equalsIgnoreCase("text/csv")&&uri!=null)
            sb.append("Content-Disposition: attachment;filename=\""+ uri+ ".csv\"\r\n");

        if (gzip) sb.append("Content-Encoding: gzip\r\n");
        // max-age=300 lets the browser alone reuse the response for five minutes. Otherwise every
        // request must go back to the server.
        if (cache) sb.append("Cache-Control: private, max-age=300\r\n");
        else sb.append("Cache-Control: no-cache, no-store, must-revalidate\r\n");
        return sb.toString();
    }

    private static final String getHTTPSecurity()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("X-Content-Type-Options: nosniff\r\n");
        sb.append("X-Frame-Options: SAMEORIGIN\r\n");
        sb.append("X-XSS-Protection: 1; mode=block\r\n");
        return sb.toString();
    }

    private static final String getHTTPRedirect(String redirect)
    {
        return "Location: "+ redirect+ "\r\n";
    }

    private static final String getHTTPCookie(String cookienam, String cookieval)
    {
        // Max-Age=1800 keeps the cookie for thirty minutes, and HttpOnly hides it from page
        // scripts.
        return "Set-Cookie: "+ cookienam+ "="+ cookieval+ "; Max-Age=1800; HttpOnly\r\n";
    }
}
