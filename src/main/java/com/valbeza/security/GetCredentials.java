/*
 * Builds a Swing form that collects a license email and PIN, checks them, and shows notices that
 * point the user at the field to fix. createMainPanel must run before any method that reads, sets
 * or focuses the two fields, because it creates them. The header, subhead and help setters only
 * store text until getHeaderPanel has built their labels; once built, those labels are updated in
 * place. The email is valid when it contains '@' after its first character, and the PIN when its
 * trimmed text has at least 8 characters.
 */
package com.valbeza.security;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.LocaleTranslator;

import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * UI panel and controls that get credentials
 * from a license.
 */
public class GetCredentials {

   /**
    * While false, debug prints nothing, so logMessage only writes to the log file.
    */
   private static final boolean debugging = false;

   private JTextField primaryContactEmail;
   private JPasswordField idCode;
   private JLabel header = null;
   private JLabel subhead = null;
   private JLabel wrongLicenseEmail1 = null;
   private JLabel wrongLicenseEmail2 = null;

   private String headerLabel = null;
   private String subheadLabel = null;
   /**
    * Shown in the header panel, and used by showHelp when no translator is given.
    */
   private String wrongLicenseLabel = "If you haven't received your credentials, contact the manufacturer.";

   private LocaleTranslator localized = null;

   private static final Log log = new Log("getlicense.log");

   /**
    * localized may be null; getLocalizedString then returns each default text and showHelp uses
    * wrongLicenseLabel.
    */
   public GetCredentials(LocaleTranslator localized) {
      this.localized = localized;
   }

   public boolean isOk() {
      return primaryContactOk() && idCodeOk();
   }

   public String getTitle() {
      return getLocalizedString("LicenseDetails", "License Details");
   }

   public void setPrimaryContact(String s) {
      UiLayoutUtilities.update(primaryContactEmail, s);
      String primary = primaryContactEmail.getText();
      // Focus goes to the email field only when it is left empty.
      if (primary != null && primary.length() <= 0) {
         primaryContactEmail.requestFocusInWindow();
         primaryContactEmail.setCaretPosition(0);
      }
   }

   public String getPrimaryContact() {
      return primaryContactEmail.getText().trim();
   }

   public void setIdCode(String s) {
      UiLayoutUtilities.update(idCode, s);
      // if there's an email but no id, set focus into the id field.
      String primaryContact = primaryContactEmail.getText();
      String id = idCode.getText();
      // Focus goes to the PIN field when an email is present but no PIN; otherwise the caret goes
      // to the end of the email.
      if (primaryContact != null && primaryContact.length() > 0 &&
          id != null && id.length() <= 0) {
         idCode.requestFocusInWindow();
         idCode.setCaretPosition(0);
      }
      else {
         // otherwise set focus at the end of the primary email.
         int len = primaryContact.length();
         primaryContactEmail.requestFocusInWindow();
         primaryContactEmail.setCaretPosition(len);
      }
   }

   public String getIdCode() {
      return idCode.getText().trim();
   }

   public void setHeader(String s) {
      headerLabel = s;
      // Before getHeaderPanel runs, the text is only stored and is used when the label is built.
      if (header != null) {
         UiLayoutUtilities.update(header, headerLabel);
      }
      logMessage("header: " + headerLabel);
   }

   public void setSubhead(String s) {
      subheadLabel = s;
      if (subhead != null) {
         UiLayoutUtilities.update(subhead, subheadLabel);
      }
      logMessage("subhead: " + subheadLabel);
   }

   public void setWrongLicenseEmail(String s) {
      wrongLicenseLabel = s;
      // Before getHeaderPanel has created both labels, the text is only stored and nothing is
      // logged.
      if (wrongLicenseEmail1 != null && wrongLicenseEmail2 != null) {
         logMessage("wrong license email help: " + wrongLicenseLabel);
         if (wrongLicenseLabel.length() > 40) {
            // Looks for the first space at or after index 40. For example, a space at index 43
            // gives 3 + 40 = 43, so the first line ends before that space. If no space follows,
            // indexOf gives -1 and the split falls at index 39.
            int splitIdx = wrongLicenseLabel.substring(40).indexOf(" ");
            splitIdx += 40;
            String help1 = s.substring(0, splitIdx).trim();
            String help2 = s.substring(splitIdx).trim();
            UiLayoutUtilities.update(wrongLicenseEmail1, help1);
            UiLayoutUtilities.update(wrongLicenseEmail2, help2);
            logMessage("wrong license email help1: " + help1);
            logMessage("wrong license email help2: " + help2);
         }
         else {
            UiLayoutUtilities.update(wrongLicenseEmail1, s.trim());
            UiLayoutUtilities.update(wrongLicenseEmail2, "");
         }
      }
   }

   /**
    * subhead exists only if a subhead was set before getHeaderPanel ran. Otherwise there is
    * nothing to show or hide.
    */
   public void setSubheadVisible(boolean visible) {
      if (subhead != null) {
         subhead.setVisible(visible);
      }
   }

   public void setPrimaryContactFocus() {
      UiLayoutUtilities.setFocus(primaryContactEmail);
   }

   public void setIdCodeFocus() {
      UiLayoutUtilities.setFocus(idCode);
   }

