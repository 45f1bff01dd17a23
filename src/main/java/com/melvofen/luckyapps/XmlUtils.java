/*
 * Turns preferences XML text into a DOM document, and writes a DOM document back to a file as
 * text, with the write going through FileUtils.writeLinesToFile and its root copy.
 */
package com.melvofen.luckyapps;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XmlUtils {

	/**
	 * Parses shared-preferences XML; malformed text throws.
	 */
	public static Document parseXml(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Writes the whole document over path, in UTF-8 with its XML declaration; false on failure.
	 */
	public static boolean saveXml(Document document, String path) {
		try {
			// The transformer takes the standalone flag for the declaration it writes from the
			// document.
			document.setXmlStandalone(true);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			// The whole serialized document, declaration included, replaces the file's content; a
			// failed root copy also makes this return false.
			return FileUtils.writeLinesToFile(writer.toString(), path);
		} catch (Exception e) {
			return false;
		}
	}
}
