package com.zallador.equinox.p2.publisher.actions;

import com.zallador.equinox.p2.publisher.Constants;
import com.zallador.equinox.p2.publisher.eclipse.ProfileArtifactDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.internal.p2.publisher.Activator;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.publisher.AbstractPublisherAction;
import org.eclipse.equinox.p2.publisher.AdviceFileAdvice;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.IPublisherResult;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.spi.p2.publisher.PublisherHelper;
import org.eclipse.osgi.internal.messages.Msg;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleException;

/**
 * An action for publishing profile artifacts in the system
 */
@SuppressWarnings("restriction")
public class ProfileArtifactsAction extends AbstractPublisherAction {
    /** The namespace to use for SAG type cappabilities */
    public static final String SAG_TYPE_NS = "com.zallador.equinox.p2.type"; //$NON-NLS-1$

    /**
     * This is not final, but PROFILE_CAPABILITY reads it once at class initialization. Later
     * changes to TYPE do not reach that capability.
     */
    public static String TYPE = "profile"; //$NON-NLS-1$

    /**
     * Every profile IU provides this capability, version 1.0.0, in the SAG_TYPE_NS namespace.
     */
    public static final IProvidedCapability PROFILE_CAPABILITY = MetadataFactory
            .createProvidedCapability(SAG_TYPE_NS, TYPE, Version.createOSGi(1, 0, 0));

    /** The locations of the profile artifacts to publish */
    protected File[] profileArtifactLocations;

    /**
     * Description for profile artifacts on the machine.
     */
    protected ProfileArtifactDescription[] profileArtifacts;

    /**
     * Constructor available by subclasses.
     */
    protected ProfileArtifactsAction() {
    }

    /**
     * Creates a new profiles action for the given profile locations
     * 
     * @param profileArtifactLocations
     *            the profiles action to publish
     */
    public ProfileArtifactsAction(final File[] profileArtifactLocations) {
        this.profileArtifactLocations = profileArtifactLocations;
    }

    @Override
    public IStatus perform(final IPublisherInfo publisherInfo, final IPublisherResult result,
            final IProgressMonitor monitor) {
        // Either ready-made descriptions or locations must be set. Ready-made descriptions take
        // priority.
        if (profileArtifacts == null && profileArtifactLocations == null) {
            throw new IllegalStateException(com.zallador.equinox.p2.publisher.Messages.exception_noProfilesOrLocations);
        }
        setPublisherInfo(publisherInfo);
        try {
            // Descriptions are only computed here, after directories are expanded into the files
            // they contain.
            if (profileArtifacts == null) {
                profileArtifacts = getProfileArtifactDescriptions(expandLocations(profileArtifactLocations), monitor);
            }

            // The array holds one entry per location, and entries that failed are null.
            for (final ProfileArtifactDescription pd : profileArtifacts) {
                // skip locations whose description could not be computed
                if (pd == null) {
                    continue;
                }
                // create profile IU
                final Version version = PublisherHelper.fromOSGiVersion(pd.getVersion());
                // An IU found for this name and version is reused, so advice and IU creation
                // happen only once. The artifact is still published and the IU added as a root
                // each time.
                IInstallableUnit profileIU = queryForIU(result, pd.getName(), version);

                final IArtifactKey key = PublisherHelper.createBinaryArtifactKey(pd.getName(), version);
                if (profileIU == null) {
                    // Only create advice the first time the IU is created
                    createAdviceFileAdvice(pd, info);
                    profileIU = createProfileIU(pd, key);
                } else {
                    final String message = NLS.bind(
                            com.zallador.equinox.p2.publisher.Messages.debug_profileIUAlreadyPresent, new Object[] {
                                    profileIU.getId(), profileIU.getVersion().toString() });
                    // OK severity means this is logged for information only.
                    final IStatus status = new Status(IStatus.OK, Activator.ID, message);
                    LogHelper.log(status);
                }

                // create artifact descriptor
                final IArtifactDescriptor ad = PublisherHelper.createArtifactDescriptor(key, pd.getLocation());
                // Artifact properties advice must be applied before the descriptor is published.
                processArtifactPropertiesAdvice(profileIU, ad, info);
                publishArtifact(ad, pd.getLocation(), info);
                result.addIU(profileIU, IPublisherResult.ROOT);

                final MetadataFactory.InstallableUnitDescription[] others = processAdditionalInstallableUnitsAdvice(
                        profileIU, info);
                // A null array means there are no additional IUs. Each additional IU is added as a
                // root.
                for (int iuIndex = 0; others != null && iuIndex < others.length; iuIndex++) {
                    result.addIU(MetadataFactory.createInstallableUnit(others[iuIndex]), IPublisherResult.ROOT);
                }
            }
            // Cleared so that a later call recomputes descriptions from the locations. A cancelled
            // run skips this and keeps them.
            profileArtifacts = null;
            return Status.OK_STATUS;
        } catch (OperationCanceledException e) {
            // Cancellation raised while computing descriptions ends the action with CANCEL_STATUS
            // instead of propagating.
            return Status.CANCEL_STATUS;
        }
    }

