// Stand-in for the host's log (net.eq2online.console.Log); the host is not part of this module.
package net.eq2online.console;

public class Log
{
	public static void info(Throwable throwable)
	{
		System.out.println(throwable);
	}
}
