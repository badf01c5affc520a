/* Stand-in for the Confluence SOAP client library: hands out the service at the endpoint address. */
package org.swift.common.soap.confluence;

import javax.xml.rpc.ServiceException;

public class ConfluenceSoapServiceServiceLocator {
	private String address;

	public void setConfluenceserviceV2EndpointAddress(String address) {
		this.address = address;
	}

	public ConfluenceSoapService getConfluenceserviceV2() throws ServiceException {
		return new ConfluenceSoapService(address);
	}
}
