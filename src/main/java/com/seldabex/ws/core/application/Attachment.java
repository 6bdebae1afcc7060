package com.seldabex.ws.core.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * An Attachment is used to represent Attachments already broken
 * out from the SOAP Message.
 *
 */
public class Attachment implements Comparable {

	/**
	 * Attachments order by name only, so two attachments with the same name compare as 0
	 * regardless of content.
	 */
	private String id; // CID (Content-ID HTTP Header)
	private String mimeType; // CT Content-Type HTTP Header
	private Map headers;  // A Map<String, List<String>>
	private int size;
	private InputStream content;
	private String name; // Content-Disposition HTTP Header

	public String getId() {
		return id;
	}
	public void setId(String newId) {
		id = newId;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String newMimeType) {
		mimeType = newMimeType;
	}

	/**
     * Gets a Map of attachment headers (key = header name, value
     * = list of header value(s)).
	 */
	public Map getHeaders() {
		return headers;
	}
	public void setHeaders(Map headersMap) {
		headers = headersMap;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int newSize) {
		size = newSize;
	}
	public InputStream getContent() {
		return content;
	}
	public void setContent(InputStream contentStream) {
		this.content = contentStream;
	}


	public String toString() {
		StringBuffer stb = new StringBuffer();
		stb.append("[attachment ");
			stb.append("(id: ");
			stb.append(getId());
			stb.append(") ");
			stb.append("(name: ");
			stb.append(getName());
			stb.append(") ");
			stb.append("(mimeType: ");
			stb.append(getMimeType());
			stb.append(") ");
			stb.append("(size: ");
			stb.append(getSize());
			stb.append(") ");
			stb.append("(headers: ");
			final Map headersMap = getHeaders();
			if (headersMap != null) {
				Iterator headerNames = headersMap.keySet().iterator();
				while (headerNames.hasNext()) {
					final String key = headerNames.next().toString();
					// Each header value must be a List of values, because the values are iterated
					// and joined with ", ".
					final List values = (List) headersMap.get(key);
					stb.append(" {");
					stb.append(key);
					stb.append(": ");
					final Iterator vit = values.iterator();
					if (vit.hasNext())
						stb.append(vit.next());
					while (vit.hasNext()) {
						stb.append(", ");
						stb.append(vit.next());
					}
					stb.append("} ");
				}
			}
			stb.append(") ");
			
			// if it is small enough convert it to a string and print it.
			if (getSize() < 1000 && getContent() != null) {
				stb.append("(content as String: ");
				try {
					getContent().reset();
					final String contentString = IOUtils.toString(getContent());
					stb.append(contentString);
					getContent().reset();
				} catch (IOException e) {
					stb.append("  unavailable - " + e.getMessage());
				}
				stb.append(")");
			} 
			
		stb.append("]");
		
		return stb.toString();
	}
	public String getName() {
		return name;
	}
	
	public void setName(String newName) {
		name = newName;
	}

    public int compareTo(Object attachment) {

        // Check the descendant type
        if (!(attachment instanceof Attachment))
            throw new ClassCastException("An Attachment object was expected.");

        Attachment compare = (Attachment)attachment; // Get the original object to compare
        
        // Perform the comparison based on name; an attachment without a name comes first
        if (name == null || compare.getName() == null)
            return (name == null ? 0 : 1) - (compare.getName() == null ? 0 : 1);
        return name.compareTo(compare.getName());
    }

}
