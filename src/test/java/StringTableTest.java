/*
 * Checks that StringTable.load splits a text byte array into strings by a table of end offsets,
 * and that StringTable.get returns an empty string for cleared tables, null indexes and
 * out-of-range ids.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The string tables that every screen reads through GameCanvas.getString. */
public class StringTableTest {

    /** Index: u16 little-endian end offsets after a 0; text: one byte per character. */
    private static byte[] index(int... ends) {
        // Two leading zero bytes give string 0 a start offset of 0; index(0, 4, 14) yields {0,0,
        // 0,0, 4,0, 14,0}, so the strings are bytes 0..0, 0..4 and 4..14.
        byte[] b = new byte[2 * ends.length + 2];
        for (int i = 0; i < ends.length; i++) {
            b[2 * i + 2] = (byte) ends[i];
            b[2 * i + 3] = (byte) (ends[i] >> 8);
        }
        return b;
    }

    @Test
    public void stringsAreCutAtTheirOffsetsWithEscapesAndLatin1Kept() {
        // Latin-1 keeps é as one byte, and the backslash-n stays two characters, so the text is
        // exactly 14 bytes.
        byte[] text = "Back\\nto menu\u00e9".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        StringTable.load(1, index(0, 4, 14), text);
        assertEquals("", StringTable.get(1, 0));
        assertEquals("Back", StringTable.get(1, 1));
        assertEquals("\\nto menu\u00e9", StringTable.get(1, 2));
    }

    @Test
    public void missingTablesAndIdsGiveEmptyStringsNeverNull() {
        StringTable.clear(3);
        assertEquals("a cleared table", "", StringTable.get(3, 0));
        StringTable.load(3, null, new byte[] { 'x' });
        assertEquals("a table from an empty entry", "", StringTable.get(3, 0));
        // index(1) defines only string 0, bytes 0..1, so ids 1 and -1 fall outside the table.
        StringTable.load(0, index(1), new byte[] { 'x' });
        assertEquals("", StringTable.get(0, 1));
        assertEquals("", StringTable.get(0, -1));
        assertEquals("x", StringTable.get(0, 0));
    }
}
