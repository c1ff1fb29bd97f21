package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A <code>JWordWrapLabel</code> is like a
 * <code>JLabel</code> except that it wraps its
 * text. This is handy if you have long text
 * that needs to be more that one row, but that
 * will never be selected or edited by users.
 * This provides a kind of label with attributes
 * that are a mix between a <code>JLabel</code>
 * and a <code>JTextArea</code>. It uses
 * an underlying <code>JTextArea</code> to do most
 * of its work.
 */
@SuppressWarnings({"UnusedAssignment"})
public final class JWordWrapLabel extends JScrollPane {

   // Applied to the text area on every wrap, so a name given through setName lasts only until the
   // next wrap.
   public static final String MessageArea = "MessageArea";
   // Worked out once, when the class loads, from the screen's maximum window bounds.
   public static final int MaxWidth = getMaxWidth();

   private static final int MinRows = 2;

   private String text = null;
   private int rows = MinRows;
   private int sideMargins = 0;
   private int fontCharWidth = -1;
   private int fontLineHeight = -1;
   private Font font = null;
   private Color foreground = null;
   private Color background = null;
   private Border areaBorder = null;
   private Border scrollBorder = null;
   private JTextArea textArea = null;

   private static final Log log = new Log("wraplabel");

   /**
    * Instantiates a <code>JWordWrapLabel</code> with
    * no text.
    */
   public JWordWrapLabel() {
      this(Fonts.Dialog);
   }

   /**
    * Instantiates a <code>JWordWrapLabel</code> with
    * the specified text and default font.
    */
   public JWordWrapLabel(String s) {
      // The font is set up first, so the text can be measured when it is wrapped.
      this();
      setAndWrapText(s);
   }

   /**
    * Instantiates a <code>JWordWrapLabel</code> with
    * the specified text and font.
    */
   public JWordWrapLabel(String s, Font font) {
      this(font);
      setAndWrapText(s);
   }

