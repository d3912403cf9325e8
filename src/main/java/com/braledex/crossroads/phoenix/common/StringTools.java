package com.braledex.crossroads.phoenix.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Text conversions; byte arrays are UTF-8 unless a method names another code page.
 */
public class StringTools {

    private static final Charset CP037 = Charset.forName("Cp037");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static final String toString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static final byte[] toByteArray(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static final String unpackHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Splits text at any of the delimiter characters; empty tokens are dropped, so "a==b" gives
     * {"a", "b"} and "user=" gives {"user"}.
     */
    public static final String[] tokenize(String text, String delimiters) {
        ArrayList<String> tokens = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(text, delimiters);
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * Decodes EBCDIC (code page 037) bytes, as written by the AS/400.
     */
    public static final String fromCp037ByteArray(byte[] data) {
        return new String(data, CP037);
    }
}
