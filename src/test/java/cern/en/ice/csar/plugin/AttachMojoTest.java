/*
 * Runs AttachMojo against a local server that stores each upload under a temporary
 * data/<space>/<page> folder, then checks the stored files and their attachments.txt lines. Each
 * test gets a fresh server and folder from start() and stop(). mojo() sets private fields by
 * reflection, first the defaults for space S and page P, then the pairs each test passes.
 */
package cern.en.ice.csar.plugin;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.sec.dispatcher.DefaultSecDispatcher;

import com.sun.net.httpserver.HttpServer;

import stubs.ConfluenceServer;

public class AttachMojoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File page;

	@Before
	public void start() throws Exception {
		// Creates data/S/P, the folder the server treats as page P of space S; uploads land here,
		// and stored() reads them back from it.
		page = tmp.newFolder("data", "S", "P");
		// Port 0 lets the system pick a free port, which mojo() then reads back from the server's
		// address.
		server = ConfluenceServer.start(0, "alice", "s3cret", new File(tmp.getRoot(), "data"));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private AttachMojo mojo(File target, Object... fields) throws Exception {
		Object[] defaults = { "server", "http://localhost:" + server.getAddress().getPort(), "confluenceSpace", "S",
				"confluencePage", "P", "uploadTarget", target.getPath(), "uploadContentType", "text/xml",
				"uploadIncludes", "xml" };
		AttachMojo mojo = new AttachMojo();
		// Defaults are applied first, so a later pair naming the same field overrides them; for
		// example, confluencePage Q replaces P.
		for (Object[] pairs : new Object[][] { defaults, fields})
			for (int i = 0; i < pairs.length; i += 2) {
				Field field = AttachMojo.class.getDeclaredField((String) pairs[i]);
				field.setAccessible(true);
				field.set(mojo, pairs[i + 1]);
			}
		return mojo;
	}

	private static File write(File dir, String name) throws Exception {
		// Each file holds its own name as an empty XML element, so a.xml contains <a.xml/> and
		// every stored copy can be matched to its source.
		return Files.write(new File(dir, name).toPath(), ("<" + name + "/>").getBytes()).toFile();
	}

	private String stored(String name) throws Exception {
		return new String(Files.readAllBytes(new File(page, name).toPath()));
	}

	@Test
	public void uploadsFolderFilteredByExtension() throws Exception {
		File dir = tmp.newFolder("out");
		write(dir, "a.xml");
		write(dir, "bDeviceType.xml");
		write(dir, "c.txt");
		mojo(dir, "username", "alice", "password", "s3cret", "uploadComment", "built").execute();
		assertEquals("<a.xml/>", stored("a.xml"));
		assertEquals("<bDeviceType.xml/>", stored("bDeviceType.xml"));
		assertFalse(new File(page, "c.txt").exists());
		String list = stored("attachments.txt");
		assertTrue(list, list.contains("a.xml\ta.xml\ttext/xml\tbuilt\n"));
		// The second column is the title: a.xml keeps its full name, while bDeviceType.xml is
		// expected to get the title b.
		assertTrue(list, list.contains("bDeviceType.xml\tb\ttext/xml\tbuilt\n"));
	}

	@Test
	public void uploadsOneFileWithCredentialsFromSettings() throws Exception {
		DefaultPlexusCipher cipher = new DefaultPlexusCipher();
		File security = tmp.newFile();
		// The master password is encrypted with settings.security as its key, and the server
		// password with the master password, so the dispatcher must decrypt both in turn.
		Files.write(security.toPath(), ("<settingsSecurity><master>" + cipher.encryptAndDecorate("master", "settings.security")
				+ "</master></settingsSecurity>").getBytes());
		Server entry = new Server();
		entry.setId("wiki");
		entry.setUsername("alice");
		entry.setPassword(cipher.encryptAndDecorate("s3cret", "master"));
		Settings settings = new Settings();
		settings.addServer(entry);
		// one.txt is uploaded even though the default uploadIncludes is xml, so the filter is
		// expected to apply only when the target is a folder.
		mojo(write(tmp.getRoot(), "one.txt"), "settings", settings, "settingsKey", "wiki", "securityDispatcher",
				new DefaultSecDispatcher(cipher, Collections.emptyMap(), security.getPath())).execute();
		assertEquals("<one.txt/>", stored("one.txt"));
		// No uploadComment is set, so the client sends no comment header and the server's string
		// join writes the text null.
		assertEquals("one.txt\tone.txt\ttext/xml\tnull\n", stored("attachments.txt"));
	}

	@Test
	public void uploadsAnonymously() throws Exception {
		mojo(write(tmp.getRoot(), "x.xml"), "allowAnonymous", true).execute();
		assertEquals("<x.xml/>", stored("x.xml"));
	}

	@Test
	public void failsWithMessage() throws Exception {
		File file = write(tmp.getRoot(), "x.xml");
		assertFails("Credentials not given", mojo(file));
		assertFails("Authentication failed for user alice", mojo(file, "username", "alice", "password", "wrong"));
		assertFails("No page 'Q' in space 'S'", mojo(file, "username", "alice", "password", "s3cret", "confluencePage", "Q"));
		// None of the failing runs may leave anything in the page folder, not even
		// attachments.txt.
		assertEquals(0, page.list().length);
	}

	private static void assertFails(String message, AttachMojo mojo) throws Exception {
		try {
			mojo.execute();
			fail();
		} catch (MojoFailureException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
