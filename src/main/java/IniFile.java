import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds an INI-style resource as section name to array of non-blank lines, in file order.
 */
public class IniFile {

    Hashtable sections = new Hashtable();
    StringBuffer buffer = new StringBuffer();
    String lastResource = null;

    public IniFile() {
    }

    /**
     *
     * @param filename Resource name of the file to load from the jar.
     * @throws IOException failure to load file.
     */
    public IniFile(String filename) throws IOException {
        parse(filename);
    }

    /**
     * Parse a file into this object.
     * @param fileName the resource name of the file to parse.
     */
    public void parse(String fileName) throws IOException {

        int from = 0;
        int linepos = 0;
        String curline = null;
        String sectionname = null;
        String sectionline = null;
        // Initialise our section vector for this section.
        Vector section = new Vector();
        boolean done = false;
        String nlstr = "\n";
        // The buffer starts at the first '[', so text before any header is never stored.
        String fileBuffer = decodeUtf8(fileName);

        do {
            // Each pass takes the text from linepos up to the next '\n'; for "[a]\r\nx=1" that
            // gives "[a]" and then "x=1".
            from = fileBuffer.indexOf(nlstr, from);
            // A '\r' before the '\n' (CRLF line ends) is dropped with it.
            curline = fileBuffer.substring(linepos, from != -1 ? (fileBuffer.charAt(from - 1) == '\r' ? from - 1 : from) : fileBuffer.length());
            // If we haven't found a newline then add the final line to
            // the current list of lines.
            if (from == -1 && sectionname != null && curline != null && curline.trim().length() > 0) {
                section.addElement(curline);
            }

            // Are we dealing with a new section ?
            if ((curline.startsWith("[") && curline.endsWith("]")) || from == -1) {
                // If we have just passed through a section
                // then copy the lines into an array and add that array
                // to the results Hashtable.
                if (sectionname != null && section.size() > 0) {
                    String[] lines;
                    lines = new String[section.size()];
                    section.copyInto(lines);
                    this.sections.put(sectionname, lines);

                    // Initialise our section vector for this section.
                    section = new Vector();
                }
                // Do we have any more lines ?
                if (from == -1) {
                    done = true;
                } else {
                    // If we aren't done yet then set up the new section.
                    sectionline = curline;
                    // Drops the brackets: "[menu]" becomes "menu".
                    sectionname = sectionline.substring(1, sectionline.length() - 1);
                    section = new Vector();
                }
            } else // If we aren't in a section cycle round to the next line
            // otherwise add the new line into our section Vector.
            {
                if (sectionname != null && curline != null && curline.trim().length() > 0) {
                    section.addElement(curline);
                }
            }
            from++;
            linepos = from;
        } while (!done);
    }

    String decodeUtf8(String filename) throws IOException {
        byte[] data = readResource(filename);
        if (data == null) {
            throw new IOException("resource not found: " + filename);
        }
        int len = data.length;
        char[] chars = new char[len];
        int p = 0;
        int c;
        // Decodes one-, two- and three-byte UTF-8 sequences by hand; any lead byte above that, a
        // stray continuation byte or a cut-off sequence makes it give up and decode the whole
        // array with the platform default charset instead.
        for (int i = 0; i < len;) {
            int b = data[i] & 0xff;
            switch (b >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    i++;
                    chars[p++] = (char) b;
                    break;
                case 12:
                case 13:
                    i += 2;
                    if (i > len) {
                        return new String(data, 0, len);
                    }
                    c = data[i - 1];
                    if ((c & 0xC0) != 0x80) {
                        return new String(data, 0, len);
                    }
                    // Two bytes carry 5+6 bits: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                    chars[p++] = (char) ((b & 0x1F) << 6 | c & 0x3F);
                    break;
                case 14:
                    i += 3;
                    if (i > len) {
                        return new String(data, 0, len);
                    }
                    c = data[i - 2];
                    int d = data[i - 1];
                    if ((c & 0xC0) != 0x80 || (d & 0xC0) != 0x80) {
                        return new String(data, 0, len);
                    }
                    chars[p++] = (char) ((b & 0x0F) << 12 | (c & 0x3F) << 6 | (d & 0x3F) << 0);
                    break;
                default:
                    return new String(data, 0, len);
            }
        }
        // Skip anything before the first section header.
        int start;
        for (start = 0; start < p; start++) {
            if (chars[start] == '[') {
                break;
            }
        }

        // With no '[' anywhere, start equals p and the result is empty.
        return new String(chars, start, p - start);
    }

