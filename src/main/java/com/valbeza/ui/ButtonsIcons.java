package com.valbeza.ui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Buttons with a label and an icon from the class path (com/valbeza/ui/images).
 */
public class ButtonsIcons {

    private static final String ImageFolder = "images/";

    /**
     * A button with that text and the named icon; without an icon when none has that name.
     */
    public JButton getIconTextButton(String label, String iconName) {
        JButton button = new JButton(label);
        if (iconName != null) {
            URL icon = ButtonsIcons.class.getResource(ImageFolder + iconName);
            if (icon != null) {
                button.setIcon(new ImageIcon(icon));
            }
        }
        return button;
    }

}
