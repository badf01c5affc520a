/* Stand-in for the Confluence SOAP client library: a page as the server describes it. */
package org.swift.common.soap.confluence;

public class RemotePage {
	long id;

	public long getId() {
		return id;
	}
}
