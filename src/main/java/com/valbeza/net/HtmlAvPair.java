package com.valbeza.net;

/**
 * One attribute of an HtmlTag: a name and its value.
 */
public class HtmlAvPair {

    private String name;
    private String value;

    public HtmlAvPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    /** Unparse, as name="value". */
    public String toString() {
        return this.name + "=\"" + this.value + "\"";
    }

}
