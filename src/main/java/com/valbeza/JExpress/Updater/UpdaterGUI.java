/*
 * Builds and controls the updater's window. setUp must run first. It creates the wizard, whose
 * listener sends Cancel to closeUpdater and every other command to abortUpdater. It loads an
 * optional logo, adds the license panels when the properties ask for a license check, and always
 * ends with the final panel. It builds a frame that is not yet shown. configFrame then shows the
 * frame or leaves it hidden, and starts the wizard on the Swing event thread. Before setUp, hide
 * and freeResources do nothing, and the getters return null.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Wizard;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The updater's window: the logo panel and the wizard with the updater's panels. The close box
 * and Cancel ask the updater to close; the end of the wizard, past the final panel, aborts it.
 */
public class UpdaterGUI implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    private JFrame frame = null;
    private JPanel logoPanel = null;
    private Wizard wizard = null;

    protected void setUp(final Updater updater) {
        PropertyList properties = updater.getPropertyList();

        this.wizard = new Wizard(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (Wizard.Cancelled.equals(e.getActionCommand())) {
                    updater.closeUpdater();
                } else {
                    updater.abortUpdater();
                }
            }
        });

        this.logoPanel = new JPanel();
        String imageFilename = updater.getImageFilename();
        // With no image name, an absent resource or data that ImageIO cannot read, the logo panel
        // stays empty but is still placed in the frame.
        if (imageFilename != null) {
            try {
                InputStream in = Updater.getResourceAsStream(imageFilename);
                if (in != null) {
                    BufferedImage image = ImageIO.read(in);
                    in.close();
                    if (image != null) {
                        this.logoPanel.add(new JLabel(new ImageIcon(image)));
                    }
                }
            } catch (Exception ex) {
                // Image errors are only logged, and the window is built without a logo.
                Updater.logError(ex);
            }
        }

        // The four license panels are added in this order, ahead of the final panel, only when
        // CheckLicenseDuringUpdate is true. Otherwise the wizard holds only the final panel.
        if (properties.getBooleanProperty(CheckLicenseDuringUpdate, false)) {
            this.wizard.addPanel(new VerifyLicensePanel(properties));
            this.wizard.addPanel(new GetCredentialsPanel(properties));
            this.wizard.addPanel(new GetProxyPanel(properties));
            this.wizard.addPanel(new BuyLicensePanel(properties));
        }
        this.wizard.addPanel(new FinalPanel(properties));

        this.frame = new JFrame(UpdateMenuPrefix + properties.getProperty(ProgramName, ""));
        // The close box neither hides nor disposes the frame; its only effect is the closeUpdater
        // call in the listener below.
        this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                updater.closeUpdater();
            }
        });
        this.frame.getContentPane().add(this.logoPanel, BorderLayout.WEST);
        this.frame.getContentPane().add(this.wizard, BorderLayout.CENTER);
        this.frame.setSize(520, 320);
        // A null component centers the window on the screen.
        this.frame.setLocationRelativeTo(null);
    }

    /**
     * Shows the window when showFrame is true, and enters the first panel either way.
     */
    protected void configFrame(final boolean showFrame) {
        // Showing and starting are queued on the event dispatch thread, so this returns at once.
        // wizard.start runs even when the frame stays hidden.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showFrame) {
                    UpdaterGUI.this.frame.setVisible(true);
                }
                UpdaterGUI.this.wizard.start();
            }
        });
    }

    protected void hide() {
        if (this.frame != null) {
            this.frame.setVisible(false);
        }
    }

    protected void freeResources() {
        if (this.frame != null) {
            this.frame.dispose();
        }
    }

    protected JPanel getLogoPanel() {
        return this.logoPanel;
    }

    protected JPanel getUpdaterPanel() {
        return this.wizard;
    }

    /**
     * Needs setUp to have run, since wizard is null before it.
     */
    protected boolean isOpaque() {
        return this.wizard.isOpaque();
    }

}
