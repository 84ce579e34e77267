/*
 * Checks two refusals by ProfileArtifactsAction: createProfileArtifactDescription gives null for a
 * manifest lacking ProfileArtifactName or with an unparsable version, and perform throws
 * IllegalStateException when neither profiles nor locations were set.
 */
package com.zallador.equinox.p2.publisher.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.PublisherResult;
import org.junit.Test;

public class ProfileArtifactsActionTest {

	@Test
	public void profileWithoutNameOrWithBadVersionGetsNoDescription() {
		File archive = new File("profile.jar");
		assertNull(ProfileArtifactsAction.createProfileArtifactDescription(
				Map.of("ProfileArtifactVersion", "1.0.0"), archive));
		// 1.x is not a valid OSGi version, so a present name alone does not suffice.
		assertNull(ProfileArtifactsAction.createProfileArtifactDescription(
				Map.of("ProfileArtifactName", "demo.profile", "ProfileArtifactVersion", "1.x"), archive));
	}

	@Test
	public void performWithoutProfilesOrLocationsFails() {
		try {
			new ProfileArtifactsAction().perform(new PublisherInfo(), new PublisherResult(), new NullProgressMonitor());
		} catch (IllegalStateException e) {
			assertEquals("No profile artifacts or locations were given.", e.getMessage());
			return;
		}
		throw new AssertionError("no failure");
	}
}
