package by.eltafen.android.common.http.xml;

import org.xml.sax.Attributes;

/**
 * Interface for handle xml
 *
 */
public interface IXmlHandler {
	
	/**
	 * call at the start of xml parsing
	 */
	public void startDocument();
	
	/**
	 * call each time when start a new tag. 
	 * @param localName tag name
	 * @param atts attribute of received tag
	 */
	public void startTag(String localName, Attributes atts);
	
	/**
	 * call each time when end a tag. Also it return content of tag.
	 * @param tagName tag name
	 * @param tagContent content of current tag
	 */
	public void endTag(String tagName, String tagContent);
	
	/**
	 * get result of xml
	 * @return object built by the handler during parsing
	 */
	public Object getResult();

}
