package com.alvotro.cavu.api371;

import android.os.Looper;

import com.alvotro.stubs.SurveillanceServer;
import com.alvotro.utl.GlobalAppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

	/** Runs the main looper until cond holds, for at most 20 s (counted in sleeps: the clock here is Robolectric's). */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Changes the data file and moves its modification time, so the server reads it again. */
	protected void edit(String from, String to) throws IOException {
		String s = Files.readString(data.toPath());
		assertTrue(s.contains(from));
		long modified = data.lastModified();
		Files.writeString(data.toPath(), s.replace(from, to));
		data.setLastModified(modified + 1000);
	}
}
