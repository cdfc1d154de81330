/*
 * Converts a record table to and from a flat byte buffer of zero-terminated UTF-8 fields. parse
 * splits the buffer at each zero byte, fills the header fields in order, groups the remaining
 * fields into three-element String arrays in rows, and tracks the smallest and largest row key.
 * toBytes writes the same layout back after trimming rows. toBytes reads name, label, description
 * and rows, which parse or the caller must set first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * Serialized form: zero-terminated UTF-8 fields, starting with name, label,
 * revision and description, followed by rows of three fields each.
 */
public final class RecordTable {

        public String name;

        public String label;

        public String description = "";

        public int revision;

        /**
         * Each element is a String[3]; the last one keeps null entries when the buffer ends
         * partway through a row.
         */
        public Vector rows;

        /**
         * Returns true or throws: a non-numeric revision or row key raises NumberFormatException.
         * Bytes after the last zero are not read as a field. size only records aSize, and the scan
         * runs over the whole of aBuf.
         */
        public final boolean parse(byte[] aBuf, int aSize) throws Exception {
                size = aSize;
                rows = new Vector();
                String[] rowRef = null;
                int last = 0;
                int count = 0;
                for (int loop = 0; loop < aBuf.length; ++loop) {
                        if (aBuf[loop] == 0) {
                                byte[] temp = new byte[loop - last];
                                System.arraycopy(aBuf, last, temp, 0, temp.length);
                                String utf = new String(temp, "UTF-8");

                                // Example: after "n","l","3","d" the counter is 6, so "10" starts
                                // a row at index 0, "a" and "b" fill indexes 1 and 2, and "7" at
                                // count 9 adds that row and starts a new one.
                                if (count >= 4) {

                                        if ((count % 3) == 0) {
                                                if (rowRef != null) {
                                                        rows.addElement(rowRef);
                                                }

                                                rowRef = new String[3];
                                        }
                                        rowRef[count % 3] = utf;





                                        // The key is parsed right after rowRef[0] is stored. For
                                        // the first row, rows is still empty because a row is
                                        // added only when the next one starts, so its key seeds
                                        // both bounds.
                                        if ((count % 3) == 0) {

                                                long key;
                                                // The first field of each row must be a decimal
                                                // long. The first row's key sets minKey and maxKey,
                                                // later keys update them.
                                                key = Long.parseLong(rowRef[0]);
                                                if (key > maxKey || rows.isEmpty()) {
                                                        maxKey = key;
                                                }
                                                if (key < minKey || rows.isEmpty()) {
                                                        minKey = key;
                                                }

                                        }
                                } else if (count == 0) {
                                        name = utf;

                                } else if (count == 1) {
                                        label = utf;
                                } else if (count == 2) {
                                        revision = Integer.parseInt(utf);
                                } else if (count == 3) {
                                        description = utf;
                                        // rows start at a field index divisible by three
                                        count = 5;
                                }
                                // The next field starts after this terminator, so two adjacent
                                // zeros yield an empty string.
                                last = loop + 1;
                                ++count;
                        }
                }
                // Adds the final row, which no following row start would otherwise add.
                if (rowRef != null) {
                        rows.addElement(rowRef);
                }
                loaded = true;
                return true;
        }

        /**
         * Returns null after printing the stack trace if any write fails, including a
         * NullPointerException from an unset name, label or description.
         */
        public final byte[] toBytes() {
                ByteArrayOutputStream out = null;
                try {
                        out = new ByteArrayOutputStream();
                        out.write(name.getBytes("UTF-8"));
                        out.write(0);
                        out.write(label.getBytes("UTF-8"));
                        out.write(0);
                        out.write(String.valueOf(revision).getBytes("UTF-8"));
                        out.write(0);
                        out.write(description.getBytes("UTF-8"));
                        out.write(0);
                        // keep only the last 22 rows
                        while (rows.size() > 22) {
                                // This trims the shared rows vector itself, so the dropped rows
                                // are gone from the object as well as from the output.
                                rows.removeElementAt(0);
                        }

                        for (int i = 0; i < rows.size(); ++i) {

                                String[] t = (String[]) rows.elementAt(i);
                                // a short last row is written with the fields it has
                                for (int j = 0; j < t.length && t[j] != null; ++j) {
                                        out.write(t[j].getBytes("UTF-8"));
                                        out.write(0);
                                }
                        }
                        return out.toByteArray();
                } catch(Exception ex) {
                        ex.printStackTrace();
                } finally {
                        if (out != null) {
                                try {
                                        out.close();
                                } catch(IOException ignored) {
                                }
                        }
                }
                return null;
        }


        /**
         * Bounds of the row keys seen by parse; they stay unchanged when the buffer holds no rows.
         */
        public long maxKey;

        public long minKey;

        public int size;

        /**
         * Set only after parse finishes without throwing.
         */
        public boolean loaded;
}
