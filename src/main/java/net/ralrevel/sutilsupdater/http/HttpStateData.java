/*
 * Runs one HTTP request on a background thread and keeps its outcome for callers to poll. The
 * constructor fixes the method, URL and body. doConnectThread starts a thread that calls
 * doConnectWithTimeout, which opens the connection and starts an InterruptThread watchdog that
 * shares the same responseCode. It then copies selected headers, writes the body for POST, PUT and
 * PATCH, and reads the response lines into responseList. The code starts at 0 and, when the
 * request ends, is set to the HTTP status or a negative error code, so callers should read the
 * list only after it leaves 0.
 */
package net.ralrevel.sutilsupdater.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.eq2online.console.Log;

@SuppressWarnings("deprecation")
public class HttpStateData
{
	private final String postData;
	private final String url;
	/**
	 * Shared with the watchdog: 0 means pending, the worker stores the final status or error code,
	 * and the watchdog stores -1 if its wait runs out first.
	 */
	private final AtomicInteger responseCode;
	/**
	 * Fixed at construction from the string table; the response body goes to responseList instead.
	 */
	private final String responseContent;
	private final EnumHttpMethod httpMethod;
	/**
	 * Filled by the worker thread; read it only once getResponseCode is no longer 0, which happens
	 * after the reading loop ends.
	 */
	private final List<String> responseList;

	/**
	 * Null until the worker opens the URL; it is disconnected when the request ends.
	 */
	private HttpURLConnection connection;

	public HttpStateData(EnumHttpMethod httpMethod, String url, String post)
	{
		this.responseList = new LinkedList<String>();
		this.responseCode = new AtomicInteger(intConstants[0]);

		this.responseContent = HttpStateData.stringConstants[0];

		this.httpMethod = httpMethod;

		this.url = url;
		this.postData = post;
	}

	public int getResponseCode()
	{
		return this.responseCode.get();
	}

	public String getContent()
	{
		return responseContent;
	}

	public List<String> getResponseList()
	{
		return this.responseList;
	}

	public HttpURLConnection getConnection()
	{
		return this.connection;
	}

	/**
	 * The int table must be built first, since initStringConstants takes its array size and
	 * indices from it.
	 */
	static
	{
		initIntConstants();
		initStringConstants();
	}