    /**
     * Creates and returns the IU for the given profile artifact
     * 
     * @param profileDescriptor
     *            the profile for which to create an IU
     */
    protected IInstallableUnit createProfileIU(final ProfileArtifactDescription profileDescriptor, final IArtifactKey key) {
        final MetadataFactory.InstallableUnitDescription iu = new MetadataFactory.InstallableUnitDescription();
        iu.setId(profileDescriptor.getName());
        iu.setVersion(PublisherHelper.fromOSGiVersion(profileDescriptor.getVersion()));
        iu.setFilter(profileDescriptor.getPlatformFilter());
        // As a singleton, only one version of this id can be installed at a time.
        iu.setSingleton(true);
        iu.setTouchpointType(PublisherHelper.TOUCHPOINT_NATIVE);

        // The IU updates any lower version of the same id. For version 2.1.0 the range is
        // [0.0.0,2.1.0).
        final IUpdateDescriptor updateDescriptor = MetadataFactory.createUpdateDescriptor(profileDescriptor.getName(),
                PublisherHelper.fromOSGiVersionRange(new VersionRange(String.format("[%s,%s)",
                        "0.0.0", profileDescriptor.getVersion()))), 0, null);
        iu.setUpdateDescriptor(updateDescriptor);

        final IProvidedCapability selfCapability = createSelfCapability(iu.getId(), iu.getVersion());
        iu.setCapabilities(new IProvidedCapability[] { selfCapability, PROFILE_CAPABILITY });
        iu.setArtifacts(new IArtifactKey[] { key });

        // Capability advice runs only after the self and profile capabilities are set.
        processCapabilityAdvice(iu, info);

        final Map<String, String> touchpointData = new HashMap<>();

        /* Profile plug-in data */
        touchpointData.put("manifest", toManifestString(profileDescriptor.getAttributes()));
        // The manifest attributes are stored as "Key: value" lines under the "manifest" key before
        // touchpoint advice is merged in.
        processTouchpointAdvice(iu, touchpointData, info);

        processInstallableUnitPropertiesAdvice(iu, info);
        return MetadataFactory.createInstallableUnit(iu);
    }

    /**
     * Returns profile artifact descriptions for the given array of locations. The content of each given location is
     * expanded and each entry is represented in the resulting list.
     */
    protected ProfileArtifactDescription[] getProfileArtifactDescriptions(
            final File[] profileArtifactLocations, final IProgressMonitor monitor) {
        // A null location array yields an empty array, not null.
        if (profileArtifactLocations == null) {
            return new ProfileArtifactDescription[0];
        }
        // Results keep the order of the locations. A slot is null when no description could be
        // made.
        final ProfileArtifactDescription[] result = new ProfileArtifactDescription[profileArtifactLocations.length];
        for (int i = 0; i < profileArtifactLocations.length; i++) {
            // Cancellation is checked before each location, so the monitor must not be null.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            result[i] = createProfileArtifactDescription(profileArtifactLocations[i]);
        }
        return result;
    }

