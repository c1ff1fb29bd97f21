/*
 * Builds a modal note dialog from values stored by its setters. createPanel() reads the header,
 * note lines, icon name and OK label, so those setters must run before it; the colors are read
 * only when the dialog is shown. setVisible(true) recolors, packs and centers the dialog, then
 * blocks until OK or the close box disposes it.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog with an icon, a header, note lines and an OK button. Set its parts, call
 * createPanel(), then setVisible(true), which returns when OK is clicked or the dialog closed.
 */
public class NoteDialog extends JDialog {

    private String header = null;
    private List note = null;
    private String iconName = null;
    private String okLabel = "OK";
    private Color textColor = null;
    private Color backgroundColor = null;
    private JButton okButton = null;

    public NoteDialog() {
        setModal(true);
        // Closing the window disposes the dialog, which ends the blocking setVisible(true) call
        // just as OK does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * The lines of the note, each shown wrapped in a JWordWrapLabel.
     */
    public void setNote(List note) {
        this.note = note;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setOkLabel(String okLabel) {
        this.okLabel = okLabel;
    }

    /**
     * Colors for the text and the background; null keeps the default.
     */
    public void setColors(Color text, Color background) {
        this.textColor = text;
        this.backgroundColor = background;
    }

    public void createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(UiLayoutUtilities.getMarginBorder());

        // ButtonsIcons leaves the button without an icon when no image of that name is on the
        // class path.
        this.okButton = new ButtonsIcons().getIconTextButton(this.okLabel, "ok-valbeza.png");
        this.okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // This panel is not opaque, so applyColors leaves its background alone and the outer panel
        // shows through.
        JPanel text = new TransparentJPanel();
        GridBagControl control = new GridBagControl(text);
        if (this.header != null) {
            control.addCentered(new JLabel(this.header));
            control.addBlankRow();
        }
        if (this.note != null) {
            for (int i = 0; i < this.note.size(); i++) {
                // Each element gets its own full-width row; String.valueOf turns a null element
                // into the text "null" rather than failing.
                control.endRow(GridBagControl.getTextConstraints(), new JWordWrapLabel(String.valueOf(this.note.get(i))));
            }
        }
        control.addBlankRow();
        control.addCentered(this.okButton);

        if (this.iconName != null) {
            // The icon is taken from a throwaway button; with no such image, getIcon() is null and
            // the label stays empty.
            panel.add(new JLabel(new ButtonsIcons().getIconTextButton("", this.iconName).getIcon()), BorderLayout.WEST);
        }
        panel.add(text, BorderLayout.CENTER);
        setContentPane(panel);
        // Pressing Enter in the dialog presses OK.
        getRootPane().setDefaultButton(this.okButton);
    }

    /**
     * Showing applies the colors, sizes the dialog and centers it on the screen.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            applyColors(getContentPane());
            // Packing after recoloring sizes the dialog for its final components; null centers it
            // on the screen.
            pack();
            setLocationRelativeTo(null);
        }
        super.setVisible(visible);
    }

    private void applyColors(Container container) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component component = container.getComponent(i);
            if (this.textColor != null && !(component instanceof JButton)) {
                component.setForeground(this.textColor);
            }
            // Recursion stops at a JWordWrapLabel: it gets the text color itself, but its own
            // children are not visited.
            if (component instanceof Container && !(component instanceof JWordWrapLabel)) {
                applyColors((Container) component);
            }
        }
        // Only opaque JComponents get the background, so transparent panels keep showing what lies
        // behind them.
        if (this.backgroundColor != null && container instanceof JComponent && ((JComponent) container).isOpaque()) {
            container.setBackground(this.backgroundColor);
        }
    }

}
