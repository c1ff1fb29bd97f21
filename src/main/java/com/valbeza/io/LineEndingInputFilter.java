/*
 * Translates line endings while reading. For text files, judged by a fixed extension list, each
 * \r\n, lone \r or \n becomes the bytes of line.separator, which can lengthen or shorten the
 * stream. Other files pass through unchanged. read() keeps two pieces of state between calls: the
 * separator bytes still to hand out, and one byte read ahead after a \r.
 */
package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text file with its line endings ("\r\n", "\r" or "\n") turned into this platform's.
 * Whether a file is text is known from its name's extension; any other file passes byte for byte.
 */
public class LineEndingInputFilter extends FilterInputStream {

    private static final String[] TextExtensions = {
        "txt", "text", "properties", "html", "htm", "xml", "csv", "sh", "bat", "cmd", "command",
        "java", "policy", "mf", "control", "conf", "cfg", "ini"
    };

    /**
     * Below -1, so a pushed-back end of stream (-1) can still be told apart from "nothing pushed
     * back".
     */
    private static final int None = -2;

    private final boolean text;
    private final byte[] lineSeparator = System.getProperty("line.separator").getBytes();
    private int separatorPosition;
    private int pushedBack = None;

    public LineEndingInputFilter(String filename, InputStream in) {
        super(in);
        this.text = isTextFile(filename);
        // Starting at the separator's length means no separator bytes are pending.
        this.separatorPosition = this.lineSeparator.length;
    }

    @Override
    public int read() throws IOException {
        if (!this.text) {
            return super.read();
        }
        if (this.separatorPosition < this.lineSeparator.length) {
            return this.lineSeparator[this.separatorPosition++];
        }
        int c = this.pushedBack;
        this.pushedBack = None;
        if (c == None) {
            c = this.in.read();
        }
        // A \r reads one byte ahead. If that byte is not \n, it is kept for the next call, even
        // when it is -1 at the end. So "a\rb" reads as a, separator, b.
        if (c == '\r') {
            int next = this.in.read();
            if (next != '\n') {
                this.pushedBack = next;
            }
            c = '\n';
        }
        // Returns the separator's first byte now and queues the rest. With "\r\n" as separator, a
        // \n is read as 13, then 10.
        if (c == '\n') {
            this.separatorPosition = 1;
            c = this.lineSeparator[0];
        }
        return c;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!this.text) {
            return super.read(buffer, offset, length);
        }
        int count = 0;
        while (count < length) {
            int c = read();
            if (c < 0) {
                break;
            }
            buffer[offset + count] = (byte) c;
            count++;
        }
        // Returns -1 only when nothing was read although bytes were asked for; a zero length
        // returns 0.
        return (count == 0 && length > 0) ? -1 : count;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private static boolean isTextFile(String filename) {
        boolean isText = false;
        // A null name, or one without a dot, is treated as binary. The match ignores case and uses
        // the last dot, so README.TXT is text and data.txt.gz is not.
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        if (dot >= 0) {
            String extension = filename.substring(dot + 1);
            for (int i = 0; i < TextExtensions.length && !isText; i++) {
                isText = TextExtensions[i].equalsIgnoreCase(extension);
            }
        }
        return isText;
    }

}
