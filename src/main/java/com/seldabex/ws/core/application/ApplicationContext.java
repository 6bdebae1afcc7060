/*
 * Defines what a web-service operation can reach at run time: named attributes, its operation
 * name, the current user, and attachments it receives or sends.
 */
package com.seldabex.ws.core.application;

import com.seldabex.authentication.userdetails.User;

import java.io.File;

public interface ApplicationContext {

	public void setApplicationAttribute(String key, Object value);
	public Object getApplicationAttribute(String key);
	public String getOperationName();
	public User getUser();
	public Attachment[] receiveAttachments();
	public void sendAttachment(Attachment attachment);
    public void sendAttachment(String contentType, File content);

}
