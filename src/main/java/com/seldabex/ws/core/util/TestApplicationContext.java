package com.seldabex.ws.core.util;

import com.seldabex.authentication.userdetails.User;
import com.seldabex.ws.core.application.AbstractApplicationContext;
import com.seldabex.ws.core.application.Attachment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.activation.FileDataSource;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of ApplicationContext for use in unit testing.
 */
public class TestApplicationContext extends AbstractApplicationContext {

	// A user to use during testing.
	private User user;
	
	// A list of attachments to return when receive attachments
	// is called.
	private Attachment[] received = new Attachment[0];
	
	// A list of attachments sent.
	private final ArrayList sent = new ArrayList();
	
	// The name of the operation to return.
	private String operationName;
	
	// The test application attributes.
	private final static HashMap ATTRIBUTES = new HashMap();
	
	/**
	 * Default no-arg constructor.
	 */
	public TestApplicationContext() { 
		// Do nothing.	
	}
	
	/**
	 * Constructor that sets the user and the attachments to receive.
	 * 
	 * @param userInit The new user value.
	 * @param receivedInit The attachments to return when receiving; ignored if null.
	 */
	public TestApplicationContext(User userInit, Attachment[] receivedInit) {
		setUser(userInit);
		if (receivedInit != null) {
			received = receivedInit;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.seldabex.ws.core.application.AbstractApplicationContext#setApplicationAttribute(java.lang.String, java.lang.Object)
	 */
	public void setApplicationAttribute(String attributeName, Object attributeValue) {
		ATTRIBUTES.put(attributeName, attributeValue);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.seldabex.ws.core.application.AbstractApplicationContext#getApplicationAttribute(java.lang.String)
	 */
	public Object getApplicationAttribute(String attributeName) {
		return ATTRIBUTES.get(attributeName);
	}

	/**
	 * Sets the operation name for use within this test suite.
	 * 
	 * @param operationNameValue The value for the operation name.
	 */
	public void setOperationName(String operationNameValue) {
		operationName = operationNameValue;
	}

	/**
	 * Gets the operation name set for this test suite.
	 * 
	 * @return The operation name.
	 */
	public String getOperationName() {
		return operationName;
	}
	
	/**
	 * Returns the attachments which have been sent through this
	 * during the life cycle of this test suite.
	 * 
	 * @return The list of attachments sent.
	 */
	public Attachment[] getSentAttachments() {
		Attachment[] sentArray = new Attachment[sent.size()];
		sent.toArray(sentArray);
		return sentArray;
	}

	/**
	 * Sets the user for this test suite.
	 * 
	 * @param setUser The user for this test suite.
	 */
	public void setUser(User setUser) {
		user = setUser;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.seldabex.ws.core.application.AbstractApplicationContext#getUser()
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Compares two attachments and returns true if they match.
	 * 
	 * @param check The attachment to be checked.
	 * @param value The value to check against.
	 * 
	 * @return true if the two attachments match, otherwise false
	 */
	public boolean compareAttachments(Attachment check, Attachment value) {
		if (!check.getName().equals(value.getName())) {
			return false;
		}
		if (check.getId() != null) {
			if (!check.getId().equals(value.getId())) {
				return false;
			}
		}
		if (!check.getMimeType().equals(value.getMimeType())) {
			return false;
		}
		try {
			// Both contents are reset before reading so the comparison can be repeated, which
			// needs streams that support reset.
			value.getContent().reset();
			String valueContent = IOUtils.toString(value.getContent());
			check.getContent().reset();
			// Reads with the default charset; an IOException, including from an unsupported reset,
			// gives false.
			String checkContent = IOUtils.toString(check.getContent());
			
			if (checkContent.equals(valueContent)) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (IOException ioe) {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.seldabex.ws.core.application.AbstractApplicationContext#receiveAttachments()
	 */
	public Attachment[] receiveAttachments() {
		// Returns the same array given to the constructor, or an empty one.
		return received;
	}

	/* (non-Javadoc)
	 * @see com.seldabex.ws.core.application.AbstractApplicationContext#sendAttachment(com.seldabex.ws.core.application.Attachment)
	 */
	public void sendAttachment(Attachment attachment) {
		sent.add(attachment);
	}

	/* (non-Javadoc)
	 * @see com.seldabex.ws.core.application.AbstractApplicationContext#sendAttachment(java.lang.String, java.io.File)
	 */
	public void sendAttachment(String contentId, File file) {
		Attachment att = new Attachment();
		att.setId(contentId);
		FileDataSource fds = new FileDataSource(file);
	    att.setMimeType(fds.getContentType());
		try {
			att.setContent(fds.getInputStream());
		}
		catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	    att.setHeaders(new HashMap());
	    // Size -1 marks an unknown length.
	    att.setSize(-1);
	    sent.add(att);
	}

}
