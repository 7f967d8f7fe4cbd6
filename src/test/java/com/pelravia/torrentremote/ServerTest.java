/*
 * Base class for tests that need a running web interface. Before each test it starts Host, opens a
 * WebInterface on a free port (0) with admin/secret, registers it through Host.addServer as server
 * Home and keeps the returned id in serverId. After each test it stops the interface.
 */
package com.pelravia.torrentremote;

import android.app.Application;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torrentclient.WebInterface;

/** Tests against the web-interface stand-in, which server "Home" points at, with the host started. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected WebInterface web;
	protected int serverId;

	@Before
	public void startServer() throws IOException {
		Host.start();
		web = new WebInterface(0, "admin", "secret");
		serverId = Host.addServer(app, "Home", web.getPort(), "admin", "secret");
	}

	@After
	public void stopServer() {
		web.stop();
	}
}