    /**
     * Returns the profile artifact descriptor for the profile artifact at the specified location, or null if the profile
     * description for the input location could not be computed.
     * 
     * @param profileArtifactLocation
     *            the location of the profile artifact to describe
     */
    public static ProfileArtifactDescription createProfileArtifactDescription(
            final Map<String, String> manifest, final File profileArtifactLocation) {

        // Any manifest problem below is logged as a warning and yields null instead of an
        // exception.
        try {
            // profile artifact name
            final String profileArtifactName = manifest.get(Constants.PROFILE_ARTIFACT_NAME);
            // The name header is required. Without it there is no description.
            if (profileArtifactName == null) {
                final String message = NLS.bind(
                        com.zallador.equinox.p2.publisher.Messages.exception_manifestMissingRequiredHeader,
                        Constants.PROFILE_ARTIFACT_NAME, profileArtifactLocation.getAbsolutePath());
                throw new BundleException(message, BundleException.MANIFEST_ERROR);
            }

            // profile artifact version
            final String profileArtifactVersion = manifest.get(Constants.PROFILE_ARTIFACT_VERSION);
            // A missing version header gives the empty version 0.0.0. An unparsable one is treated
            // as a manifest error.
            org.osgi.framework.Version version = org.osgi.framework.Version.emptyVersion;
            try {
                if (profileArtifactVersion != null) {
                    version = org.osgi.framework.Version.parseVersion(profileArtifactVersion);
                }
            } catch (final IllegalArgumentException ex) {
                final String message = NLS.bind(Msg.MANIFEST_INVALID_HEADER_EXCEPTION, Constants.PROFILE_ARTIFACT_VERSION,
                        profileArtifactVersion);
                throw new BundleException(message + " : " + ex.getMessage(), BundleException.MANIFEST_ERROR, ex);
            }

            // create description
            final ProfileArtifactDescription description = new ProfileArtifactDescription(profileArtifactName, version,
                    manifest);
            // The location is needed later to find the advice file and to publish the artifact.
            description.setLocation(profileArtifactLocation);
            return description;
        } catch (final BundleException e) {
            final String message = NLS.bind(org.eclipse.equinox.internal.p2.publisher.Messages.exception_stateAddition,
                    profileArtifactLocation == null ? null : profileArtifactLocation.getAbsoluteFile());
            final IStatus status = new Status(IStatus.WARNING, Activator.ID, message, e);
            LogHelper.log(status);
        }
        return null;
    }

    /**
     * Optionally create an Advice File Advice for a profile artifact.
     * 
     * @param profileDescription
     *            the profile artifact description
     * @param publisherInfo
     *            the IPublisherInfo involved in the generation.
     */
    private static void createAdviceFileAdvice(final ProfileArtifactDescription profileDescription,
            final IPublisherInfo publisherInfo) {
        // The advice file is looked up at the artifact's absolute path under the bundle advice
        // file name. It is only registered when it actually holds advice.
        final AdviceFileAdvice advice = new AdviceFileAdvice(profileDescription.getName(),
                PublisherHelper.fromOSGiVersion(profileDescription.getVersion()),
                new Path(profileDescription.getLocation().getAbsolutePath()), AdviceFileAdvice.BUNDLE_ADVICE_FILE);
        if (advice.containsAdvice()) {
            publisherInfo.addAdvice(advice);
        }
    }

