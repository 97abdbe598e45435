/*
 * Checks that an InterruptThread, once interrupted, is expected to close the HttpURLConnection and
 * set the code to -1 while the code is still zero, and to leave an already set code alone.
 */
package net.ralrevel.sutilsupdater.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class InterruptThreadTest
{
	private static void watchAndInterrupt(HttpURLConnection connection, AtomicInteger responseCode) throws InterruptedException
	{
		Thread watchdog = new Thread(new InterruptThread(Thread.currentThread(), connection, responseCode));
		watchdog.start();
		// Interrupting the watchdog right after it starts triggers its check, and join waits at
		// most ten seconds for it.
		watchdog.interrupt();
		watchdog.join(10000);
	}

	@Test
	void disconnectsOnlyAnUnansweredRequest() throws Exception
	{
		try (ServerSocket server = HttpStateDataTest.openServer())
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(HttpStateDataTest.url(server, "/")).openConnection();
			connection.connect();
			try (Socket accepted = server.accept())
			{
				accepted.setSoTimeout(10000);
				AtomicInteger responseCode = new AtomicInteger(0);
				watchAndInterrupt(connection, responseCode);
				assertEquals(-1, responseCode.get());
				// A read of -1 on the server side shows the client dropped the connection, and the
				// socket timeout keeps this read from blocking.
				assertEquals(-1, accepted.getInputStream().read(), "the connection is closed");
			}

			AtomicInteger answered = new AtomicInteger(202);
			watchAndInterrupt(connection, answered);
			assertEquals(202, answered.get());
		}
	}
}
