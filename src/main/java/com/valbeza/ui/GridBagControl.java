package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Lays a container out row by row with a GridBagLayout: cells are added left to right, and a
 * row ends with endRow.
 */
public class GridBagControl {

    private static final int Gap = 2;
    private static final int VerticalSpace = 10;

    /** One instance that all callers share: they set its anchor and read it back. */
    private static final GridBagConstraints defaultConstraints = newConstraints();

    private final Container container;
    private final GridBagConstraints constraints = newConstraints();

    /**
     * A container that already has a GridBagLayout keeps it, so rows can be added to it later.
     */
    public GridBagControl(Container container) {
        this.container = container;
        if (!(container.getLayout() instanceof GridBagLayout)) {
            container.setLayout(new GridBagLayout());
        }
    }

    public static GridBagConstraints getDefaultConstraints() {
        return defaultConstraints;
    }

    /**
     * For a text field or a line of text: it takes the rest of the row and its width.
     */
    public static GridBagConstraints getTextConstraints() {
        GridBagConstraints c = newConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        return c;
    }

    /**
     * For the label in front of a text field.
     */
    public static GridBagConstraints getLabelForTextConstraints() {
        GridBagConstraints c = newConstraints();
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(Gap, Gap, Gap, Gap * 3);
        return c;
    }

    /**
     * Makes the constraints fill their cell both ways, and returns them.
     */
    public static GridBagConstraints fillConstraints(GridBagConstraints c) {
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        return c;
    }

    public GridBagConstraints getConstraints() {
        return this.constraints;
    }

    /**
     * Adds the component in the next cell of the row.
     */
    public void add(GridBagConstraints c, Component component) {
        GridBagConstraints cell = (GridBagConstraints) c.clone();
        if (cell.gridwidth == GridBagConstraints.REMAINDER) {
            cell.gridwidth = 1;
        }
        this.container.add(component, cell);
    }

    /**
     * Ends the row with an empty cell.
     */
    public void endRow() {
        endRow(getDefaultConstraints(), Box.createHorizontalStrut(0));
    }

    public void endRow(Component component) {
        endRow(getDefaultConstraints(), component);
    }

    /**
     * Adds the component as the last cell of the row.
     */
    public void endRow(GridBagConstraints c, Component component) {
        GridBagConstraints cell = (GridBagConstraints) c.clone();
        cell.gridwidth = GridBagConstraints.REMAINDER;
        this.container.add(component, cell);
    }

    /**
     * Adds the component centered on a row of its own.
     */
    public void addCentered(Component component) {
        GridBagConstraints cell = newConstraints();
        cell.anchor = GridBagConstraints.CENTER;
        endRow(cell, component);
    }

    public void addBlankRow() {
        endRow(new JLabel(" "));
    }

    public void addBlankCell() {
        add(getDefaultConstraints(), new JLabel(" "));
    }

    public void addVerticalSpace() {
        endRow(Box.createVerticalStrut(VerticalSpace));
    }

    private static GridBagConstraints newConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(Gap, Gap, Gap, Gap);
        return c;
    }

}
