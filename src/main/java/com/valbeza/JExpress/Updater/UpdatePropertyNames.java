package com.valbeza.JExpress.Updater;

/**
 * Names of the update.control properties that the updater reads, beside InstallPropertyNames.
 */
public interface UpdatePropertyNames {

    public static final String ProgramName = "programName";
    public static final String ProgramDir = "programDir";
    public static final String UpdateUrl = "updateUrl";
    public static final String FullUpdateOk = "fullUpdateOk";

}
