// Stand-in for the NBT-API class de.tr7zw.nbtapi.NBTCompound (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi;

import de.tr7zw.advancedcrates.nbtapi.iface.ReadWriteNBT;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compound tag over a live map whose values are String, Number, Boolean, List or Map (nested
 * compounds). toString() writes SNBT; parse reads it back with the same value types.
 */
public class NBTCompound implements ReadWriteNBT {

    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private static final Pattern NUMBER = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)([bBsSlLfFdD]?)");

    protected final Map<String, Object> map;

    public NBTCompound(Map<String, Object> map) {
        this.map = map;
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public boolean hasTag(String key) {
        return map.containsKey(key);
    }

    @Override
    public void removeKey(String key) {
        map.remove(key);
    }

    /** Like the library: "" when the key is missing. */
    @Override
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public void setString(String key, String value) {
        map.put(key, value);
    }

    public void setByte(String key, Byte value) {
        map.put(key, value);
    }

    public Set<String> getKeys() {
        return map.keySet();
    }

    /** The nested compound under key, or null when there is none. */
    @Override
    @SuppressWarnings("unchecked")
    public NBTCompound getCompound(String key) {
        Object value = map.get(key);
        return value instanceof Map ? new NBTCompound((Map<String, Object>) value) : null;
    }

    @Override
    public NBTCompound getOrCreateCompound(String key) {
        if (!(map.get(key) instanceof Map)) map.put(key, new LinkedHashMap<String, Object>());
        return getCompound(key);
    }

    /** Copies every key of other into this compound; nested compounds are merged key by key. */
    @Override
    public void mergeCompound(ReadWriteNBT other) {
        merge(map, ((NBTCompound) other).map);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object mine = into.get(e.getKey());
            if (mine instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) mine, (Map<String, Object>) e.getValue());
            else into.put(e.getKey(), copy(e.getValue()));
        }
    }

    /** Deep copy of a tag value. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> out.put(k, copy(v)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object v : (List<Object>) value) out.add(copy(v));
            return out;
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, map);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                String key = String.valueOf(e.getKey());
                if (PLAIN_KEY.matcher(key).matches()) sb.append(key);
                else quote(sb, key);
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) value) {
                if (!first) sb.append(',');
                first = false;
                write(sb, v);
            }
            sb.append(']');
        } else if (value instanceof Byte) {
            sb.append(value).append('b');
        } else if (value instanceof Short) {
            sb.append(value).append('s');
        } else if (value instanceof Long) {
            sb.append(value).append('L');
        } else if (value instanceof Float) {
            sb.append(value).append('f');
        } else if (value instanceof Double) {
            sb.append(value).append('d');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            quote(sb, String.valueOf(value));
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }

    /** Reads an SNBT compound. Throws IllegalArgumentException on malformed text. */
    @SuppressWarnings("unchecked")
    public static NBTCompound parse(String snbt) {
        int[] pos = {0};
        Object value = read(snbt, pos);
        skip(snbt, pos);
        if (!(value instanceof Map) || pos[0] != snbt.length()) throw new IllegalArgumentException("Not an SNBT compound: " + snbt);
        return new NBTCompound((Map<String, Object>) value);
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    private static char expect(String s, int[] pos, String allowed) {
        skip(s, pos);
        if (pos[0] >= s.length() || allowed.indexOf(s.charAt(pos[0])) < 0) throw new IllegalArgumentException("Expected one of " + allowed + " at " + pos[0] + " in " + s);
        return s.charAt(pos[0]++);
    }

    private static Object read(String s, int[] pos) {
        skip(s, pos);
        if (pos[0] >= s.length()) throw new IllegalArgumentException("Unexpected end of " + s);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            pos[0]++;
            Map<String, Object> out = new LinkedHashMap<>();
            skip(s, pos);
            if (s.startsWith("}", pos[0])) { pos[0]++; return out; }
            do {
                skip(s, pos);
                String key = s.charAt(pos[0]) == '"' || s.charAt(pos[0]) == '\'' ? readQuoted(s, pos) : readToken(s, pos);
                expect(s, pos, ":");
                out.put(key, read(s, pos));
            } while (expect(s, pos, ",}") == ',');
            return out;
        }
        if (c == '[') {
            pos[0]++;
            List<Object> out = new ArrayList<>();
            // typed arrays [B;...], [I;...], [L;...] are read as lists of their numbers
            if (s.length() > pos[0] + 1 && s.charAt(pos[0] + 1) == ';' && "BIL".indexOf(s.charAt(pos[0])) >= 0) pos[0] += 2;
            skip(s, pos);
            if (s.startsWith("]", pos[0])) { pos[0]++; return out; }
            do {
                out.add(read(s, pos));
            } while (expect(s, pos, ",]") == ',');
            return out;
        }
        if (c == '"' || c == '\'') return readQuoted(s, pos);
        String token = readToken(s, pos);
        // Bare true and false become Boolean values here, whereas Minecraft's SNBT parser turns
        // them into the bytes 1b and 0b.
        if (token.equals("true") || token.equals("false")) return Boolean.valueOf(token);
        Matcher m = NUMBER.matcher(token);
        if (m.matches()) {
            String n = m.group(1);
            try {
                switch (m.group(2)) {
                    case "b": case "B": return Byte.valueOf(n);
                    case "s": case "S": return Short.valueOf(n);
                    case "l": case "L": return Long.valueOf(n);
                    case "f": case "F": return Float.valueOf(n);
                    case "d": case "D": return Double.valueOf(n);
                    default: return n.matches("[-+]?\\d+") ? (Object) Integer.valueOf(n) : (Object) Double.valueOf(n);
                }
            } catch (NumberFormatException e) {
                return token;
            }
        }
        return token;
    }

    private static String readToken(String s, int[] pos) {
        int start = pos[0];
        while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || "._+-".indexOf(s.charAt(pos[0])) >= 0)) pos[0]++;
        if (start == pos[0]) throw new IllegalArgumentException("Expected a value at " + start + " in " + s);
        return s.substring(start, pos[0]);
    }

    private static String readQuoted(String s, int[] pos) {
        char q = s.charAt(pos[0]++);
        StringBuilder sb = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '\\' && pos[0] < s.length()) sb.append(s.charAt(pos[0]++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw new IllegalArgumentException("Unterminated string in " + s);
    }
}
