/*
 * Checks that ReturnValueArrayImplodeScalar joins added strings with its glue, dropping nulls, and
 * returns a non-null string when nothing was added.
 */
package net.ralrevel.sutilsupdater.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class ReturnValueArrayImplodeScalarTest
{
	@Test
	void joinsTheStringsWithTheGlueSkippingNulls()
	{
		ReturnValueArrayImplodeScalar array = new ReturnValueArrayImplodeScalar(false, ", ");
		array.addString("a");
		array.addString(null);
		array.addString("b");
		// The null leaves no empty slot, so only one glue appears.
		assertEquals("a, b", array.getString());
	}

	@Test
	void anEmptyArrayGivesItsStoredDefault()
	{
		assertNotNull(new ReturnValueArrayImplodeScalar(false, ", ").getString());
	}
}
