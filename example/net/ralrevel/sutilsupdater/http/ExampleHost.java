// Example that plays the scripting host's part: it runs one request as the host does for a script
// and prints the response code and the imploded response lines.
// Arguments: METHOD URL [BODY] [NAME=VALUE ...]; give "" as BODY to pass headers without a body.
package net.ralrevel.sutilsupdater.http;

import java.util.HashMap;
import java.util.Map;

public class ExampleHost
{
	public static void main(String[] args) throws InterruptedException
	{
		if (args.length < 2)
		{
			System.err.println("usage: METHOD URL [BODY] [NAME=VALUE ...]");
			System.exit(2);
		}

		Map<String, Object> headers = new HashMap<String, Object>();
		// Headers start at the fourth argument, after METHOD, URL and BODY, so a header needs a
		// BODY before it.
		for (int i = 3; i < args.length; i++)
		{
			// The limit of 2 keeps any further '=' in the value; a name without '=' gets an empty
			// value.
			String[] pair = args[i].split("=", 2);
			headers.put(pair[0], pair.length > 1 ? pair[1] : "");
		}

		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown method
		// name.
		HttpStateData state = new HttpStateData(EnumHttpMethod.valueOf(args[0]), args[1], args.length > 2 ? args[2] : "");
		state.doConnectThread(headers);
		// Zero means no result yet; failures end the wait with negative codes. No timeout here.
		while (state.getResponseCode() == 0)
		{
			Thread.sleep(50);
		}
		System.out.println(state.getResponseCode());

		ReturnValueArrayImplodeScalar lines = new ReturnValueArrayImplodeScalar(false, "\n");
		for (String line : state.getResponseList())
		{
			lines.addString(line);
		}
		System.out.println(lines.getString());
	}
}
