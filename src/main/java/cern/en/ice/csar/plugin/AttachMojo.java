package cern.en.ice.csar.plugin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.rpc.ServiceException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;
import org.swift.common.soap.confluence.ConfluenceSoapService;
import org.swift.common.soap.confluence.ConfluenceSoapServiceServiceLocator;
import org.swift.common.soap.confluence.RemoteAttachment;
import org.swift.common.soap.confluence.RemotePage;

/**
 * Maven2 plugin for sending documents to Confluence
 * 
 * @goal attach
 */
public class AttachMojo extends AbstractMojo {
	/**
	 * Maven username
	 * 
	 * @parameter expression="${confluence.username}"
	 */
	private String username;
	
	/**
	 * Maven password
	 * 
	 * @parameter expression="${confluence.password}"
	 */
	private String password;
	
	/**
	 * Maven settings
	 * 
	 * @parameter expression="${settings}"
	 */
	private Settings settings;
	
	/**
	 * Maven settings key ID
	 * 
	 * @parameter expression="${confluence.settings.key}"
	 */
	private String settingsKey;
	
	/**
	 * Maven Security
	 * 
	 * @component role="org.sonatype.plexus.components.sec.dispatcher.SecDispatcher"
	 * @required
	 * @readonly
	 */
	private SecDispatcher securityDispatcher;
	/**
	 * Confluence space   
	 * 
	 * @parameter expression="${confluence.space}"
	 * @required
	 */
	private String confluenceSpace;
	/**
	 * Confluence page
	 * 
	 * @parameter expression="${confluence.page}"
	 * @required
	 */
	private String confluencePage;
    /**
     * Upload source
     * 
     * @parameter default-value="${project.build.directory}"
     * @required
     */
	private String uploadTarget;
	/**
	 * Comment for uploaded document
	 * 
	 * @parameter
	 */
	private String uploadComment;
	/**
	 * Upload content type 
	 * 
	 * @parameter expression="${confluence.contenttype}"
	 * @required
	 */
	private String uploadContentType;
	/**
	 * File extensions separated with comma 
	 * @parameter expression="${confluence.fileincludes}" default-value="xml"
	 * @required
	 */
	private String uploadIncludes;
	/**
	 * Title of uploaded document
	 * @parameter 
	 */
	private String uploadTitle;
	/**
	 * Allow anonymous access to confluence
	 * @parameter expression="${confluence.anonymous}" default-value="false"
	 * @required
	 */
	private boolean allowAnonymous;
	
	/**
	 * Confluence server
	 * @parameter expression="${confluence.server}" default-value="https://wiki.example"
	 */
	private String server;
    private static final String endPoint = "/wikis/rpc/soap-axis/confluenceservice-v2";
	
	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			// Try to find credentials from settings if not found from pom
			if ((username == null || password == null) && !allowAnonymous) {
				// Settings only fill values the pom left null; an explicit pom username or
				// password always wins.
				loadUserInfoFromSettings();
			}
			// Check if credentials were given
			if ((username == null || password == null) && !allowAnonymous) {
				throw new MojoFailureException(
						"Credentials not given in pom or credentials not found from settings with given ID");
			} 
			
            // Create the new locator
            ConfluenceSoapServiceServiceLocator serviceLocator = new ConfluenceSoapServiceServiceLocator();
            
            // Set the Server EndPoint.
            serviceLocator.setConfluenceserviceV2EndpointAddress(server + endPoint);
            
            // Create the Proxy
            ConfluenceSoapService service = serviceLocator.getConfluenceserviceV2();
            
            // Do a login to get the token.
            String token = service.login(username, password);
			RemotePage page = service.getPage(token, confluenceSpace, confluencePage);
            
            // Create a new remote attachment object for holding metadata
            RemoteAttachment attachment = new RemoteAttachment();
            // One attachment object is reused for every file, so all uploads share the same
            // comment and content type, and only the name and title change per file.
            attachment.setPageId(page.getId());
            attachment.setComment(uploadComment);
            attachment.setContentType(uploadContentType);

            File file = new File(uploadTarget);
            if (file.isDirectory()) {
            	// Only the top level is uploaded, because the filter rejects subdirectories.
            	File[] files = new File(uploadTarget).listFiles(getFileFilter());
            	for (int i = 0; i < files.length; i++) {
                    byte[] bytes = getBytesFromFile(files[i]);
               		
                    attachment.setFileName(files[i].getName());
               		// Strip "DeviceType.xml" from the title
               		attachment.setTitle(files[i].getName().replace("DeviceType.xml", ""));
                    // Upload the file contents as a byte array
                    service.addAttachment(token, attachment.getPageId(), attachment, bytes);
            	}
            } else {
                byte[] bytes = getBytesFromFile(new File(uploadTarget));
           		attachment.setFileName(file.getName());
                // Strip "DeviceType.xml" from the title
           		attachment.setTitle(file.getName().replace("DeviceType.xml", ""));
                // Upload the file contents as a byte array
                service.addAttachment(token, attachment.getPageId(), attachment, bytes);
            }
		} catch (IOException e) {
			// Remote errors from login, getPage and addAttachment are RemoteExceptions, which
			// extend IOException, so they end up here too.
			throw new MojoFailureException(e.getMessage());
		} catch (ServiceException e) {
			throw new MojoFailureException(e.getMessage());
		}
	}

	// Returns the contents of the file in a byte array.
	private static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// A single read may return fewer bytes than asked for, so keep reading until the buffer is
		// full or read returns -1 at end of stream.
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Close the input stream
		is.close();

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		return bytes;
	}

	/**
	 * Returns silently when there are no settings, no key or no matching server; execute then
	 * reports the missing credentials.
	 */
	private void loadUserInfoFromSettings() throws MojoExecutionException {
		if (settings == null || settingsKey == null)
			return;
		// This local shadows the server URL field, which is why the credentials below are written
		// through "this".
		Server server = settings.getServer(settingsKey);
		if (server == null)
			return;
		// Only override username and password values if they are not
		// specifically defined in the repository element.
		if (this.username == null) {
			this.username = server.getUsername();
		}
		if (this.password == null && server.getPassword() != null) {
			try {
				this.password = securityDispatcher.decrypt(server.getPassword());
			} catch (SecDispatcherException e) {
				// A decryption failure is reported as an execution error, not a build failure.
				throw new MojoExecutionException(e.getMessage());
			}
		}
	}
	
	private FileFilter getFileFilter() {
		final Set<String> includeSet;
		FileFilter filter;

		// Split on commas with no trimming, and the match is case-sensitive: "xml,pdf" accepts
		// "a.xml" and "b.pdf", but not "c.XML", and "xml, pdf" would look for " pdf".
		includeSet = new HashSet<String>(Arrays.asList(uploadIncludes.split(",")));
		filter = new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory())
					return false;

				String fileName = pathname.getName();
				int dotPos;

				dotPos = fileName.lastIndexOf(".");
				if (dotPos < 0 || dotPos == fileName.length())
					return false;

				// The extension is taken after the last dot, so "doc.tar.gz" yields "gz".
				String extension = fileName.substring(dotPos + 1);
				return includeSet.contains(extension);
			}
		};

		return (filter);
	}
}
