// Stand-in for the Wine container engine's registry editor (com.caltania.core.WineRegistryEditor),
// which is not part of this project. It reads and edits one Wine registry file (user.reg,
// system.reg) as text: key sections "[Software\\Wine] <time>", values "name"="text",
// "name"=dword:0000000a, "name"=hex:01,02, "name"=str(2):"text" and the default value @=...
// Changes are written back when the editor is closed.
package com.caltania.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Reads and edits the keys and values of one Wine .reg file. */
public class WineRegistryEditor implements Closeable {
    private final File file;
    private final List<String> lines;
    private boolean createKeyIfNotExist;
    private boolean modified;

    public WineRegistryEditor(File file) {
        this.file = file;
        try {
            lines = file.isFile()
                ? new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", -1)))
                : new ArrayList<>(Arrays.asList("WINE REGISTRY Version 2", ""));
            // A final newline leaves one empty element, which the join writes back.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the setters create a missing key (otherwise they leave it missing). */
    public void setCreateKeyIfNotExist(boolean createKeyIfNotExist) {
        this.createKeyIfNotExist = createKeyIfNotExist;
    }

    public String getStringValue(String key, String name) {
        return getStringValue(key, name, null);
    }

    public String getStringValue(String key, String name, String fallback) {
        String raw = rawValue(key, name);
        return raw != null && raw.startsWith("\"") ? unquote(raw) : fallback;
    }

    public String getExpandStringValue(String key, String name) {
        String raw = rawValue(key, name);
        return raw != null && raw.startsWith("str(2):\"") ? unquote(raw.substring("str(2):".length())) : null;
    }

    /** The DWORD value, or null when it is missing or of another type. */
    public Integer getDwordValue(String key, String name) {
        String raw = rawValue(key, name);
        if (raw == null || !raw.startsWith("dword:")) return null;
        try {
            return (int) Long.parseLong(raw.substring("dword:".length()).trim(), 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setStringValue(String key, String name, String value) {
        setRawValue(key, name, quote(value));
    }

    public void setExpandStringValue(String key, String name, String value) {
        setRawValue(key, name, "str(2):" + quote(value));
    }

    public void setDwordValue(String key, String name, int value) {
        setRawValue(key, name, String.format(Locale.ROOT, "dword:%08x", value));
    }

    public void setHexValue(String key, String name, byte[] value) {
        StringBuilder raw = new StringBuilder("hex:");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) raw.append(',');
            raw.append(String.format(Locale.ROOT, "%02x", value[i] & 0xFF));
        }
        setRawValue(key, name, raw.toString());
    }

    /** Removes one value; a missing key or value is left as it is. */
    public void removeValue(String key, String name) {
        int header = findKey(key);
        if (header < 0) return;
        int at = findValue(header, name);
        if (at < 0) return;
        removeLines(at, valueEnd(at));
    }

    /** Removes a key's section and, when [recursive], the sections of all its subkeys. */
    public void removeKey(String key, boolean recursive) {
        String header = "[" + escapeKey(key);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (!line.startsWith("[")) continue;
            boolean self = startsWithIgnoreCase(line, header + "]");
            boolean child = recursive && startsWithIgnoreCase(line, header + "\\\\");
            if (self || child) removeLines(i, sectionEnd(i));
        }
    }

    /** Writes the changes back to the file. */
    @Override
    public void close() {
        if (!modified) return;
        try {
            File temp = new File(file.getPath() + ".tmp");
            Files.write(temp.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            modified = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String rawValue(String key, String name) {
        int header = findKey(key);
        if (header < 0) return null;
        int at = findValue(header, name);
        if (at < 0) return null;
        // A hex value may go on over several lines, each ending with a backslash.
        StringBuilder value = new StringBuilder(lines.get(at).substring(valueNameEnd(lines.get(at)) + 1));
        for (int i = at + 1; i < valueEnd(at); i++) {
            value.setLength(value.length() - 1);
            value.append(lines.get(i).trim());
        }
        return value.toString();
    }

    private void setRawValue(String key, String name, String raw) {
        int header = findKey(key);
        if (header < 0) {
            if (!createKeyIfNotExist) return;
            // A new key goes at the end of the file, after a blank line, stamped with the time.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
            lines.add("");
            lines.add("[" + escapeKey(key) + "] " + System.currentTimeMillis() / 1000);
            lines.add("");
            header = lines.size() - 2;
        }
        String line = valueName(name) + "=" + raw;
        int at = findValue(header, name);
        if (at >= 0) {
            removeLines(at + 1, valueEnd(at));
            lines.set(at, line);
        } else {
            // After the key's last non-blank line.
            int end = sectionEnd(header);
            while (end > header + 1 && lines.get(end - 1).isEmpty()) end--;
            lines.add(end, line);
        }
        modified = true;
    }

    private int findKey(String key) {
        String header = "[" + escapeKey(key) + "]";
        for (int i = 0; i < lines.size(); i++) if (startsWithIgnoreCase(lines.get(i), header)) return i;
        return -1;
    }

    private int findValue(int header, String name) {
        String wanted = valueName(name) + "=";
        int end = sectionEnd(header);
        for (int i = header + 1; i < end; i++) {
            if (startsWithIgnoreCase(lines.get(i), wanted)) return i;
        }
        return -1;
    }

    // The index after the last line of the section that starts at [header].
    private int sectionEnd(int header) {
        int i = header + 1;
        while (i < lines.size() && !lines.get(i).startsWith("[")) i++;
        return i;
    }

    // The index after the last line of the value at [at]: a hex value goes on over the lines that
    // end with a backslash.
    private int valueEnd(int at) {
        int i = at;
        if (isHexLine(lines.get(at))) while (i < lines.size() - 1 && lines.get(i).endsWith("\\")) i++;
        return i + 1;
    }

    private static boolean isHexLine(String line) {
        int eq = valueNameEnd(line);
        return eq >= 0 && line.startsWith("hex", eq + 1);
    }

    // The index of the '=' after a value's name.
    private static int valueNameEnd(String line) {
        if (line.startsWith("@")) return 1;
        for (int i = 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') i++;
            else if (c == '"') return i + 1;
        }
        return -1;
    }

    private void removeLines(int from, int to) {
        for (int i = to - 1; i >= from; i--) lines.remove(i);
        modified = true;
    }

    private static String valueName(String name) {
        return name == null || name.isEmpty() ? "@" : quote(name);
    }

    private static String escapeKey(String key) {
        return key.replace("\\", "\\\\");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String unquote(String raw) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') break;
            if (c == '\\' && i + 1 < raw.length()) {
                char next = raw.charAt(++i);
                text.append(next == 'n' ? '\n' : next);
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    private static boolean startsWithIgnoreCase(String line, String prefix) {
        return line.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
