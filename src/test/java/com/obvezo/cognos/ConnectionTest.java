/*
 * Connection tests against a local test server provided through ServerTest. They cover a logon
 * with credentials, the codes and messages of failed logons, anonymous access both refused and
 * allowed, and queries made after logoff.
 */
package com.obvezo.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvezo.cognos.common.CognosPropEnum;
import com.obvezo.cognos.helper.CognosConnection;
import com.obvezo.cognos.servicewrapper.Logon;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.axis.AxisFault;
import org.junit.Test;

import standin.StandInServer;

public class ConnectionTest extends ServerTest {

	@Test
	public void logsOnWithCredentials() throws Exception {
		CognosConnection connection = connect(url);
		assertEquals("", connection.getErrorMessage());
		// The "~" query returns one object, whose default name is the logged-on user's.
		assertEquals("Alice Smith", connection.getCMServiceWrapper()
				.runQuery("~", new ArrayList<CognosPropEnum>()).get(0).getDefaultName());
	}

	@Test
	public void logonFailuresMapToErrorCodes() throws Exception {
		CognosConnection wrongPassword = new CognosConnection(url, new Logon(false, "LDAP", "alice", "wrong"));
		// A wrong password returns code 1, and its message is the code's text alone.
		assertEquals(1, wrongPassword.connect());
		assertEquals("Logon failed.", wrongPassword.getErrorMessage());
		assertEquals(8, new CognosConnection("http://no-such-host.invalid/p2pd/servlet/dispatch",
				new Logon(false, "LDAP", "alice", "alice123")).connect());
		int closedPort;
		// Port 0 lets the system choose a free loopback port. Closing the socket leaves that port
		// without a listener, and connect is expected to give 9.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closedPort = socket.getLocalPort();
		socket.close();
		assertEquals(9, new CognosConnection("http://localhost:" + closedPort + "/p2pd/servlet/dispatch",
				new Logon(false, "LDAP", "alice", "alice123")).connect());
		CognosConnection malformed = new CognosConnection("no url", new Logon(false, "LDAP", "alice", "alice123"));
		assertEquals(8, malformed.connect());
		// Code 8's text and the detail from the malformed URL are joined by one space.
		assertEquals("The server's host is unknown. no protocol: no url", malformed.getErrorMessage());
	}

	@Test
	public void anonymousProbeAnswersWhetherTheServerAllowsIt() throws Exception {
		CognosConnection refused = new CognosConnection(url, new Logon(true, "", "", ""));
		assertEquals(6, refused.connect());
		assertEquals("The server does not allow anonymous access.", refused.getErrorMessage());
		// A second server, started with these two anonymous-setting arguments, accepts the
		// anonymous logon and gives "/content" as the public folder path.
		StandInServer open = start("anonymous=\"false\"", "anonymous=\"true\"");
		try {
			CognosConnection anonymous = new CognosConnection(urlOf(open), new Logon(true, "", "", ""));
			assertEquals(0, anonymous.connect());
			assertEquals("/content", anonymous.getLogon().getPublicFolderSearchPath());
		} finally {
			open.stop();
		}
	}

	@Test
	public void logoffEndsTheSession() throws Exception {
		CognosConnection connection = connect(url);
		connection.logoff();
		// After logoff, "~" finds no objects, and querying "/content" fails with a fault whose
		// message starts with SRV-AUT-0002.
		assertTrue(connection.getCMServiceWrapper().runQuery("~", new ArrayList<CognosPropEnum>()).isEmpty());
		try {
			connection.getCMServiceWrapper().runQuery("/content", new ArrayList<CognosPropEnum>());
			fail("a query without a session");
		} catch (AxisFault e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("SRV-AUT-0002"));
		}
	}
}
