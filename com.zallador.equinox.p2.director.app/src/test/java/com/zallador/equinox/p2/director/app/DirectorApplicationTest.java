/*
 * Checks that DirectorApplication.processArguments rejects faulty -optionsFile uses with a
 * CoreException whose status message names the mistake. The failure helper runs the arguments and
 * returns that message.
 */
package com.zallador.equinox.p2.director.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.junit.Test;

public class DirectorApplicationTest {

	/**
	 * Yields the status message of the thrown CoreException; the null return is never reached,
	 * since fail throws an AssertionError.
	 */
	private static String failure(String... arguments) {
		try {
			new DirectorApplication().processArguments(arguments);
		} catch (CoreException e) {
			return e.getStatus().getMessage();
		}
		fail("no failure for " + String.join(" ", arguments));
		return null;
	}

	@Test
	public void optionsFileMistakesFailWithTheirMessages() {
		File missing = new File("target/missing-options.txt").getAbsoluteFile();
		String noValue = "The option %s requires an argument <optionsFileURI>: "
				+ "a file: URI of a file that holds further arguments, one a line";

		assertEquals("The options file " + missing + " does not exist.",
				failure("-list", "-optionsFile", missing.toURI().toString()));
		assertEquals("The options file " + missing + " is not given as a file: URI.",
				failure("-optionsFile", missing.getPath()));
		assertEquals(String.format(noValue, "-optionsFile"), failure("-list", "-optionsFile"));
		// The capitalised spelling is still taken as the options file option, and it counts as
		// lacking a value because another option follows; the message repeats the spelling given.
		assertEquals(String.format(noValue, "-OptionsFile"), failure("-OptionsFile", "-list"));
		assertEquals("Unable to parse file:a b to a URI: Illegal character in opaque part at index 6: file:a b",
				failure("-optionsFile", "file:a b"));
	}
}
