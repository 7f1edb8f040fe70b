package by.eltafen.android.common.http.xml;

import by.eltafen.android.common.util.Log;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parse xml
 * 
 *
 */
public class XmlManager {

	/**
	 * Parses the whole reader with SAX and forwards start, end and text events to the handler.
	 */
	public static void callListener(Reader reader, final IXmlHandler xmlHandler) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException  {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace aware, so that the parser fills in the local names the handler is given.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// External entities are turned off where the parser allows it; parsers that reject the
		// feature still parse with their defaults.
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support switching these features
		}
		xmlReader.setContentHandler(new ContentHandler() {

			private StringBuffer mBuffer = new StringBuffer();
			
			@Override
			public void startPrefixMapping(String prefix, String uri)
					throws SAXException {
				Log.xd(this, "startPrefix");
			}

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes atts) throws SAXException {
				// Text is kept per element; a child's start clears text gathered so far for its
				// parent, so mixed content keeps only the text after the last child.
				mBuffer.setLength(0);
				xmlHandler.startTag(localName, atts);
			}

			@Override
			public void startDocument() throws SAXException {
				xmlHandler.startDocument();
			}

			@Override
			public void skippedEntity(String name) throws SAXException {
				Log.xd(this, "skipped");
			}

			@Override
			public void setDocumentLocator(Locator locator) {
				Log.xd(this, "doc_loc");
			}

			@Override
			public void processingInstruction(String target, String data)
					throws SAXException {
				Log.xd(this, "procInstr");
			}

			@Override
			public void ignorableWhitespace(char[] ch, int start, int length)
					throws SAXException {
				Log.xd(this, "ignorWhite");
			}

			@Override
			public void endPrefixMapping(String prefix) throws SAXException {
				Log.xd(this, "endPref");
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// The tag name passed is the local name; the text is trimmed as a whole and then
				// cleared, so a parent is not reported with its last child's text.
				xmlHandler.endTag(localName, mBuffer.toString().trim());
				mBuffer.setLength(0);
			}

			@Override
			public void endDocument() throws SAXException {
				Log.xd(this, "endDoc");
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				String chars = new String(ch, start, length);
				// Chunks are kept whole; endElement trims the joined text.
				mBuffer.append(chars);
			}
		});
		
		xmlReader.parse(new InputSource(reader));
		
	}
}
