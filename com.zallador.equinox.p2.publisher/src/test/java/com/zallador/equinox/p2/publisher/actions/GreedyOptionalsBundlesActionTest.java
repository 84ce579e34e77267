/*
 * Publishes one bundle from a hand-built manifest through GreedyOptionalsBundlesAction and checks
 * the greedy flag of each package and bundle requirement. A requirement with an x-installation
 * directive keeps what the directive says, greedy only for the value greedy. An optional
 * requirement without the directive follows the greedyOptionals switch. Mandatory ones stay greedy
 * either way.
 */
package com.zallador.equinox.p2.publisher.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.PublisherResult;
import org.eclipse.equinox.p2.publisher.eclipse.BundlesAction;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.junit.Test;

public class GreedyOptionalsBundlesActionTest {

	/** The greedy flag of each package or bundle requirement of a published bundle, by name. */
	private static Map<String, Boolean> greedyFlags(boolean greedyOptionals) {
		// Both headers name four cases (directive greedy, directive other, optional without
		// directive, mandatory), once for packages (p.) and once for bundles (b.).
		Hashtable<String, String> manifest = new Hashtable<>();
		manifest.put("Bundle-ManifestVersion", "2");
		manifest.put("Bundle-SymbolicName", "demo.bundle");
		manifest.put("Bundle-Version", "1.0.0");
		manifest.put("Import-Package", "p.greedy;resolution:=optional;x-installation:=greedy,"
				+ "p.other;resolution:=optional;x-installation:=other,p.none;resolution:=optional,p.required");
		manifest.put("Require-Bundle", "b.greedy;resolution:=optional;x-installation:=greedy,"
				+ "b.other;resolution:=optional;x-installation:=other,b.none;resolution:=optional,b.required");
		BundleDescription bundle = BundlesAction.createBundleDescription(manifest, new File("demo.bundle.jar"));
		PublisherResult result = new PublisherResult();
		new GreedyOptionalsBundlesAction(new BundleDescription[] { bundle }, greedyOptionals)
				.perform(new PublisherInfo(), result, new NullProgressMonitor());

		Map<String, Boolean> flags = new TreeMap<>();
		// The unit is looked up by id alone and the first match is taken, as only one bundle is
		// published.
		IInstallableUnit iu = result.getIUs("demo.bundle", null).iterator().next();
		for (IRequirement requirement : iu.getRequirements()) {
			String name = ((IRequiredCapability) requirement).getName();
			// Only the test's own p. and b. names are kept; any other requirement the action adds
			// is ignored.
			if (name.matches("[pb]\\..*")) {
				flags.put(name, requirement.isGreedy());
				// Min 1 for the mandatory names and 0 for the rest shows that the greediness
				// choice leaves optionality untouched.
				assertEquals(name, name.endsWith("required") ? 1 : 0, requirement.getMin());
			}
		}
		return flags;
	}

	@Test
	public void directiveDecidesOptionalRequirementsAndGreedyOptionalsTheRest() {
		// The TreeMap sorts keys for a stable string; switching greedyOptionals on turns only
		// b.none and p.none from false to true.
		assertEquals("{b.greedy=true, b.none=false, b.other=false, b.required=true, "
				+ "p.greedy=true, p.none=false, p.other=false, p.required=true}", greedyFlags(false).toString());
		assertEquals("{b.greedy=true, b.none=true, b.other=false, b.required=true, "
				+ "p.greedy=true, p.none=true, p.other=false, p.required=true}", greedyFlags(true).toString());
	}
}
