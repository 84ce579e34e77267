/*
 * Checks that -bundlesFile reads a file: URI list into the bundles array, dropping empty, blank
 * and repeated lines while keeping first-seen order.
 */
package com.zallador.equinox.p2.publisher.eclipse;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.junit.Test;

public class SAGFeaturesAndBundlesPublisherApplicationTest {

	@Test
	public void listFileDropsBlankAndRepeatedLines() throws Exception {
		Path list = Files.createTempFile("bundles", ".txt");
		list.toFile().deleteOnExit();
		// Lines are a.jar, empty, two spaces, b.jar, a.jar again; only a.jar then b.jar remain.
		Files.writeString(list, "a.jar\n\n  \nb.jar\na.jar\n");
		SAGFeaturesAndBundlesPublisherApplication application = new SAGFeaturesAndBundlesPublisherApplication();
		application.processParameter("-bundlesFile", list.toUri().toString(), new PublisherInfo());
		assertArrayEquals(new File[] { new File("a.jar"), new File("b.jar") }, application.bundles);
	}
}
