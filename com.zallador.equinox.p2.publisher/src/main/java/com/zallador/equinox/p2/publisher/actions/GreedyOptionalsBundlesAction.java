/*
 * Publishes bundles like BundlesAction but decides, for each Import-Package or Require-Bundle
 * requirement, whether p2 should install it greedily. Both overrides follow one rule: mandatory
 * requirements are greedy with minimum 1, while optional ones get minimum 0. An optional
 * requirement takes its greediness from an x-installation directive in the raw manifest header, or
 * falls back to the greedyOptionals flag set at construction when there is none.
 * getInstallationDirective looks the requirement name up in the header elements, and isEmpty
 * treats null and "" alike.
 */
package com.zallador.equinox.p2.publisher.actions;

import java.io.File;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.publisher.eclipse.BundlesAction;
import org.eclipse.equinox.spi.p2.publisher.PublisherHelper;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.util.ManifestElement;

public class GreedyOptionalsBundlesAction extends BundlesAction {
    /**
     * Default greediness for optional requirements whose header entry carries no x-installation
     * directive.
     */
    protected final boolean greedyOptionals;

    /**
     * Creates a new bundles action for the given bundle locations.
     * 
     * @param locations
     *            the bundles to publish
     */
    public GreedyOptionalsBundlesAction(final File[] locations, final boolean greedyOptionals) {
        super(locations);
        this.greedyOptionals = greedyOptionals;
    }

    /**
     * Creates a new bundles action for the given bundle descriptions.
     * 
     * @param bundles
     *            the bundles to publish
     */
    public GreedyOptionalsBundlesAction(final BundleDescription[] bundles, final boolean greedyOptionals) {
        super(bundles);
        this.greedyOptionals = greedyOptionals;
    }

    @Override
    protected void addImportPackageRequirement(final List<IRequirement> reqsDeps,
            final ImportPackageSpecification importSpec, final ManifestElement[] rawImportPackageHeader) {
        final VersionRange versionRange = PublisherHelper.fromOSGiVersionRange(importSpec.getVersionRange());
        boolean optional = isOptional(importSpec);
        final int min;

        final boolean greedy;
        if (optional) {
            String installationDirective = getInstallationDirective(importSpec.getName(), rawImportPackageHeader);
            if (isEmpty(installationDirective)) {
                greedy = greedyOptionals;
            } else {
                // Any non-empty value other than exactly "greedy" makes the requirement
                // non-greedy, and the comparison is case-sensitive.
                greedy = "greedy".equals(installationDirective);
            }
            // An optional import may resolve to nothing, so its minimum is 0, while a mandatory
            // one needs exactly one; the maximum is 1 in both cases.
            min = 0;
        } else {
            greedy = true;
            min = 1;
        }
        // For example, an optional import marked x-installation:=greedy yields namespace
        // java.package, min 0, max 1 and greedy true, with a null filter.
        reqsDeps.add(MetadataFactory.createRequirement("java.package", importSpec.getName(),
                versionRange, null, min, 1, greedy));
    }

    @Override
    protected void addRequireBundleRequirement(final List<IRequirement> reqsDeps,
            final BundleSpecification requiredBundle, final ManifestElement[] rawRequireBundleHeader) {
        final boolean optional = requiredBundle.isOptional();
        final boolean greedy;
        if (optional) {
            String installationDirective = getInstallationDirective(requiredBundle.getName(), rawRequireBundleHeader);
            if (isEmpty(installationDirective)) {
                greedy = greedyOptionals;
            } else {
                greedy = "greedy".equals(installationDirective);
            }
        } else {
            greedy = true;
        }
        // Same shape as the package case but in the osgi.bundle namespace, with the minimum
        // computed inline from the optional flag.
        reqsDeps.add(MetadataFactory.createRequirement("osgi.bundle", requiredBundle.getName(),
                PublisherHelper.fromOSGiVersionRange(requiredBundle.getVersionRange()), null, optional ? 0 : 1, 1,
                greedy));
    }

    /**
     * Tries to find an x-installation directive in the corresponding bundle header.
     * 
     * @param requirementId
     *            the id of the requirement to consider
     * @param correspondingBundleHeader
     *            the corresponding bundle header
     * @return the x-installation directive, or null if none
     */
    private static String getInstallationDirective(final String requirementId,
            final ManifestElement[] correspondingBundleHeader) {

        // Returns the directive of the first element whose value components include the id; one
        // element may name several packages, so each component is compared. The header array must
        // not be null.
        for (final ManifestElement manifestElement : correspondingBundleHeader) {
            final String[] packages = manifestElement.getValueComponents();
            for (final String pckg : packages) {
                if (requirementId.equals(pckg)) {
                    // Yields null when the matching element has no such directive, and callers
                    // treat that like an absent entry.
                    return manifestElement.getDirective("x-installation");
                }
            }
        }
        return null;

    }

    /**
     * @param str
     *            a string
     * @return true if the given string is null or empty.
     */
    private static boolean isEmpty(final String str) {
        return str == null || str.isEmpty();
    }
}
