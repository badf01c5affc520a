/* Stand-in for the Confluence SOAP client library: an attachment's metadata. */
package org.swift.common.soap.confluence;

public class RemoteAttachment {
	long pageId;
	/**
	 * These fields have no getters in this stub, unlike the library's bean.
	 */
	String comment, contentType, fileName, title;

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
