package com.valbeza.io;

import com.valbeza.JExpress.JExpressConstants;

/**
 * Where the update manifests are kept.
 */
public class JarManifest {

    /**
     * The folder, under the program's JExpress folder, that holds the update manifests.
     */
    public static String getManifestDirname() {
        return JExpressConstants.UpdateManifestDirectory;
    }

}
