package net.ralrevel.sutilsupdater.http;

// The request methods; toString() gives the name that HttpStateData sends.
public enum EnumHttpMethod
{
	/**
	 * ExampleHost matches these upper-case names exactly through valueOf.
	 */
	GET,
	POST,
	PUT,
	PATCH
}
