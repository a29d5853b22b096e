/*
 * Calls the data provider against a TV server started on a free port for the whole class and
 * checks what reaches its callbacks. Callbacks puts each result, or the StatusCode of a failure,
 * into a queue that tests read in order, waiting up to ten seconds each. Tests cover typed and raw
 * XML answers, connection, password and server errors, and cancelling.
 */
package com.bravara.dvblink_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tvserver.TvServer;

/** The data provider against the stand-in TV server on a free loopback port. */
public class AdviserDataProviderTest {

	/** Records every callback: the result, or the StatusCode of an error. */
	static class Callbacks implements IDataProvider {
		final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

		public void DataProcessing(String command, Object result_data) {
			answers.add(result_data);
		}

		public void ErrorProcessing(String command, StatusCode error) {
			answers.add(error);
		}

		Object next() throws InterruptedException {
			// Returns null if nothing arrives within 10 seconds, which makes the following
			// assertion fail.
			return answers.poll(10, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, read later through getPort.
		TvServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		TvServer.stop();
	}

	static ServerSettings settings(int port, String password) {
		ServerSettings s = new ServerSettings();
		s.serverAddress = "127.0.0.1";
		s.serverPort = port;
		// The test server accepts the password "admin" and refuses "wrong", as the tests below
		// expect.
		s.userName = "user";
		s.password = password;
		return s;
	}

	// ---- answers

	@Test
	public void typedAnswer() throws Exception {
		Callbacks cb = new Callbacks();
		new AdviserDataProvider(settings(TvServer.getPort(), "admin"), cb).GetChannels(new ChannelsRequest());
		ChannelsList channels = (ChannelsList)cb.next();
		assertTrue(channels.size() > 0);
		// Channel logo addresses point at the server's address and port.
		assertTrue(channels.get(0).ChannelLogo.startsWith("http://127.0.0.1:" + TvServer.getPort() + "/"));
	}

	@Test
	public void rawXmlAnswer() throws Exception {
		Callbacks cb = new Callbacks();
		new AdviserDataProvider(settings(TvServer.getPort(), "admin"), cb).GetObjectAsXml(new ObjectRequester("", "127.0.0.1"));
		// GetObjectAsXml delivers the answer as a String, parsed here into a RecordedTVContainer.
		RecordedTVContainer root = (RecordedTVContainer)Serializer.deserialize((String)cb.next(), RecordedTVContainer.class);
		assertEquals("8F94B459-EFC0-4D91-9B29-EC3D72E92677", root.Containers.get(0).SourceID);
	}

	// ---- errors

	@Test
	public void unreachableServer() throws Exception {
		int port;
		// The free port is released before the call, so the connection fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Callbacks cb = new Callbacks();
		new AdviserDataProvider(settings(port, "admin"), cb).GetStreamingCapabilities();
		assertEquals(StatusCode.STATUS_CONNECTION_ERROR, cb.next());
	}

	@Test
	public void wrongPassword() throws Exception {
		Callbacks cb = new Callbacks();
		new AdviserDataProvider(settings(TvServer.getPort(), "wrong"), cb).GetStreamingCapabilities();
		assertEquals(StatusCode.STATUS_UNAUTHORISED, cb.next());
	}

	@Test
	public void serverError() throws Exception {
		Callbacks cb = new Callbacks();
		// Removing a schedule id the server does not know is reported as an invalid parameter.
		new AdviserDataProvider(settings(TvServer.getPort(), "admin"), cb).RemoveSchedule(new ScheduleRemover("no such schedule"));
		assertEquals(StatusCode.STATUS_INVALID_PARAM, cb.next());
	}

	// ---- cancel

	@Test
	public void cancelDropsPendingAnswers() throws Exception {
		Callbacks cb = new Callbacks();
		AdviserDataProvider provider = new AdviserDataProvider(settings(TvServer.getPort(), "admin"), cb);
		provider.GetChannels(new ChannelsRequest());
		// After Cancel, only the version answer may arrive; the extra half-second wait shows the
		// channels answer was dropped and not merely late.
		provider.Cancel();
		provider.GetVersion(new ServerVersionRequest());
		assertTrue(cb.next() instanceof ServerVersion);
		assertNull(cb.answers.poll(500, TimeUnit.MILLISECONDS));
	}
}
