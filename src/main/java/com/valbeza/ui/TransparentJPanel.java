package com.valbeza.ui;

import javax.swing.JPanel;

/**
 * A JPanel that lets what is behind it show through.
 */
public class TransparentJPanel extends JPanel {

    public TransparentJPanel() {
        setOpaque(false);
    }

}