   /**
    * Instantiates a <code>JWordWrapLabel</code> with
    * no text and the specified font.
    */
   public JWordWrapLabel(Font f) {
      // Scrollbars are never shown. The pane is sized from the number of rows instead.
      super(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      font = f;
      // Runs before any text area exists, so the font metrics come from a temporary text area.
      setFontDimensions();
      setOpaque(false);
   }

   /**
    * Returns the label's text string.
    */
   public String getText() {
      return text;
   }

   /**
    * Sets the text of the label.
    */
   public void setText(String s) {
      setAndWrapText(s);
      if (textArea != null) {
         UiLayoutUtilities.update(textArea, s);
      }
   }

   /**
    * Gets the name of the label
    */
   @Override
   public String getName() {
      // Null until a wrap has created the text area.
      String name = null;
      if (textArea != null) {
         name = textArea.getName();
      }
      return name;
   }

   /**
    * Sets the name of the label.
    */
   @Override
   public void setName(String s) {
      // A name set before the text area exists is not kept.
      if (textArea != null) {
         textArea.setName(s);
      }
   }

   /**
    * Returns the number of rows in the scroll pane
    */
   public int getRows() {
      return rows;
   }

   /**
    * Sets the number of rows in the scroll pane
    */
   public void setRows(int i) {
      rows = i;
      log.write("set rows: " + rows);
      setupScrollPane();
   }

   /**
    * Returns the font for this label.
    *
    * @see #setFont
    */
   @Override
   public Font getFont() {
      return font;
   }

   /**
    * Sets the font for this label.
    *
    * @see #getFont
    */
   @Override
   public void setFont(Font f) {
      font = f;
      if (textArea != null) {
         textArea.setFont(font);
      }
      // getPreferredSize uses fontLineHeight, so the font sizes must be updated before wrapping
      // again.
      setFontDimensions();
      wrapText();
   }

   // Returns only a color set through setForeground, and null before that, not an inherited one.
   @Override
   public Color getForeground() {
      return foreground;
   }

   /**
    * Sets the foreground color for this label.
    */
   @Override
   public void setForeground(Color color) {
      foreground = color;
      if (foreground != null) {
         if (textArea != null) {
            textArea.setForeground(foreground);
            log.write("setting foreground color");
         }
         super.setForeground(foreground);
      }
   }

   @Override
   public Color getBackground() {
      return background;
   }

   /** 
    * Sets the background color for this label.
    */
   @Override
   public void setBackground(Color color) {
      // A null background makes the text area see-through instead of clearing a color.
      background = color;
      if (background == null) {
         if (textArea != null) {
            textArea.setOpaque(false);
         }
      }
      else {
         if (textArea != null) {
            textArea.setBackground(background);
            log.write("setting background color");
         }
         super.setBackground(background);
      }
   }

   /** 
    * Returns the border for the text area.
    */
   public Border getAreaBorder() {
      return areaBorder;
   }

   /** 
    * Sets the border for the text area and,
    * if the margin is not zero, the side margins.
    */
   public void setAreaBorder(Border b, int margin) {
      // The margin is doubled to cover both sides. A zero margin keeps the earlier value. A null
      // border does not remove a border already on the text area.
      areaBorder = b;
      if (margin != 0) {
         sideMargins = margin * 2;
      }
      if (textArea != null) {
         if (areaBorder != null) {
            textArea.setBorder(areaBorder);
         }
      }
   }

   /** 
    * Gets the border on the scroll pane.
    * Defaults to zero-width line.
    */
   public Border getScrollBorder() {
      return scrollBorder;
   }

   /** 
    * Sets the border on the scroll pane.
    * Defaults to zero-width line.
    */
   public void setScrollBorder(Border b) {
      // Takes effect only at the next wrap. A null border becomes an empty border then.
      scrollBorder = b;
   }

   /**
    * Sets up a scroll pane with border, etc.
    */
   private void setupScrollPane() {
      if (scrollBorder == null) {
         setBorder(new EmptyBorder(0,0,0,0));
      }
      else {
         setBorder(scrollBorder);
      }
      if (getBackground() != null) {
         this.getViewport().setBackground(getBackground());
      }
      // Runs on every wrap. A JViewport holds a single view, so adding the area again replaces it
      // instead of adding a second one.
      this.getViewport().add(getTextArea());
   }

   /**
    * Gets the text area for the scroll pane.
    */
   private JTextArea getTextArea() {
      if (textArea == null) {
         textArea = getNewTextArea();
      }
      // The preferred size is refreshed from the current text and rows each time the area is
      // fetched.
      textArea.setPreferredSize(getPreferredSize());
      setTextAreaAttributes(textArea);
      return textArea;
   }

   /**
    * Sets text area attributes.
    */
   private void setTextAreaAttributes(JTextArea ta) {
      if (ta != null) {
         // read only, wrapping at word boundaries
         ta.setEditable(false);
         ta.setLineWrap(true);
         ta.setWrapStyleWord(true);
         ta.setFont(font);
         ta.setText(text);
         ta.setName(MessageArea);
         if (getForeground() != null) {
            ta.setForeground(getForeground());
         }
         if (getBackground() == null) {
            ta.setOpaque(false);
         }
         else {
            ta.setBackground(getBackground());
         }
         if (areaBorder != null) {
            ta.setBorder(areaBorder);
         }
      }
   }

   /**
    * Returns the instance's preferred size.
    */
   @Override
   public Dimension getPreferredSize() {
      // Width is the text's single-line width, capped at MaxWidth. Height is rows times the line
      // height, for example 3 × 16 = 48. Borders and margins are not included.
      int width = 0;
      if (text != null) {
         // width of the text on a single line
         width = getFontMetrics().stringWidth(text);
         if (width < MaxWidth) {
            log.write("width set to text width: " + width);
         }
         else {
            width = MaxWidth;
            log.write("width set to max width: " + width);
         }
      }
      else {
         width = MaxWidth;
         log.write("no text, so width set from graphics env: " + width);
      }

      int height = (getRows() * fontLineHeight);

      log.write("preferred size: " + width + " width; " + height + " height");
      log.write("                " + fontCharWidth + " fontCharWidth: " + fontLineHeight + " fontLineHeight");

      return new Dimension(width, height);
   }

   /**
    * Sets the text for the label.
    */
   private void setAndWrapText(String s) {
      text = s;
      log.write("text: " + text);
      wrapText();
   }

   /**
    * Wraps the text for this object.
    */
   private void wrapText() {
      calcSize();
      setupScrollPane();
   }

   /**
    * Determines the number of rows this message needs.
    */
   private void calcSize() {
      // Rows come to 1 plus the number of row widths the text fills, rounded up. For example, 900
      // wide in 400-wide rows gives 4. Text that fits in one row gives 2, because its row width is
      // its own width.
      if (text != null && text.length() > 0) {
         int textWidth = getFontMetrics().stringWidth(text);
         log.write("textWidth: " + textWidth);
         int rowWidth = getPreferredSize().width;
         log.write("rowWidth: " + rowWidth);
         rows = 1;
         while (textWidth > 0) {
            textWidth -= rowWidth; 
            rows++;
         }
         log.write("rows for text: " + rows);

         // Each line break adds one row on top of the rows needed for the width.
         int blankRows = getBlankRows();
         if (blankRows > 0) {
            rows += blankRows;
            log.write("rows with blank rows: " + rows);
         }
      }
      else {
         // if there is no text, make the size as small as possible
         rows = MinRows;
         log.write("no text, so set rows to min: " + rows);
      } 
   }

   /**
    * Counts line breaks in the text to add to rows
    * for the text.
    */
   private int getBlankRows() {
      int blankRows = 0;
      if (text != null) {
         String s = text;
         // Example: "a\nb\n" counts 2.
         int idx = s.indexOf("\n");
         while (idx > -1) {
            blankRows++;
            s = s.substring(idx + 1);
            idx = s.indexOf("\n");
         }
         log.write("blank rows: " + blankRows);
      }
      return blankRows;
   }

   /**
    * Gets a new <code>JTextArea</code> with the label's attributes.
    */
   private JTextArea getNewTextArea() {
      JTextArea ta = new JTextArea();
      setTextAreaAttributes(ta);
      return ta;
   }

   /**
    * Gets the font metrics for the label's font.
    */
   private FontMetrics getFontMetrics() {
      // Before the text area exists, every call builds and discards a new one just to measure the
      // font.
      JTextArea ta;
      if (textArea != null) {
         ta = textArea;
      }
      else {
         ta = getNewTextArea();
      }
      return ta.getFontMetrics(font);
   }

   /** 
    * Gets the maximum possible width for a label:
    * half the maximum window width.
    */
   private static int getMaxWidth() {
      Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      return (maxBounds.width/2);
   }

   // The line height uses the font's largest ascent plus its largest descent, so any line of this
   // font fits. fontCharWidth is only logged.
   private void setFontDimensions() {
      // Some kind of font data that helps us know
      // how big the default font is.
      FontMetrics fm = getFontMetrics();
      fontCharWidth = fm.getMaxAdvance();
      fontLineHeight = fm.getMaxAscent() + fm.getMaxDescent();
    }
}
