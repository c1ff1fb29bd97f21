package com.valbeza.runtime;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Starts programs from a command line.
 */
public class Exec {

    /**
     * Starts the command line and returns at once. A double-quoted word, such as a path with
     * spaces, stays one word. The program shares this process's console.
     */
    public static Process startAppWithoutWaiting(String commandLine) throws IOException {
        return new ProcessBuilder(split(commandLine)).inheritIO().start();
    }

    /**
     * Splits a command line at blanks, keeping what stands between double quotes as one word
     * without the quotes.
     */
    static List split(String commandLine) {
        List words = new Vector();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

}
