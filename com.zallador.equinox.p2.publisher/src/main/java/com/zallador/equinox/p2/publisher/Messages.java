/*
 * Localized message strings: on class load, NLS.initializeMessages fills each public static String
 * field from the same-named key in the BUNDLE_NAME resource bundle.
 */
package com.zallador.equinox.p2.publisher;

import org.eclipse.osgi.util.NLS;

/** Provides localized messages */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.zallador.equinox.p2.publisher.messages"; //$NON-NLS-1$

    public static String exception_noProfilesOrLocations;

    public static String exception_manifestMissingRequiredHeader;

    public static String debug_profileIUAlreadyPresent;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

}
