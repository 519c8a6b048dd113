package com.obvezo.cognos;

import static org.junit.Assert.assertEquals;

import com.obvezo.cognos.helper.CognosConnection;
import com.obvezo.cognos.servicewrapper.Logon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.axis.attachments.AttachmentPart;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/**
 * Starts the stand-in server on stubs/content.xml, on a free loopback port, for the tests of a class.
 */
public abstract class ServerTest {
	protected static final String PACKAGE = "/content/package[@name='Great Outdoors']";
	protected static StandInServer server;
	protected static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start("stubs/content.xml", 0);
		url = urlOf(server);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A server on a copy of the content store with texts replaced, given as text, replacement pairs. */
	protected static StandInServer start(String... replacements) throws Exception {
		String store = new String(Files.readAllBytes(Paths.get("stubs/content.xml")), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2)
			store = store.replace(replacements[i], replacements[i + 1]);
		File copy = File.createTempFile("content", ".xml");
		copy.deleteOnExit();
		Files.write(copy.toPath(), store.getBytes(StandardCharsets.UTF_8));
		return StandInServer.start(copy.getPath(), 0);
	}

	protected static String urlOf(StandInServer server) {
		return "http://localhost:" + server.getPort() + "/p2pd/servlet/dispatch";
	}

	/** The rows of a report's CSV output as the stand-in store's settings shape it (";", UTF-8, CRLF). */
	protected static List<String> csvRows(Object output) throws Exception {
		InputStream in = output instanceof File ? new FileInputStream((File) output)
				: ((AttachmentPart) output).getDataHandler().getInputStream();
		Scanner scanner = new Scanner(new GZIPInputStream(in), "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		if (output instanceof File)
			((File) output).delete();
		return Arrays.asList(text.split("\r\n"));
	}

	protected static CognosConnection connect(String url) {
		CognosConnection connection = new CognosConnection(url, new Logon(false, "LDAP", "alice", "alice123"));
		assertEquals(connection.getErrorMessage(), 0, connection.connect());
		return connection;
	}
}