    /**
     * Writes one "key: value" line per attribute, in map iteration order. For example, {A=1} gives
     * "A: 1\n". Null attributes give null.
     */
    protected static String toManifestString(final Map<String, String> attributes) {
        if (attributes == null) {
            return null;
        }
        final StringBuffer result = new StringBuffer();
        for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
            result.append(attribute.getKey()).append(": ").append(attribute.getValue()).append('\n');
        }
        return result.toString();
    }

    /**
     * Returns a profile artifact description for the profile artifact at the specified location, or null if the profile
     * artifact description for the input location could not be computed.
     * 
     * @param profileArtifactLocation
     *            the location of the profile to describe
     */
    public static ProfileArtifactDescription createProfileArtifactDescription(final File profileArtifactLocation) {
        // No readable manifest means no description.
        final Map<String, String> manifest = loadManifest(profileArtifactLocation);
        if (manifest == null) {
            return null;
        }
        return createProfileArtifactDescription(manifest, profileArtifactLocation);
    }

    /**
     * Returns the manifest stored at the specified profile artifact location. If no manifest exists at this location,
     * null is returned.
     * 
     * @param profileArtifactLocation
     *            the profile artifact to load the manifest for
     */
    public static Map<String, String> loadManifest(final File profileArtifactLocation) {
        InputStream manifestStream = null;
        ZipFile jarFile = null;
        try {
            // Only existing files with a jar or zip extension, in any case, are opened.
            // Directories and other files yield null.
            final String ext = new Path(profileArtifactLocation.getName()).getFileExtension();
            if (("jar".equalsIgnoreCase(ext) || "zip".equalsIgnoreCase(ext)) && profileArtifactLocation.isFile()) {
                jarFile = new ZipFile(profileArtifactLocation, ZipFile.OPEN_READ);
                final ZipEntry manifestEntry = jarFile.getEntry("META-INF/MANIFEST.MF");
                // An archive without META-INF/MANIFEST.MF yields null.
                if (manifestEntry != null) {
                    manifestStream = jarFile.getInputStream(manifestEntry);
                }
            }
        } catch (final IOException e) {
            // A failure to open is only logged. The method then returns null.
            final String message = NLS.bind(org.eclipse.equinox.internal.p2.publisher.Messages.exception_errorLoadingManifest,
                    profileArtifactLocation);
            LogHelper.log(new Status(IStatus.WARNING, Activator.ID, message, e));
        }

        try {
            if (manifestStream == null) {
                return null;
            }
            try {
                // Read and parse errors are both logged as errors, and the method falls through to
                // return null.
                return ManifestElement.parseBundleManifest(manifestStream, null);
            } catch (final IOException e) {
                final String message = NLS.bind(org.eclipse.equinox.internal.p2.publisher.Messages.exception_errorReadingManifest,
                        profileArtifactLocation, e.getMessage());
                LogHelper.log(new Status(IStatus.ERROR, Activator.ID, message, e));
            } catch (final BundleException e) {
                final String message = NLS.bind(org.eclipse.equinox.internal.p2.publisher.Messages.exception_errorReadingManifest,
                        profileArtifactLocation, e.getMessage());
                LogHelper.log(new Status(IStatus.ERROR, Activator.ID, message, e));
            }
        } finally {
            // Closing the zip on every path also closes the manifest stream taken from it. Close
            // errors are ignored.
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (final IOException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Recursively expands the list of items to publish, such that given directories are further explored for candidate
     * bundles to publish.
     */
    protected File[] expandLocations(final File[] list) {
        final ArrayList<File> result = new ArrayList<>();
        // Directories are flattened depth-first into the files they contain.
        expandLocations(list, result);
        return result.toArray(new File[result.size()]);
    }

    protected void expandLocations(final File[] list, final ArrayList<File> result) {
        // listFiles returns null for an unreadable directory, which then adds nothing.
        if (list == null) {
            return;
        }
        for (final File location : list) {
            if (location.isDirectory()) {
                expandLocations(location.listFiles(), result);
            } else {
                result.add(location);
            }
        }
    }
}
