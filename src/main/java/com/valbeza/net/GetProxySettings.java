/*
 * Builds a Swing form for a proxy's host, port, HTTP or SOCKS type and credentials, and moves
 * values into and out of it. createMainPanel creates the fields, so it must run before any setter
 * or getter that touches them; the header and subhead must be set before it, because the header
 * panel reads them while it is built. Getters trim the text, and getPort turns blank or
 * non-numeric input into -1. isOk and showError let a caller check the port and tell the user.
 * Labels and tooltips go through an optional translator with English defaults, and values go to a
 * shared log, where the user name and password appear only as lengths.
 */
package com.valbeza.net;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.LocaleTranslator;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class GetProxySettings {
    
    public final static String HttpProxyType = "http";
    public final static String SocksProxyType = "socks";
    
    private final static boolean debugging = false;
    
    /**
     * Static, so every instance writes to the same log.
     */
    private final static Log log = new Log("getproxy.log");

    private boolean userOk;
    
    /**
     * The widget fields stay null until createMainPanel runs.
     */
    private JTextField host;
    private JTextField port;
    private JTextField userName;
    private JPasswordField password;
    private JRadioButton httpProxy;
    private JRadioButton socksProxy;
    /**
     * Read only when createMainPanel builds the header panel, so later changes do not show.
     */
    private String header = null;
    private String subhead = null;
    
    private LocaleTranslator localized = null;

    public GetProxySettings(LocaleTranslator localized) {
        this.localized = localized;
    }

    public void setHostAsFocus() {
        UiLayoutUtilities.setFocus(host);
    }
    
    public void setHost(String hostname) {
        UiLayoutUtilities.update(host, hostname);
        // Logs the field's text after the update rather than the argument.
        log.write("initial host: " + host.getText());
    }
    
    public String getHost() {
        log.write("final host: " + host.getText().trim());
        return host.getText().trim();
    }

    public void setPort(int port) {
        // Leave port numbers
        // of 0 and -1 as blank text.
        if ((port != -1) && (port != 0)) {
            // For 0 or -1 the field is not touched, so any text already in it stays.
            UiLayoutUtilities.update(this.port, String.valueOf(port));
        }
        log.write("initial port: " + this.port.getText().trim());
    }
    
    public int getPort() {
        int port = -1;
        try {
            // Blank or non-numeric text makes the parse throw, and the method returns -1. For
            // example, "8080 " gives 8080, and "80a" gives -1.
            port = new Integer(this.port.getText().trim()).intValue();
        } catch (Exception ignore) { }
        log.write("final port: " + port);
        return port;
    }

    public void setType(String type) {
        // The comparison ignores case. Any other value, null included, selects HTTP, so the two
        // buttons never disagree.
        if (SocksProxyType.equalsIgnoreCase(type)) {
            UiLayoutUtilities.update(socksProxy, true);
            UiLayoutUtilities.update(httpProxy, false);
            log.write("initial type: " + SocksProxyType);
        } else {
            UiLayoutUtilities.update(httpProxy, true);
            UiLayoutUtilities.update(socksProxy, false);
            log.write("initial type: " + HttpProxyType);
        }
    }

    public String getType() {
        String type = HttpProxyType;
        // HTTP is the result unless SOCKS is selected, matching the form's default selection.
        if (socksProxy.isSelected()) {
            type = SocksProxyType;
        }
        return type;
    }

    public void setUserName(String userName) {
        UiLayoutUtilities.update(this.userName, userName);
        // Only the length is logged, so the name's text stays out of the log.
        log.write("initial user name length: " + this.userName.getText().trim().length());
    }
    
    public String getUserName() {
        log.write("final user name length: " + this.userName.getText().trim().length());
        return this.userName.getText().trim();
    }

    public void setPassword(String password) {
        UiLayoutUtilities.update(this.password, password);
        // As with the user name, only the length is logged, never the password itself.
        log.write("initial password length: " + this.password.getText().trim().length());
    }
    
    public String getPassword() {
        log.write("final password length: " + this.password.getText().trim().length());
        return this.password.getText().trim();
    }
    
    /**
     * An empty port passes, because getPort then reports -1. Any text must parse as a Java int, so
     * "8080" passes while "80a" or a number too large for an int fails.
     */
    public boolean isOk() {
        boolean ok = true;
        try {
            String portStr = port.getText();
            if (portStr.trim().length() > 0) {
                // The parsed value is discarded; parsing only checks the text.
                int number = new Integer(portStr.trim()).intValue();
            }
        } catch (Exception e) {
            ok = false;
            log.write(e);
        }
        return ok;
    }

    public void showError() {
        UserNotices un = new UserNotices();
        un.noteError(getLocalizedString("ProxyPortError", "The port must only contain digits."));
    }
    
    public void showHelp() {
        UserNotices un = new UserNotices();
        un.note(getLocalizedString("ProxyHelp", "If your computer uses a proxy to connect to the internet, then enter the appropriate data."));
    }
    
    public void setHeader(String header) {
        this.header = header;
        log.write("header: " + this.header);
    }
    
    public void setSubhead(String subhead) {
        this.subhead = subhead;
        log.write("subhead: " + this.subhead);
    }
    
    public String getTitle() {
        return getLocalizedString("LicenseError", "Unable to Verify Your License");
    }
    
    public TransparentJPanel createMainPanel() {
        TransparentJPanel mainPanel = new TransparentJPanel();

        GridBagControl control = new GridBagControl(mainPanel);
        GridBagConstraints labelc = control.getLabelForTextConstraints();
        GridBagConstraints textc = control.getTextConstraints();
        GridBagConstraints c = control.getDefaultConstraints();
        // Left-aligns the radio-button box in its cell, which uses the default constraints rather
        // than the text-field constraints.
        c.anchor = GridBagConstraints.WEST;

        // The header panel goes first and fills its own row above the fields.
        control.endRow(getHeaderPanel());
        
        // proxy host
        host = new JTextField(15);
        host.setToolTipText(getLocalizedString("ProxyHostHelp", "Name of the proxy's host."));
        control.add(labelc, new JLabel(getLocalizedString("ProxyHost", "Proxy host:")));
        // Each label is added to the row, then endRow places the field and closes it, giving one
        // label-and-field pair per row.
        control.endRow(textc, host);

        // proxy port
        port = new JTextField(15);
        port.setToolTipText(getLocalizedString("ProxyPortHelp", "Port number for the proxy."));
        control.add(labelc, new JLabel(getLocalizedString("ProxyPort", "Port:")));
        control.endRow(textc, port);

        // type of proxy
        control.add(labelc, new JLabel(getLocalizedString("Type", "Type:")));

        // The group makes the two radio buttons exclusive, and HTTP starts selected to match
        // getType's default.
        ButtonGroup group = new ButtonGroup();
        Box hbox = Box.createHorizontalBox();
        httpProxy = new JRadioButton("<html>" + getLocalizedString("HTTPProxy", "HTTP") + "</html>", true);
        httpProxy.setToolTipText(getLocalizedString("HttpProxyTypeHelp", "This is the most common type of proxy and if you're unsure select this type."));
        group.add(httpProxy);
        hbox.add(httpProxy);
        // A label of spaces puts a gap between the two buttons.
        hbox.add(new JLabel("   "));
        socksProxy = new JRadioButton("<html>" + getLocalizedString("SOCKSProxy", "SOCKS") + "</html>", false);
        socksProxy.setToolTipText(getLocalizedString("SocksProxyTypeHelp", "You're more likely to find a SOCKS proxy in very large corporations."));
        group.add(socksProxy);
        hbox.add(socksProxy);
        control.add(c, hbox);
        
        // Closes the type row, since the radio box was added without ending it.
        control.endRow();
        
        //
        // Some blank space.
        //
        control.addBlankRow();

        control.addCentered(new JLabel(getLocalizedString("Credentials", "Credentials")));

        //
        // Username and password.
        //
        
        // user name
        userName = new JTextField(15);
        userName.setToolTipText(getLocalizedString("ProxyUserNameHelp", "User's name for the proxy, if required by proxy."));
        control.add(labelc, new JLabel(getLocalizedString("ProxyUserName", "User name:")));
        control.endRow(textc, userName);

        // password
        password = new JPasswordField(15);
        password.setToolTipText(getLocalizedString("ProxyPasswordHelp", "Password for the proxy, if required by proxy."));
        control.add(labelc, new JLabel(getLocalizedString("ProxyPassword", "Password:")));
        control.endRow(textc, password);

        return mainPanel;
    } // createMainPanel()

    /**
     * A header longer than 75 characters is split into two labels at the first space at or after
     * index 75. For example, a 90-character header with a space at 80 gives 0–79 and 80–89, both
     * trimmed. With no such space the whole header is the first label.
     */
    private TransparentJPanel getHeaderPanel() {
        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl control = new GridBagControl(panel);
        GridBagConstraints textc = control.getTextConstraints();

        if (header != null) {
            String text1 = "";
            String text2 = "";
            if (header.length() > 75) {
                // With no space after index 75, indexOf gives -1 and the sum is 74, which the
                // check below turns into the full length. For example, a 90-character header with
                // no space gives 90, so the second label is empty.
                int space = header.substring(75).indexOf(" ") + 75;
                if (space < 75) {
                    space = header.length();
                }
                text1 = header.substring(0, space).trim();
                text2 = header.substring(space).trim();

                JLabel head1 = new JLabel(text1.trim());
                control.endRow(textc, head1);
                log.write("added header1: " + head1.getText());

                JLabel head2 = new JLabel(text2.trim());
                control.endRow(textc, head2);
                log.write("added header2: " + head2.getText());
            } else {
                JLabel head = new JLabel(header.trim());
                control.endRow(textc, head);
                log.write("added header: " + head.getText());
            }
        }
        if (subhead != null) {
            // Unlike the header, the subhead is used untrimmed and never split.
            JLabel head = new JLabel(subhead);
            control.endRow(textc, head);
            log.write("added subhead: " + subhead);
        }
        return panel;
    }

    private String getLocalizedString(String key, String english) {
        String translated = english;
        // With no translator the English default is returned unchanged, so the form still works
        // without one.
        if (localized == null) {
            translated = english;
        } else {
            translated = localized.getString(key, english);
        }
        return translated;
    } // getLocalizedString

    void debug(String text) {
        // The flag is a false constant, so calls do nothing unless it is changed.
        if (debugging) {
            log.write(text);
        }
    } // debug

} // class GetProxySettings
