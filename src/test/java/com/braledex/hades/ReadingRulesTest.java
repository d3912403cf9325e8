/*
 * Pins down three reading rules the server relies on: which quoted tokens of a driver-jar list
 * count as jar paths, how Cp037 byte arrays read back as text, and how settings are found in
 * parsed XML, with their blanks trimmed and missing attributes handled.
 */
package com.braledex.hades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTable;

import org.junit.jupiter.api.Test;

public class ReadingRulesTest {

    @Test
    public void jarPathsAreTheQuotedOnesEndingInJar() {
        // Only double-quoted tokens ending in .jar are kept, with backslash escapes undone: the
        // string c\\d.jar comes back as c\d.jar and x\"y.jar as x"y.jar, while the unquoted junk
        // and the quoted b.txt are dropped.
        assertArrayEquals(new String[] {"lib/a.jar", "c\\d.jar", "x\"y.jar"},
                JDBCConnectionTable.toJarArray("\"lib/a.jar\" junk \"b.txt\" \"c\\\\d.jar\" \"x\\\"y.jar\""));
        // An unquoted path yields an empty array, not a one-element one.
        assertArrayEquals(new String[0], JDBCConnectionTable.toJarArray("lib/a.jar"));
    }

    @Test
    public void shutdownQueueTextIsEbcdic() {
        assertEquals("*END", StringTools.fromCp037ByteArray(new byte[] {0x5C, (byte) 0xC5, (byte) 0xD5, (byte) 0xC4}));
        // A leading blank and lower case survive decoding unchanged, so any trimming or case
        // folding for the shutdown check is left to the caller.
        assertEquals(" *end", StringTools.fromCp037ByteArray(new byte[] {0x40, 0x5C, (byte) 0x85, (byte) 0x95, (byte) 0x84}));
    }

    @Test
    public void settingsAreReadByExactNameWithBlanksTrimmed() throws Exception {
        XMLElement root = new XMLParser(StringTools.toByteArray(
                "<Server><AS400><Ip> 127.0.0.1 </Ip></AS400><Database Enabled=\"TRUE\"/><Mail/></Server>")).getRootElement();
        // The Ip value comes back with its surrounding blanks trimmed.
        assertEquals("127.0.0.1", root.getChild("AS400").getChild("Ip").getValue());
        // Child lookup is case-sensitive: as400 does not find AS400.
        assertNull(root.getChild("as400"));
        assertTrue(root.getChild("Database").getAttributeBoolean("Enabled"));
        // An absent attribute reads as false through getAttributeBoolean but as null through
        // getAttribute.
        assertFalse(root.getChild("Mail").getAttributeBoolean("Enabled"));
        assertNull(root.getChild("Mail").getAttribute("Enabled"));
    }
}
