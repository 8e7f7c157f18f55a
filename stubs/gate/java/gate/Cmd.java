// Gate stand-in: one command line of the gate protocol, "Name key(value) key(value)", read and written as the app does.
package gate;

import java.util.LinkedHashMap;
import java.util.Map;

final class Cmd {

    final String name;
    final Map<String, String> params = new LinkedHashMap<>();

    private Cmd(String name) {
        this.name = name;
    }

    String get(String key) {
        return params.get(key);
    }

    String get(String key, String otherwise) {
        String value = params.get(key);
        return value == null ? otherwise : value;
    }

    /**
     * The command in line, or null if it is not one: a name of letters, then key(value) parts
     * separated by spaces. Escapes \( \) \\ \n \r \l are undone; a value ends at the first bare ')'.
     */
    static Cmd parse(String line) {
        int pos = 0;
        int len = line.length();
        while (pos < len && Character.isLetter(line.charAt(pos))) {
            pos++;
        }
        if (pos == 0) {
            return null;
        }
        Cmd cmd = new Cmd(line.substring(0, pos));
        while (true) {
            while (pos < len && line.charAt(pos) == ' ') {
                pos++;
            }
            if (pos == len) {
                return cmd;
            }
            int open = line.indexOf('(', pos);
            if (open < 0) {
                return null;
            }
            String key = line.substring(pos, open);
            StringBuilder value = new StringBuilder();
            pos = open + 1;
            while (pos < len && line.charAt(pos) != ')') {
                char c = line.charAt(pos++);
                if (c == '\\' && pos < len) {
                    char e = line.charAt(pos++);
                    c = e == 'n' ? '\n' : e == 'r' ? '\r' : e == 'l' ? '|' : e;
                }
                value.append(c);
            }
            if (pos == len) {
                return null;
            }
            pos++;
            cmd.params.put(key, value.toString());
        }
    }

    /**
     * Writes name and then each key(value) pair of keysAndValues, escaping the values; a pair
     * whose value is null is left out.
     */
    static String line(String name, Object... keysAndValues) {
        StringBuilder line = new StringBuilder(name);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                line.append(' ').append(keysAndValues[i]).append('(')
                        .append(escape(String.valueOf(keysAndValues[i + 1]))).append(')');
            }
        }
        return line.toString();
    }

    /**
     * The app's escaping: ( ) \ and line ends get a backslash, '|' becomes \l.
     */
    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '(': out.append("\\("); break;
                case ')': out.append("\\)"); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '|': out.append("\\l"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * key=value pairs joined by '&', as in extOpts; a part without '=' is kept with an empty value.
     */
    static Map<String, String> options(String extOpts) {
        Map<String, String> options = new LinkedHashMap<>();
        if (extOpts != null && !extOpts.isEmpty()) {
            for (String part : extOpts.split("&")) {
                int eq = part.indexOf('=');
                options.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
            }
        }
        return options;
    }
}
