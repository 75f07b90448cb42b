/*
 * Base SAX handler that fills Theme values from a theme XML stream. load(InputStream) runs the
 * parse with this object as the handler, so startElement is called for each element and writes
 * matching attributes straight into the Theme entries. Nothing is cleared here, which is why
 * ThemeFile resets values before loading.
 */
package com.telsafen.android.theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ThemeLoader extends DefaultHandler {
	
	/**
	 * True once the parse completes, false on parser setup, XML, IO or number-format errors;
	 * values set before an error stay set. The stream is not closed here.
	 */
	protected final boolean load(InputStream stream) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(stream, this);
			return true;		
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	// external entities are never resolved
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName,	String qName, Attributes atts) throws SAXException {
		// Element names that match no group, such as the root, are ignored; the break stops after
		// the first group whose tag matches.
		for (ThemeGroup key : ThemeGroup.values()) 
			if (key.TAG.equals(qName)) {
				for (Theme theme : Theme.values())
					if (theme.mKey == key) {
						String value = atts.getValue(theme.mAttr.TAG);
						if (value != null)
							switch (theme.mAttr.TYPE) {
							case 1:
							case 2:
								theme.setSize(Float.parseFloat(value));
								break;
							case 0:
								// Each hex digit shifts the value left four bits, so "#ff336699"
								// gives 0xFF336699, its top bit landing in the int sign;
								// characters that are not hex digits add nothing after the shift.
								// Without '#' the value is read as a decimal int.
								if (value.startsWith("#")) {
									int color = 0;
									for (int i = 1; i < value.length(); i++) {
										char ch = value.charAt(i);	
										color = color << 4;
										if (ch >= '0' && ch <= '9')
											color += ch - '0';
										else if (ch >= 'a' && ch <= 'f')
											color += ch - 'a' + 10;
										else if (ch >= 'A' && ch <= 'F')
											color += ch - 'A' + 10;
									}
									theme.setColor(color);
								}
								else
									theme.setColor(Integer.parseInt(value));
								break;
							case 3:
								theme.setPath(value);
								break;
							}
					}
				break;
			}
	}
}