	/**
	 * Returns at once; results arrive later through getResponseCode and getResponseList, and the
	 * headers map is read on the new thread.
	 */
	public void doConnectThread(final Map<String, Object> headers)
	{
		final Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						doConnectWithTimeout(headers);
					}
				});

		thread.start();
	}

	private void doConnectWithTimeout(Map<String, Object> headers)
	{
		// Starts as -1 (intConstants[1]), so a failure before the status is read still leaves a
		// nonzero code.
		int result = intConstants[1];
		try
		{
			String charset = HttpStateData.stringConstants[1];
			this.connection = (HttpURLConnection)new URL(this.url).openConnection();
			// The watchdog starts before any network call and gets this thread, the connection and
			// the shared code.
			new Thread(new InterruptThread(Thread.currentThread(), this.connection, this.responseCode)).start();
			this.connection.setRequestProperty(HttpStateData.stringConstants[2], charset);

			// Only keys that start with a table prefix are copied, with the prefix rewritten; one
			// key name is skipped, and so are values that are not Strings.
			for (Map.Entry<String, Object> entry : headers.entrySet())
			{
				String key = entry.getKey();

				if (key.startsWith(HttpStateData.stringConstants[3]))
				{
					key = key.replaceFirst(HttpStateData.stringConstants[4], HttpStateData.stringConstants[5]);
					if (key.equalsIgnoreCase(HttpStateData.stringConstants[6]))
					{
						continue;
					}
					if (!(entry.getValue() instanceof String))
					{
						continue;
					}
					this.connection.setRequestProperty(key, (String)entry.getValue());
				}
			}

			this.connection.setInstanceFollowRedirects(true);
			this.connection.setRequestMethod(this.httpMethod.toString());
			// Connect and read each wait at most 5000 ms; the watchdog's 15-second limit bounds
			// the whole exchange.
			this.connection.setConnectTimeout(intConstants[13]);
			this.connection.setReadTimeout(intConstants[13]);

			if (this.httpMethod == EnumHttpMethod.POST || this.httpMethod == EnumHttpMethod.PUT || this.httpMethod == EnumHttpMethod.PATCH)
			{
				this.connection.setDoOutput(true);
				// If headers holds a given key, its value from headers is sent as a request
				// property; otherwise a default ending in the request charset is sent.
				if (headers.containsKey(HttpStateData.stringConstants[7]))
				{
					this.connection.setRequestProperty(HttpStateData.stringConstants[8], (String)headers.get(HttpStateData.stringConstants[9]));
				}
				else
				{
					this.connection.setRequestProperty(HttpStateData.stringConstants[10], HttpStateData.stringConstants[11] + charset);
				}

				// Getting the output stream sends the request headers, so every property must be
				// set before this point.
				OutputStream outputStream = this.connection.getOutputStream();
				Throwable failure = null;
				// Works like try-with-resources: a close failure after a write failure is attached
				// as suppressed and is not thrown in its place.
				try
				{
					outputStream.write(this.postData.getBytes(charset));
				}
				catch (Throwable ex)
				{
					failure = ex;
					throw ex;
				}
				finally
				{
					if (outputStream != null)
					{
						if (failure != null)
						{
							try
							{
								outputStream.close();
							}
							catch (Throwable closeFailure)
							{
								failure.addSuppressed(closeFailure);
							}
						}
						else
						{
							outputStream.close();
						}
					}
				}
			}

			// connect() does nothing if getOutputStream already connected; getResponseCode then
			// blocks until the status line arrives.
			this.connection.connect();
			result = this.connection.getResponseCode();

			// Statuses of 400 and up read the error stream, so an error body still reaches
			// responseList; for example, 200 reads getInputStream and 404 reads getErrorStream.
			InputStream inputStream = result < HttpURLConnection.HTTP_BAD_REQUEST ? this.connection.getInputStream() : this.connection.getErrorStream();
			String contentType = this.connection.getHeaderField(HttpStateData.stringConstants[12]);
			charset = HttpStateData.stringConstants[13];

			// take the charset from the header parameters when one is given
			if (contentType != null)
			{
				for (String param : contentType.replace(HttpStateData.stringConstants[14], HttpStateData.stringConstants[15]).split(HttpStateData.stringConstants[16]))
				{
					if (param.startsWith(HttpStateData.stringConstants[17]))
					{
						// A split limit of 2 keeps everything after the first separator as the
						// value.
						charset = param.split(HttpStateData.stringConstants[18], intConstants[3])[1];
						break;
					}
				}
			}
			// Reading is skipped if no charset was found or no stream exists, which leaves
			// responseList empty.
			if (charset != null && inputStream != null)
			{
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset));
				Throwable failure = null;
				try
				{
					String line;
					while ((line = bufferedReader.readLine()) != null)
					{
						this.responseList.add(line);
					}
				}
				catch (Throwable ex)
				{
					failure = ex;
					throw ex;
				}
				finally
				{
					if (bufferedReader != null)
					{
						if (failure != null)
						{
							try
							{
								bufferedReader.close();
							}
							catch (Throwable closeFailure)
							{
								failure.addSuppressed(closeFailure);
							}
						}
						else
						{
							bufferedReader.close();
						}
					}
				}
			}
		}
		catch (MalformedURLException e)
		{
			// These exceptions are subclasses of IOException and must be caught before it. The
			// codes are -2 for a bad URL, -3 for a protocol error, -4 for an unsupported charset
			// and -1 for any other I/O failure.
			result = intConstants[21];
		}
		catch (ProtocolException e)
		{
			result = intConstants[22];
		}
		catch (UnsupportedEncodingException e)
		{
			result = intConstants[23];
		}
		catch (IOException e)
		{
			Log.info(e);
			result = intConstants[1];
		}
		finally
		{
			// Runs on every exit, and overwrites any -1 the watchdog stored.
			this.responseCode.lazySet(result);

			if (this.connection != null)
			{
				// Releases the connection on every path, even if the watchdog already disconnected
				// it.
				this.connection.disconnect();
			}
		}
	}

	/**
	 * For example, -" ".length() is -1, "  ".length() is 2, 119 ^ 127 is 8 and entry 13 is the
	 * 5000 ms timeout.
	 */
	private static void initIntConstants()
	{
		intConstants = new int[25];
		intConstants[0] = 0;
		intConstants[1] = -" ".length();
		intConstants[2] = " ".length();
		intConstants[3] = "  ".length();
		intConstants[4] = "   ".length();
		intConstants[5] = 4;
		intConstants[6] = 5;
		intConstants[7] = 6;
		intConstants[8] = 7;
		intConstants[9] = 119 ^ 127;
		intConstants[10] = 9;
		intConstants[11] = 10;
		intConstants[12] = 11;
		intConstants[13] = 5000;
		intConstants[14] = 12;
		intConstants[15] = 13;
		intConstants[16] = 14;
		intConstants[17] = 15;
		intConstants[18] = 16;
		intConstants[19] = 17;
		intConstants[20] = 18;
		intConstants[21] = -"  ".length();
		intConstants[22] = -"   ".length();
		intConstants[23] = -4;
		intConstants[24] = 19;
	}

	/**
	 * Base64-decodes the message as UTF-8 text, then XORs each char with the key char at the same
	 * position modulo the key length; with a 3-char key, the fourth char uses key char 0 again.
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

	private static int[] intConstants;

	private static String[] stringConstants;

	private static void initStringConstants()
	{
		// Sized to 19 slots (intConstants[24]) and filled by three decoders.
		stringConstants = new String[intConstants[24]];
		stringConstants[intConstants[0]] = decodeXor("", "");
		stringConstants[intConstants[2]] = decryptDes("", "");
		stringConstants[intConstants[3]] = decodeXor("", "");
		stringConstants[intConstants[4]] = decryptCipher("", "");
		stringConstants[intConstants[5]] = decodeXor("", "");
		stringConstants[intConstants[6]] = decryptDes("", "");
		stringConstants[intConstants[7]] = decodeXor("", "");
		stringConstants[intConstants[8]] = decryptCipher("", "");
		stringConstants[intConstants[9]] = decryptDes("", "");
		stringConstants[intConstants[10]] = decryptCipher("", "");
		stringConstants[intConstants[11]] = decryptCipher("", "");
		stringConstants[intConstants[12]] = decryptDes("", "");
		stringConstants[intConstants[14]] = decryptCipher("", "");
		stringConstants[intConstants[15]] = decryptCipher("", "");
		stringConstants[intConstants[16]] = decryptDes("", "");
		stringConstants[intConstants[17]] = decryptDes("", "");
		stringConstants[intConstants[18]] = decodeXor("", "");
		stringConstants[intConstants[19]] = decodeXor("", "");
		stringConstants[intConstants[20]] = decodeXor("", "");
	}

	/**
	 * Hashes the key with a MessageDigest, uses the digest as the secret key and decrypts the
	 * Base64-decoded message in mode 2 (Cipher.DECRYPT_MODE); any failure is printed and gives
	 * null.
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

	/**
	 * Works like decryptCipher, but keeps only the first 8 bytes of the digest (intConstants[9]),
	 * the key length DES requires.
	 */
	@SuppressWarnings("unused")
	private static String decryptDes(String message, String encryptionKey)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("");
			byte[] key_arr = digest.digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
			byte[] key = Arrays.copyOf(key_arr, intConstants[9]);
			SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
			Cipher cipher = Cipher.getInstance("DES");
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
}
