/*
 * Parses a status line into a numeric code and a reason phrase, and renders it back as text. parse
 * accepts one of two prefixes, reads exactly three digits, then reads an optional phrase after a
 * single space. Malformed input raises ProtocolException, which sneakyThrow rethrows without a
 * throws clause. toString writes the code, then a space and the phrase when the phrase is
 * non-null.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {
    /**
     * Seven entries: 4 and 6 are the accepted line prefixes, and 0, 1, 2, 3 and 5 start the
     * ProtocolException messages, with the offending line appended.
     */
    private static final String[] strings;
    public final int code;
    public final String reasonPhrase;

    static {
        // Fills slots 0 through 6 in order, XOR-ing each character with one of five keys chosen by
        // position mod 5, and publishes the array after slot 6.
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (at < end) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 37;
                                break;
                            case 1:
                                key = 75;
                                break;
                            case 2:
                                key = 61;
                                break;
                            case 3:
                                key = 31;
                                break;
                            default:
                                key = 65;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
    
    public StatusLine(final int code, final String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }
    
    public static StatusLine parse(final String line) {
        try {
            final int mode = Constants.mode;
            // Null input returns null instead of throwing, so callers must handle a null result.
            if (line == null) {
                return null;
            }
            int offset;
            found: {
                // The strings[4] prefix also requires at least 9 characters with a space at index
                // 8, and the code starts at offset 9. The strings[6] prefix puts the code at
                // offset 4 without checking index 3.
                if (line.startsWith(strings[4])) {
                    if (line.length() < 9 || line.charAt(8) != ' ') {
                        throw new ProtocolException(strings[2] + line);
                    }
                    offset = 9;
                    if (mode == 0) {
                        break found;
                    }
                }
                if (line.startsWith(strings[6])) {
                    offset = 4;
                    if (mode == 0) {
                        break found;
                    }
                }
                throw new ProtocolException(strings[5] + line);
            }
            // Three characters must follow the offset; with offset 4, a line shorter than 7
            // characters is rejected here.
            if (line.length() < offset + 3) {
                throw new ProtocolException(strings[3] + line);
            }
            int code;
            String phrase;
            try {
                // Takes exactly three characters. For example, with offset 9, characters 9 to 11
                // such as "404" give code 404, character 12 must be a space, and the phrase starts
                // at 13.
                code = Integer.parseInt(line.substring(offset, offset + 3));
                phrase = "";
            }
            catch (NumberFormatException ex) {
                throw new ProtocolException(strings[1] + line);
            }
            // A line that ends right after the code keeps the empty phrase. toString then renders
            // code 200 as "200 ", with a trailing space.
            if (line.length() > offset + 3) {
                if (line.charAt(offset + 3) != ' ') {
                    throw new ProtocolException(strings[0] + line);
                }
                phrase = line.substring(offset + 4);
            }
            return new StatusLine(code, phrase);
        }
        catch (Throwable thrown) {
            // Every throwable, including the checked ProtocolException, leaves unchanged but
            // undeclared, so a caller that wants it must catch a broad type such as Exception.
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public String toString() {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.code);
            if (this.reasonPhrase != null) {
                sb.append(' ').append(this.reasonPhrase);
            }
            return sb.toString();
        }
        catch (NumberFormatException ex) {
            throw ex;
        }
    }
    
    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type is never produced; it only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
