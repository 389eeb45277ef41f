package com.alvotro.cavu.api371;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the server stand-in in-process on a free port, on a copy of the shipped system (data file,
 * logo and banners) that a test may change, and logs in to it as the app does.
 */
public abstract class ServerTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File data;
	protected int port;

	@Before
	public void startServer() throws Exception {
		File shipped = new File("stubs/server");
		for (String name : new String[] {"system.txt", "logo.png", "banner-small.htm", "banner-large.htm"}) {
			Files.copy(new File(shipped, name).toPath(), new File(tmp.getRoot(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		data = new File(tmp.getRoot(), "system.txt");
		// SystemList reads the port with Short.parseShort, so a free port below 32768 is taken.
		for (int p = 20000 + new java.util.Random().nextInt(10000); port == 0; p++) {
			try {
				port = SurveillanceServer.start(data.getPath(), p);
			} catch (java.net.BindException e) {
				// taken: the next one
			}
		}
	}

	@After
	public void stopServer() {
		SurveillanceServer.stop();
	}

	/** Logs in as the operator and reads roles, sets and objects, as SystemList's connect does. */
	protected GlobalAppContext connect() throws Exception {
		GlobalAppContext app = GlobalAppContext.getInstance();
		app.setMc("127.0.0.1", "operator", "watch371", (short) port, false, 15L);
		app.createMainDataList(0, 0);
		return app;
	}
}
