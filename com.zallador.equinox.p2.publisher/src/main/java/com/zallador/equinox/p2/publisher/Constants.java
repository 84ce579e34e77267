package com.zallador.equinox.p2.publisher;

/** Internal constants */
public final class Constants {
    /** Manifest header for profile artifacts: Artifact name */
    public static final String PROFILE_ARTIFACT_NAME = "ProfileArtifactName";

    /** Manifest header for profile artifacts: Artifact version */
    public static final String PROFILE_ARTIFACT_VERSION = "ProfileArtifactVersion";
}