    /** 
     * Reads resource bytes. 
     *  
     * @param name Name of resource file 
     * @return if resource found, returns resource bytes, otherwise null. 
     */
    byte[] readResource(String name) {
        byte[] retval = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            // Returns null, not an exception, when the resource is missing or cannot be read.
            input = getClass().getResourceAsStream(name);
            if (input != null) {
                int data;
                output = new ByteArrayOutputStream();
                data = input.read();
                while (data >= 0) {
                    output.write(data);
                    data = input.read();
                }
                retval = output.toByteArray();
            }

        } catch (Exception e) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
        return retval;
    }

    /**
     * @param key Key to return string of, in format "SECTION_NAME.KEY_NAME"
     * or just "SECTION_NAME" (to read the first line of that section)
     * @return the line as a string.
     */
    public String getString(String key) {
        try {
            if (key == null) {
                throw (new NullPointerException("key is null"));
            }
            // A key without a dot reads the first line of that section.
            if (key.indexOf(".") == -1) {
                return getLine(key, 0);
            }
            // Splits at the first dot, so "a.b.c" looks for key "b.c" in section "a".
            String section = key.substring(0, key.indexOf("."));
            String subkey = key.substring(key.indexOf(".") + 1, key.length());
            // Lookups never throw; a miss returns a "null: ", "out: " or "error: " marker string
            // that callers must tell apart from real values.
            if (sections.get(section) == null) {
                return "null: " + key;
            }
            String[] lines = (String[]) sections.get(section);
            for (int n = 0; n < lines.length; n++) {
                if (lines[n].indexOf("=") == -1) {
                    continue;
                }
                // The first matching key wins, and both name and value are trimmed.
                String keyname = lines[n].substring(0, lines[n].indexOf("=")).trim();
                if (keyname.equals(subkey)) {
                    return lines[n].substring(lines[n].indexOf("=") + 1,
                            lines[n].length()).trim();
                }
            }
            return "null: " + key;
        } catch (Exception e) {
            return "error: " + key;
        }
    }

    /**
     * @param key Name of the section to read from.
     * @param offset The line offset (0-based).
     * @return the line as a string.
     */
    public String getLine(String key, int offset) {
        try {
            if (key == null) {
                throw (new NullPointerException("key is null"));
            }
            if (sections.get(key) == null) {
                return "null: " + key + "[" + offset + "]";
            }
            String[] lines = (String[]) sections.get(key);
            // A negative offset throws here and comes back as the "error: " string.
            if (offset >= lines.length) {
                return "out: " + key + "[" + offset + "]";
            }
            // If we haven't got "=" in the  string then just return whole string.
            if (lines[offset].indexOf("=") == -1) {
                return lines[offset];
            }
            return lines[offset].substring(lines[offset].indexOf("=") + 1, lines[offset].length()).trim();
        } catch (Exception e) {
            return "error: " + key + "[" + offset + "]";
        }
    }

    /**
     * Return the whole of a section's contents.
     * @param key string key of section.
     * @return string array of key = value contents of section.
     */
    public String[] getLines(String key) {
        try {
            if (key == null) {
                throw (new NullPointerException("key is null"));
            }
            if (sections.get(key) == null) {
                String[] err = new String[1];
                err[0] = "null: " + key;
                return err;
            }
            // The stored array itself is returned, so changes made by the caller show up in later
            // lookups.
            return (String[]) sections.get(key);

        } catch (Exception e) {
            String[] err = new String[1];
            err[0] = "error: " + key;
            return err;
        }
    }
}
