// Stand-in for the host's script return value (net.eq2online.macros.scripting.api.ReturnValueArray);
// the host is not part of this module. It holds the strings added, in order, nulls kept.
package net.eq2online.macros.scripting.api;

import java.util.ArrayList;
import java.util.List;

public class ReturnValueArray
{
	private final List<String> strings = new ArrayList<String>();

	public ReturnValueArray(boolean flag)
	{
	}

	public void addString(String value)
	{
		this.strings.add(value);
	}

	public int size()
	{
		return this.strings.size();
	}

	public List<String> getStrings()
	{
		return this.strings;
	}
}
