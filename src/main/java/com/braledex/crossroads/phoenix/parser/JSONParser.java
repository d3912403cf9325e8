/*
 * Reads UTF-8 bytes by recursive descent over one shared cursor, pos. parseValue builds the
 * JSONElement tree and calls itself for each member, while parseString, peek and expect consume
 * characters and move pos forward. The constructor parses exactly one value and then allows only
 * blanks after it, so any trailing text is an error.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.StringTools;

/**
 * Parses a whole JSON document held in memory, keeping members in document order.
 */
public class JSONParser {

    private final String text;
    private int pos;
    private final JSONElement root;

    public JSONParser(byte[] data) throws Exception {
        text = StringTools.toString(data);
        root = parseValue(null);
        skipBlanks();
        if (pos < text.length()) throw error("end of document");
    }

    public final JSONElement getRootElement() {
        return root;
    }

    private JSONElement parseValue(String name) throws Exception {
        skipBlanks();
        if (pos >= text.length()) throw error("a value");
        char c = text.charAt(pos);
        if (c == '{' || c == '[') {
            JSONElement element = new JSONElement(name, null);
            char close = (c == '{') ? '}' : ']';
            pos++;
            skipBlanks();
            // An empty object or array such as "[]" or "{ }" returns at once, before any member is
            // read.
            if (peek(close)) return element;
            do {
                String member = null;
                if (c == '{') {
                    skipBlanks();
                    member = parseString();
                    skipBlanks();
                    expect(':');
                }
                // Array members get a null name and object members carry their key, so getChild
                // finds only object members.
                element.getChildren().add(parseValue(member));
                skipBlanks();
            } while (peek(','));
            expect(close);
            return element;
        }
        if (c == '"') return new JSONElement(name, parseString());
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
        String literal = text.substring(start, pos);
        if (literal.isEmpty()) throw error("a value");
        // The literal null is stored with a null value, as objects and arrays are.
        return new JSONElement(name, literal.equals("null") ? null : literal);
    }

    private String parseString() throws Exception {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c == '\\') {
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        throw error("'\"'");
    }

    /**
     * Consumes c only when it is the next character, which lets callers test for an optional ','
     * or closing bracket.
     */
    private boolean peek(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws Exception {
        if (!peek(c)) throw error("'" + c + "'");
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private Exception error(String expected) {
        return new Exception("JSON: expected " + expected + " at position " + pos);
    }
}