   /**
    * Rows are the header panel, then the email label and field, then the PIN label and field, then
    * a spacer and a centered warning. Calling this again replaces both fields, so the getters and
    * setters then use the new ones.
    */
   public TransparentJPanel createMainPanel() {
      TransparentJPanel mainPnl = new TransparentJPanel();
      GridBagControl mainC = new GridBagControl(mainPnl);
      GridBagConstraints constraints = GridBagControl.getTextConstraints();
      GridBagConstraints leftTextConstraints = GridBagControl.getLabelForTextConstraints();

      mainC.endRow(getHeaderPanel());
      primaryContactEmail = new JTextField(15);
      primaryContactEmail.setToolTipText(getLocalizedString("PrimaryContactEmailHelp", "Email you supplied when you obtained the license."));
      mainC.add(leftTextConstraints, new JLabel(getLocalizedString("PrimaryContactEmail", "Email")));
      mainC.endRow(constraints, primaryContactEmail);
      // A password field masks the PIN as it is typed.
      idCode = new JPasswordField(15);
      idCode.setToolTipText(getLocalizedString("IdCodeHelp", "PIN supplied to you when you obtained the license."));
      mainC.add(leftTextConstraints, new JLabel(getLocalizedString("IdCode", "PIN")));
      mainC.endRow(constraints, idCode);

      mainC.addVerticalSpace();
      mainC.addCentered(new JLabel(getLocalizedString("LicenseWarning", "All settings are case sensitive.")));

      return mainPnl;
   }

   public void showError() {
      // Only email validity picks the message: a valid email gets the general help and PIN focus,
      // and an invalid one gets the invalid-email notice and email focus.
      if (primaryContactOk()) {
         // they've given us a valid email, so assume
         // they're busy entering the id code and notify
         // about that.
         String noticeString = getLocalizedString("LicenseDetailsHelp", "Enter the email and PIN for this license.");
         java.util.List list = new Vector();
         list.add(noticeString);

         UserNotices un = new UserNotices();
         un.note(list, getLocalizedString("Ok", "OK"));

         // set the focus into the pin
         setIdCodeFocus();
      }
      else {
         // they haven't given us a valid email, so direct them to it.
         UiLayoutUtilities.setFocus(primaryContactEmail);
         String noticeString = getLocalizedString("InvalidUserID", "You've entered an invalid email address.");
         UserNotices un = new UserNotices();
         un.note(noticeString, getLocalizedString("Ok", "OK"));

         setPrimaryContactFocus();
      }
   }

   public void showHelp() {
      String helpLabel = null;
      if (localized != null) {
         // localized label
         String def = localized.getString("Author", localized.getString("Manufacturer", "the manufacturer"));
         helpLabel = localized.getString("WrongLicenseEmail", def);
      }
      else {
         // label supplied by app
         helpLabel = wrongLicenseLabel;
      }

      UserNotices un = new UserNotices();
      java.util.List list = new Vector();
      // The notice shows this details line first and the help text below it.
      list.add(getLocalizedString("LicenseDetailsHelp", "Enter the email and PIN supplied to you when you obtained the license."));
      list.add(helpLabel);
      un.note(list, getLocalizedString("Ok", "OK"));
   }

   /**
    * Writes a message to the log and to debug output.
    */
   public void logMessage(String s) {
      if (log != null) {
         log.write(s);
      }
      debug(s);
   }

   /**
    * Each call creates new labels and stores them in the fields, so later setter calls update only
    * the labels of the latest panel.
    */
   public TransparentJPanel getHeaderPanel() {
      TransparentJPanel headerPanel = new TransparentJPanel();
      GridBagControl headerC = new GridBagControl(headerPanel);
      GridBagConstraints constraints = GridBagControl.getTextConstraints();

      header = new JLabel(headerLabel);
      headerC.endRow(constraints, header);
      logMessage("added header: " + headerLabel);

      // The blank row separates the header from the subhead and help lines.
      headerC.addBlankRow();

      // The subhead row is added only when setSubhead ran first; otherwise subhead stays null and
      // setSubheadVisible does nothing.
      if (subheadLabel != null) {
         subhead = new JLabel(subheadLabel.trim());
         headerC.endRow(constraints, subhead);
         logMessage("added subhead: " + subheadLabel);
      }

      if (wrongLicenseLabel != null) {
         String help1 = wrongLicenseLabel;
         String help2 = "";
         // This uses the same split rule as setWrongLicenseEmail, so the two labels match
         // whichever path set them.
         if (wrongLicenseLabel.length() > 40) {
            int splitIdx = wrongLicenseLabel.substring(40).indexOf(" ");
            splitIdx += 40;
            help1 = wrongLicenseLabel.substring(0, splitIdx).trim();
            help2 = wrongLicenseLabel.substring(splitIdx).trim();
         }

         wrongLicenseEmail1 = new JLabel(help1.trim());
         headerC.endRow(constraints, wrongLicenseEmail1);
         logMessage("added wrong license1: " + wrongLicenseEmail1.getText());

         wrongLicenseEmail2 = new JLabel(help2.trim());
         headerC.endRow(constraints, wrongLicenseEmail2);
         logMessage("added wrong license2: " + wrongLicenseEmail2.getText());
      }

      return headerPanel;
   }

   private boolean primaryContactOk() {
      String primary = getPrimaryContact();
      // indexOf("@") > 0 rejects an '@' in the first position: "a@b" passes and "@b" fails.
      return (primary.length() > 0 && primary.indexOf("@") > 0);
   }

   private boolean idCodeOk() {
      // The length is counted after trimming, so "1234567 " with a trailing space fails.
      return getIdCode().length() >= 8;
   }

   private String getLocalizedString(String key, String defaultValue) {
      String localizedStr = null;
      if (localized == null) {
         localizedStr = defaultValue;
      }
      else {
         localizedStr = localized.getString(key, defaultValue);
      }
      return localizedStr;
   }

   /**
    * Debug out a message.
    */
   private void debug(String s) {
      if (debugging) {
         System.out.println(s);
      }
   }

}
