/*
 * Checks Attachment's toString and its ordering by name, and how TestApplicationContext sends a
 * file as an attachment and compares attachment content.
 */
package com.seldabex.ws.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldabex.ws.core.application.Attachment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestApplicationContextTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Attachment attachment(String name, String content) {
		Attachment att = new Attachment();
		att.setId("cid-1");
		att.setName(name);
		att.setMimeType("text/plain");
		// Uses the character count, which equals the byte count for the ASCII strings given here.
		att.setSize(content.length());
		att.setContent(new ByteArrayInputStream(content.getBytes()));
		return att;
	}

	@Test
	public void attachmentShowsItselfAndOrdersByName() {
		Attachment att = attachment("b.txt", "hello");
		Map headers = new HashMap();
		headers.put("Content-ID", Arrays.asList(new String[] { "cid-1", "x" }));
		att.setHeaders(headers);
		String expected = "[attachment (id: cid-1) (name: b.txt) (mimeType: text/plain) (size: 5) "
				+ "(headers:  {Content-ID: cid-1, x} ) (content as String: hello)]";
		assertEquals(expected, att.toString());
		// A second identical call shows that printing the content does not use it up.
		assertEquals(expected, att.toString());
		// The name a.txt sorts before b.txt, so compareTo is negative.
		assertTrue(attachment("a.txt", "").compareTo(att) < 0);
	}

	@Test
	public void sendsFileAttachmentsAndComparesContent() throws Exception {
		File file = folder.newFile("note.txt");
		FileUtils.writeStringToFile(file, "hi", "UTF-8");
		TestApplicationContext context = new TestApplicationContext();
		context.sendAttachment("cid-9", file);
		Attachment sent = context.getSentAttachments()[0];
		assertEquals("cid-9", sent.getId());
		assertEquals("text/plain", sent.getMimeType());
		// A file attachment is expected to report size -1 and text/plain for this .txt file, with
		// the file's text as content.
		assertEquals(-1, sent.getSize());
		assertEquals("hi", IOUtils.toString(sent.getContent(), "UTF-8"));

		// Attachments that differ only in content must compare false; identical ones must compare
		// true.
		assertTrue(context.compareAttachments(attachment("a", "x"), attachment("a", "x")));
		assertFalse(context.compareAttachments(attachment("a", "x"), attachment("a", "y")));
	}
}
