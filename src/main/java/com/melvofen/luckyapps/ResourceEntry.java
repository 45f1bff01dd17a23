package com.melvofen.luckyapps;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One entry of a preferences file, such as <string name="s">text</string> or
 * <int name="n" value="5" />.
 */
public class ResourceEntry {
	private final Element element;

	public ResourceEntry(Node node) {
		element = (Element) node;
	}

	public Node getNode() {
		return element;
	}

	public String getType() {
		return element.getTagName();
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public void setName(String name) {
		element.setAttribute("name", name);
	}

	// The value attribute where the element has one, else its text content
	public String getValue() {
		return element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent();
	}

	public void setValue(String value) {
		if (element.hasAttribute("value")) {
			element.setAttribute("value", value);
		} else {
			element.setTextContent(value);
		}
	}
}
