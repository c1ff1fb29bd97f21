package com.valbeza.runtime;

import java.util.List;

/**
 * Unix commands run as programs.
 */
public class UnixCommands {

    /**
     * Runs chmod and waits for it. The mode may hold options, as in "-R 0755". Returns whether
     * chmod succeeded.
     */
    public static boolean chmod(String mode, String path) {
        boolean ok = false;
        try {
            List command = Exec.split("chmod " + mode);
            command.add(path);
            ok = new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
        } catch (Exception ignore) {
        }
        return ok;
    }

}
