package com.zallador.equinox.p2.publisher.eclipse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * An artifact to be added to a profile.
 *
 */
public class ProfileArtifactDescription {

	protected String name;
	protected Version version;
	protected Map<String, String> attributes;
	private File location;

	public ProfileArtifactDescription(String name, Version version) {
		this.name = name;
		this.version = version;
		// An empty map means getPlatformFilter returns null instead of failing.
		attributes = new HashMap<>();
	}
	public ProfileArtifactDescription(String name, Version version, Map<String, String> attributes) {
		this.name = name;
		this.version = version;
		// The given map is kept as passed, not copied, so later changes by the caller show here; a
		// null map makes getPlatformFilter throw.
		this.attributes = attributes;
	}

	/**
	 * Returns the location of this ProfileArtifactDescription in the file system, may be null
	 * @return the location of this ProfileArtifactDescription in the file system, may be null
	 */
	public File getLocation() {
		return location;
	}
	/**
	 * Sets the location of this ProfileArtifactDescription in the file system
	 * @param value the location to be set
	 */
	public void setLocation(File value) {
		location = value;
	}
	/**
	 * Returns the name
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * Returns the version
	 * @return the version
	 */
	public Version getVersion() {
		return version;
	}
	/**
	 * Returns the live map; changing it changes this description, including its platform filter.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}
	/**
	 * Returns the platform filter or null if not available
	 * @return the platform filter or null
	 */
	public String getPlatformFilter() {
		return attributes.get("Eclipse-PlatformFilter"); //$NON-NLS-1$
	}
}
