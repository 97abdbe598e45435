/*
 * Runs HttpStateData against a one-shot loopback server: answerOnce accepts one connection on a
 * background task and answers with a fixed status, while request starts the transfer and polls its
 * response code until it leaves zero.
 */
package net.ralrevel.sutilsupdater.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpStateDataTest
{
	static ServerSocket openServer() throws IOException
	{
		// Port 0 takes any free port, and binding to loopback keeps the server local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Accept gives up after ten seconds, so a request that never arrives fails the task rather
		// than hanging.
		server.setSoTimeout(10000);
		return server;
	}

	// Reads one request up to its blank line, answers with the status and an empty body, and gives the request line.
	private static CompletableFuture<String> answerOnce(ServerSocket server, String status)
	{
		return CompletableFuture.supplyAsync(() -> {
			try (Socket socket = server.accept())
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String requestLine = reader.readLine();
				String line = requestLine;
				while (line != null && !line.isEmpty())
				{
					line = reader.readLine();
				}
				// An empty body and Connection: close let the client finish reading without
				// waiting for more.
				socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return requestLine;
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		});
	}

	private static int request(EnumHttpMethod method, String url) throws InterruptedException
	{
		HttpStateData state = new HttpStateData(method, url, "");
		state.doConnectThread(new HashMap<String, Object>());
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		// Zero means no answer yet; after ten seconds the zero is returned, so the assertion fails
		// instead of hanging.
		while (state.getResponseCode() == 0 && System.nanoTime() < deadline)
		{
			Thread.sleep(20);
		}
		return state.getResponseCode();
	}

	static String url(ServerSocket server, String path)
	{
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	@Test
	void getReachesTheServerAndTakesItsStatus() throws Exception
	{
		try (ServerSocket server = openServer())
		{
			CompletableFuture<String> requestLine = answerOnce(server, "202 Accepted");
			assertEquals(202, request(EnumHttpMethod.GET, url(server, "/a.txt")));
			assertEquals("GET /a.txt HTTP/1.1", requestLine.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	void failuresGiveTheirErrorCodes() throws Exception
	{
		assertEquals(-2, request(EnumHttpMethod.GET, "no scheme"));

		String closedUrl;
		try (ServerSocket server = openServer())
		{
			closedUrl = url(server, "/");
			// Nothing accepts on this server at this point, and a PATCH to it is expected to give
			// -3.
			assertEquals(-3, request(EnumHttpMethod.PATCH, closedUrl));

			answerOnce(server, "404 Not Found");
			assertEquals(404, request(EnumHttpMethod.GET, url(server, "/missing")));
		}
		// Once the server is closed its port refuses connections, which is expected to give -1.
		assertEquals(-1, request(EnumHttpMethod.GET, closedUrl));
	}
}
