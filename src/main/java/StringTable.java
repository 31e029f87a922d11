/**
 * The string tables that GameCanvas.getString reads. Each table is loaded from two pack entries:
 * an index of N + 1 unsigned 16-bit little-endian offsets and a text block of one byte per
 * character. String i is text[offset[i] .. offset[i + 1]). Escapes such as backslash-n stay as
 * two characters; BitmapFont reads them when drawing.
 */
final class StringTable {

    private static String[][] tables = new String[4][];

    /**
     * A null index or text leaves the table empty.
     */
    static final void load(int table, byte[] index, byte[] text) {
        tables[table] = null;
        if (index == null || text == null)
            return;
        int count = index.length / 2 - 1;
        String[] strings = new String[count < 0 ? 0 : count];
        int start = 0;
        for (int id = 0; id < strings.length; id++) {
            int end = (index[2 * id + 2] & 0xFF) | (index[2 * id + 3] & 0xFF) << 8;
            char[] chars = new char[end - start];
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (text[start + i] & 0xFF);
            strings[id] = new String(chars);
            start = end;
        }
        tables[table] = strings;
    }

    static final void clear(int table) {
        tables[table] = null;
    }

    /**
     * Returns "" for an empty table or an id outside it, never null.
     */
    static final String get(int table, int id) {
        String[] strings = tables[table];
        if (strings == null || id < 0 || id >= strings.length)
            return "";
        return strings[id];
    }
}
