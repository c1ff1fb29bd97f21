package com.valbeza.ui;

/**
 * Something that shows a progress count and a line of text, such as a status panel.
 */
public interface TextDisplayable {

    void displayProgress(int progress);

    void displayText(String text);

}
