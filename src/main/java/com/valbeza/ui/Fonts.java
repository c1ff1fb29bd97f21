package com.valbeza.ui;

import java.awt.Font;

/**
 * Fonts shared by the user interface.
 */
public class Fonts {

    /** A plain Dialog font. */
    public static final Font Dialog = new Font("Dialog", Font.PLAIN, 12);

}
