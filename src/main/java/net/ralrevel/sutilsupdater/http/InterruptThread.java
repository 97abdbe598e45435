/*
 * Acts as a watchdog that gives a request 15 seconds. It sleeps, then, if the shared response code
 * is still 0, prints two table messages, disconnects the connection and stores -1 so that pollers
 * see the request as ended. If the worker stored a code first, it does nothing.
 */
package net.ralrevel.sutilsupdater.http;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class InterruptThread implements Runnable
{
	Thread parent;
	URLConnection connection;
	AtomicInteger responseCode;

	@Override
	public void run()
	{
		try
		{
			// This wait bounds the whole request, beyond the worker's 5000 ms connect and read
			// timeouts.
			Thread.sleep(15000);
		}
		catch (InterruptedException e)
		{
			// an interrupted wait still goes on to check the request
		}

		// 0 means the worker has not stored a result yet. The worker's later lazySet can still
		// replace this -1 with its own code.
		if (0 == this.responseCode.get())
		{
			System.out.println(stringConstants[0]);
			((HttpURLConnection)this.connection).disconnect();
			System.out.println(stringConstants[1]);
			// intConstants[2] is -1, the same code the worker uses for I/O failures.
			this.responseCode.lazySet(intConstants[2]);
		}
	}

	public InterruptThread(Thread parent, URLConnection connection, AtomicInteger responseCode)
	{
		this.parent = parent;
		this.connection = connection;
		this.responseCode = responseCode;
	}

	/**
	 * Uses the same decoding as HttpStateData: Base64 first, then XOR with the key repeated.
	 */
	private static String decodeXor(String message, String key)
	{
		message = new String(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);

		StringBuilder stringBuilder = new StringBuilder();

		char[] keyChar = key.toCharArray();
		int index = intConstants[0];

		for (char c : message.toCharArray())
		{
			c ^= keyChar[index % keyChar.length];
			stringBuilder.append(c);
			index += 1;
		}
		return String.valueOf(stringBuilder);
	}

	private static String[] stringConstants;

	private static void initStringConstants()
	{
		// Two slots (intConstants[3]), filled at indices 0 and 1.
		stringConstants = new String[intConstants[3]];
		stringConstants[intConstants[0]] = decryptCipher("", "");
		stringConstants[intConstants[1]] = decodeXor("", "");
	}

	/**
	 * Hashes the key, uses the digest as a secret key and decrypts in mode 2 (DECRYPT_MODE);
	 * failures print a stack trace and give null.
	 */
	private static String decryptCipher(String message, String encryptionKey)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("");
			byte[] key = digest.digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
			SecretKeySpec keySpec = new SecretKeySpec(key, "");
			Cipher cipher = Cipher.getInstance("");
			cipher.init(intConstants[3], keySpec);

			byte[] decryptedText = cipher.doFinal(Base64.getDecoder().decode(message.getBytes(StandardCharsets.UTF_8)));
			return new String(decryptedText, StandardCharsets.UTF_8);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	static
	{
		// The ints come first, because the string table takes its size and indices from them.
		initIntConstants();
		initStringConstants();
	}

	private static void initIntConstants()
	{
		intConstants = new int[4];
		intConstants[0] = 0;
		// "".length() ^ 1 is 1, -" ".length() is -1 and "  ".length() is 2.
		intConstants[1] = "".length() ^ 1;
		intConstants[2] = -" ".length();
		intConstants[3] = "  ".length();
	}

	private static int[] intConstants;
}
