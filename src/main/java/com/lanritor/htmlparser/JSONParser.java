/*
 * A recursive-descent reader. parse resets the shared cursor pos over text, and readValue picks a
 * branch from the first non-blank character. next, peek and charAt move or inspect pos, and
 * running off the end raises an IOException that gives the position. Keys and strings may be
 * double- or single-quoted, and keys may also be bare words. Since one instance keeps its cursor
 * in fields, two parses running on it at once would overwrite each other's position.
 */
package com.lanritor.htmlparser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object: objects become Maps, arrays Lists, and every other value its text as a
 * String (so false is "false"); null stays null.
 */
public class JSONParser {
    private String text;
    private int pos;

    public Map<String, Object> parse(String json) throws IOException {
        text = json;
        pos = 0;
        Object value = readValue();
        // Only an object is accepted at the top, so "[1]" or "true" throws here.
        if (!(value instanceof Map))
            throw new IOException("Not a JSON object: " + json);
        return (Map<String, Object>) value;
    }

    private Object readValue() throws IOException {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (peek() == '}') {
                pos++;
                return map;
            }
            do {
                char quote = peek();
                // A bare key such as {a:1} is read as a word ending at whitespace, ":", ",", "]"
                // or "}".
                String key = quote == '"' || quote == '\'' ? readString(next()) : readWord();
                if (next() != ':')
                    throw error();
                map.put(key, readValue());
            } while (next() == ',');
            if (text.charAt(pos - 1) != '}')
                throw error();
            return map;
        } else if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            if (peek() == ']') {
                pos++;
                return list;
            }
            do {
                list.add(readValue());
            } while (next() == ',');
            if (text.charAt(pos - 1) != ']')
                throw error();
            return list;
        } else if (c == '"' || c == '\'') {
            return readString(c);
        }
        // Steps back over the character next() consumed, so readWord sees the whole word.
        pos--;
        String word = readWord();
        // Only the exact word null becomes null; true, 12 or 1e3 stay as Strings.
        return word.equals("null") ? null : word;
    }

    private String readString(char quote) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Stops only at the same quote that opened the string, so a ' inside a "-quoted string is
        // kept as text.
        for (char c = charAt(pos++); c != quote; c = charAt(pos++)) {
            if (c == '\\') {
                c = charAt(pos++);
                // Escapes not listed, such as \" or \\, keep the escaped character itself.
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                        break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private String readWord() throws IOException {
        int start = pos;
        while (pos < text.length() && ",:]}".indexOf(text.charAt(pos)) == -1
               && !Character.isWhitespace(text.charAt(pos)))
            pos++;
        // An empty word, as in [1,,2] where a value should be, is an error.
        if (start == pos)
            throw error();
        return text.substring(start, pos);
    }

    private char peek() throws IOException {
        char c = next();
        // The whitespace skipped by next() stays skipped; only the character itself is put back.
        pos--;
        return c;
    }

    private char next() throws IOException {
        // charAt throws at the end of text, so trailing whitespace with nothing after it ends in
        // an error.
        while (Character.isWhitespace(charAt(pos)))
            pos++;
        return charAt(pos++);
    }

    private char charAt(int i) throws IOException {
        if (i >= text.length())
            throw error();
        return text.charAt(i);
    }

    private IOException error() {
        return new IOException("Cannot parse JSON at " + pos + ": " + text);
    }
}
