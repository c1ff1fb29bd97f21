package com.valbeza.net;

import java.util.Iterator;
import java.util.List;

public class HtmlTag {

	String name;
	List attribs;

	/** Set HTML tag name. */
	public void setName(String name) {
		// A null name throws here, so name is never null afterwards.
		this.name = new String(name);
	}

	/** Get HTML name. This is the FORM in <FORM ...> */
	public String getName() {
		return this.name;
	}

	/** Is this tag named NAME? */
	public boolean nameIs(String name) {
		// Matches ignoring case, and a null argument gives false.
		return this.name.equalsIgnoreCase(name);
	}

	/** Set HTML AV PAIRS. */
	public void setHtmlAvPairs(List htmlAvPairs) {
		this.attribs = htmlAvPairs;
	}

	/** Get HTML AV PAIRS. */
	public List getHtmlAvPairs() {
		return this.attribs;
	}

	/**
	 * Returns the first attribute whose name matches ignoring case. It returns null when there is
	 * no list, no name or no match.
	 */
	public HtmlAvPair getAvPair(String name) {
		HtmlAvPair av = null;

		if (this.attribs != null && name != null) {
			Iterator it = this.attribs.iterator();
			boolean found = false;
			while (it.hasNext() && !found) {
				HtmlAvPair item = (HtmlAvPair)it.next();
				if (item.getName().equalsIgnoreCase(name)) {
					found = true;
					av = item;
				}
			}
		}

		return av;
	}

	/** Unparse */
	public String toString() {
		// Each attribute follows a single space, so a tag named FORM with no attributes gives
		// "<FORM>".
		StringBuffer buf = new StringBuffer("<");
		buf.append(this.name);
		if (this.attribs != null) {
			// Write all of the attributes
			for (Iterator it = this.attribs.iterator(); it.hasNext(); ) {
				HtmlAvPair item = (HtmlAvPair)it.next();
				buf.append(" ");
				buf.append(item.toString());
			}
		}
		buf.append(">");
		return buf.toString();
	}

	private final void initialize() {
		this.attribs = null;
	}

	public HtmlTag() {
		initialize();
		setName("");
	}

	public HtmlTag(String name, List htmlAvpairs) {
		initialize();
		setName(name);
		setHtmlAvPairs(htmlAvpairs);
	}

}
