/* Stand-in for the Confluence SOAP client library: a call is an HTTP POST, its name and arguments in headers Arg0, Arg1... */
package org.swift.common.soap.confluence;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;

public class ConfluenceSoapService {
	private final String address;

	ConfluenceSoapService(String address) {
		this.address = address;
	}

	public String login(String username, String password) throws RemoteException {
		return call(null, "login", username, password);
	}

	public RemotePage getPage(String token, String space, String title) throws RemoteException {
		RemotePage page = new RemotePage();
		// Only the page id is set in this stub, whereas the real Confluence service also returns
		// the page's title, space and content.
		page.id = Long.parseLong(call(null, "getPage", token, space, title));
		return page;
	}

	public void addAttachment(String token, long pageId, RemoteAttachment attachment, byte[] data) throws RemoteException {
		call(data, "addAttachment", token, String.valueOf(pageId), attachment.fileName, attachment.title,
				attachment.contentType, attachment.comment);
	}

	private String call(byte[] data, String... args) throws RemoteException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setDoOutput(true);
			for (int i = 0; i < args.length; i++)
				if (args[i] != null)
					connection.setRequestProperty("Arg" + i, URLEncoder.encode(args[i], "UTF-8"));
			OutputStream out = connection.getOutputStream();
			if (data != null)
				out.write(data);
			out.close();
			boolean ok = connection.getResponseCode() == 200;
			String answer = new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), "UTF-8");
			if (!ok)
				throw new RemoteException(answer);
			return answer;
		} catch (RemoteException e) {
			throw e;
		} catch (IOException e) {
			throw new RemoteException(e.toString(), e);
		}
	}
}
