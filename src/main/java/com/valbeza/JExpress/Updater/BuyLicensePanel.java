/*
 * Shows a wizard page when the updater's license check has failed, explaining the error and
 * offering a purchase link before the updater is aborted. The constructor builds the whole layout
 * at once: addPanel calls getDetailsPanel, which creates the HTML pane, and getExtraButtons, which
 * reads the click-free flag and creates okButton, and only then is the OK listener attached.
 * Later, enter() either exits quietly in silent mode or fills the pane through displayMessage. The
 * text comes from the LicenseError property through getDetail and getUrl. Cancel and Previous are
 * disabled, and both the wizard's Ok button (isOk) and the extra OK button end in abortUpdater.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Displays a message showing that the user need to
 * purchase more accounts.
 */
final class BuyLicensePanel extends WizardPanel implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    /**
     * Created in getExtraButtons during construction, but placed on screen only in click-free
     * mode; the listener attached in addPanel relies on it already existing.
     */
    private JButton okButton;
    
    /**
     * Created by getDetailsPanel during construction and filled later by displayMessage each time
     * the page is entered.
     */
    private JEditorPane status = null;
    
    /**
     * Set from the ClickFreeUpdater property while the buttons are built; enter() reads it to
     * decide whether Enter should trigger okButton.
     */
    private boolean clickFreeUpdater = false;
    
    private File updatePropertiesFile = null;

    /**
     * The layout is built here rather than in enter(), so okButton and status exist before the
     * page is first shown.
     */
    public BuyLicensePanel(PropertyList properties) {
        super(properties);
        addPanel();
    }
    
    /**
     * Called before the Panel is entered.
     */
    @Override
    public synchronized void enter() {
        // In silent mode nothing is displayed and the updater exits through CustomUpdater instead
        // of aborting.
        if (getPropertyList().getBooleanProperty(InstallPropertyNames.SilentUpdater, false)) {
            // Silently exit
            CustomUpdater.exitUpdater();
        } else {
            displayMessage();

            if (clickFreeUpdater) {
                // Making okButton the default lets the Enter key fire the inner ActionListener,
                // which aborts the updater.
                getRootPane().setDefaultButton(okButton);
            }
        }
    }

    /**
     * Code to be executed if the user presses the "Ok" button.
     * Returns true to continue, false to stay on the current
     * page.
     */
    @Override
    public boolean isOk() {
        // Returns true once the abort call comes back; the page itself never blocks the Ok button.
        boolean isOk = true;
        
        abortUpdater();
        
        return isOk;
    }
    
    @Override
    public boolean isCancelButtonEnabled() {
        return false;
    }
    
    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    @Override
    public String getNextButtonIconName() {
        return "exit-valbeza.png";
    }

    @Override
    public String getNextButtonLabel() {
        return CustomUpdater.getLocalizedString("Ok");
    }
    
    @Override  
    public String getName() { return "BuyLicensePanel"; }
    
    private void abortUpdater() {
        // Logs the reason before delegating, so the log shows why this run stopped.
        Updater.log("aborting updater because unable to validate license");
        
        CustomUpdater.abortUpdater();
    }

    /**
     * Adds the panel.
     */
    private void addPanel() {
        this.setLayout(new BorderLayout());

        // Use a border when opaque
        if (CustomUpdater.isOpaque())
            this.setBorder(new EmptyBorder(20,20,20,20)); // Insets: top, left, bottom, right
            
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        
        // size the columns equally
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JPanel displayPanel = new JPanel();
        GridBagControl gbcDisplay = new GridBagControl(displayPanel);
        gbcDisplay.addCentered(getDetailsPanel());
        gbcDisplay.addCentered(getExtraButtons());
        
        // Must follow getExtraButtons, which is where okButton is created.
        BuyLicensePanel.ActionListener actionListener = new BuyLicensePanel.ActionListener();
        okButton.addActionListener(actionListener);

        // Add the panel to the screen
        this.add(displayPanel);
    }
    
    
    private JPanel getDetailsPanel() {
        JPanel detailsPanel = new JPanel();
        GridBagControl gbcDetails = new GridBagControl(detailsPanel);
        GridBagConstraints gbc;
        
        gbc = GridBagControl.fillConstraints(gbcDetails.getConstraints());
        
        status = new JEditorPane();
        status.setEditable(false);
        
        // Mac OS X versions whose string starts with 10.0, 10.1 or 10.2 get HTML by content type;
        // other Mac versions get an HTMLEditorKit set directly, and all other systems use the
        // content type.
        if (OS.isMacOsX()) {
            if (OS.getVersion().startsWith("10.0") || OS.getVersion().startsWith("10.1") || OS.getVersion().startsWith("10.2")) {
                status.setContentType("text/html");
            } else {
                status.setEditorKit(new HTMLEditorKit());
            }
        } else {
            status.setContentType("text/html");
        }
        JScrollPane statusScrollPane = new JScrollPane(status);
        // Fixes the visible message area at 300 by 150 pixels, with scrolling for longer text.
        statusScrollPane.setPreferredSize(new Dimension(300, 150));
        statusScrollPane.getViewport().add(status);
        
        // Add status pane
        gbcDetails.endRow(gbc, statusScrollPane);
        
        return detailsPanel;
    }
    
    private JPanel getExtraButtons() {
        ButtonsIcons buttons = new ButtonsIcons();
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        
        // size the columns equally
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // Build the panel
        JPanel extraButtonsPanel = new JPanel();
        GridBagControl gbc1 = new GridBagControl(extraButtonsPanel);

        // Read here, during construction, because this flag decides whether okButton is laid out
        // at all.
        clickFreeUpdater = getPropertyList().getBooleanProperty(InstallPropertyNames.ClickFreeUpdater,false);
        
        okButton = buttons.getIconTextButton(CustomUpdater.getLocalizedString("Ok"), "ok-valbeza.png");
        
        // Add OK
        if (clickFreeUpdater) {
            // Click-free mode adds a blank spacer row and then the centered OK button; otherwise
            // only an empty row is ended, and the wizard's own Ok button is the way out.
            gbc1.addBlankRow();
            gbc1.addCentered(okButton);
            Updater.log("added ok button in click free updater");
        } else {
            gbc1.endRow();
        }

        return extraButtonsPanel;
    }
    
    /**
     * Show message in jeditorpane, with a link to the user's website
     */
    private void displayMessage() {
        try {
            String detail = getDetail();
            // detail is the localized word for "Users" or "Computers" from getDetail, inserted
            // into the TooManyUsingLicense message.
            String message = Localize.strings().getString("TooManyUsingLicense", detail);
            
            String url = getUrl();            
            // The purchase sentence, naming the package, is added only when getUrl found a URL.
            if (url != null && url.length() > 0) {
                String packageName = getPropertyList().getProperty(InstallPropertyNames.PackageName, "");
                message += " " + Localize.strings().getString("PurchaseLicense", packageName);
            }
            
            // The page is written to __status.html in the temp directory; any file left by an
            // earlier run is deleted first.
            File statusFile = new File(System.getProperty("java.io.tmpdir", "user.dir"), "__status.html");
            statusFile.delete(); // delete in case it already exists            
            String text = "";
            
            // Headers
            FileOutputStream out = new FileOutputStream(statusFile);
            // Each outputLine call writes one piece to the file and returns it, so text builds up
            // the same HTML in memory.
            String s = outputLine("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 3.2//EN\"><html><body><div>", out);
            text += s;
            
            s = outputLine("<h1>" + Localize.strings().getString("LicenseError") + "</h1>", out);
            text += s;
            
            // Message
            s = outputLine(message, out);
            text += s;
            
            // Format url as a link
            s = outputLine("<p> </p>", out);
            text += s;
            
            // On Windows the URL becomes a centered link; elsewhere it is written as plain text.
            if (OS.isWindows()) {
                s = outputLine("<center><a href=\"" + url + "\">" + url + "</a></center>", out);
            } else {
                s = outputLine(url, out);
            }
            text += s;

            // Footers
            s = outputLine("</div></body></html>", out);
            text += s;

            // The stream is closed before setPage so the pane reads a complete file.
            out.close();
            
            // Display in HTML pane
            URL sURL = statusFile.toURL();
            if (sURL != null) {
                status.setPage(sURL);
                Updater.log("showing: " + sURL.toString());
            }

            // Display in text pane
            if (text != null) {
                Updater.log("full text: " + text);
                // Outside Windows the pane gets a fresh HTML document and is filled from the
                // in-memory text, replacing what setPage loaded.
                if (!OS.isWindows()) {
                    javax.swing.text.html.HTMLEditorKit kit = new javax.swing.text.html.HTMLEditorKit();
                    status.setDocument(kit.createDefaultDocument());
                    status.setText(text);
                }
            }
            
        } catch (RuntimeException e) {
            // Failures are only logged; the page stays up with whatever content the pane had.
            Updater.log(e);
        } catch (Exception e) {
            Updater.log(e);
        }
    }
    
    /**
     * When a link is activated on Windows, opens the URL with cmd.exe's start command and does not
     * wait for it; on other systems activation does nothing.
     */
    private class StatusHyperlink implements HyperlinkListener {

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            try {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if (OS.isWindows()) {
                        String showUrl = "cmd.exe /c start " + e.getURL();
                        Updater.log("showing new url command: " + showUrl);

                        // Display in new browser window
                        Exec.startAppWithoutWaiting(showUrl);
                    }
                }
            } catch (RuntimeException re) {
                Updater.log(re);
            } catch (Exception ex) {
                // Any checked exception from starting the command is logged with this message and
                // then its details.
                Updater.log("Unable to register hyperlink listener");
                Updater.log(ex);
            }
        }
        
    }
    
    /**
     * Encodes with the platform default charset and returns the text unchanged so the caller can
     * append it.
     */
    private String outputLine(String text, FileOutputStream out) throws Exception {
        byte[] bytes = text.getBytes();
        out.write(bytes, 0, bytes.length);
        return text;
    }
    
    /**
     * Get url to be shown to the user.
     * Either the user's web site, or the support
     * url (part of the exception), or nothing.
     * @return url.
     */
    private String getUrl() {
        // For the three known error messages, the URL is everything from the first "http" to the
        // end, for example "...expired. Renew at http..." gives the part from "http" on; if there
        // is no "http", the WebSite property is used. Any other message gives an empty string.
        String url = "";
        
        String errorMessage = getPropertyList().getProperty(InstallPropertyNames.LicenseError,"");
        if (errorMessage.length() > 0) {
            if (errorMessage.startsWith("Too many other users using license.") ||
                    errorMessage.startsWith("Too many other computers using license.") ||
                    errorMessage.startsWith("Your trial license has expired.") ) {
                int index = errorMessage.indexOf("http");
                // These messages begin with fixed text, so a URL found in them always sits past
                // index 0.
                if (index > 0)
                    url = errorMessage.substring(index);
                else 
                    url = getPropertyList().getProperty(InstallPropertyNames.WebSite, "");
            }
        }
        
        return url;
    }
    
    /**
     * Returns "Computers" only for the too-many-computers message; an empty or any other error
     * keeps "Users".
     */
    private String getDetail() {
        String detail = Localize.strings().getString("Users");
        String errorMessage = getPropertyList().getProperty(InstallPropertyNames.LicenseError,"");
        if (errorMessage.length() > 0) {
            if (errorMessage.startsWith("Too many other computers using license.")) {
                detail = Localize.strings().getString("Computers");
            }
        }
        
        return detail;
    }

    
    /**
     * Listen for buttons and other actions in the form.
     */
    private class ActionListener implements java.awt.event.ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only okButton is handled, since it is the one source this listener is attached to.
            if (e.getSource() == okButton) {
                abortUpdater();
            }
        }
    }
    
}
