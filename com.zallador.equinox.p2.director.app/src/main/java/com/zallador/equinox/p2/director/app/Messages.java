/*
 * Holds localized message texts that NLS fills in from the messages properties bundle when the
 * class loads, matching each public static String field to a key of the same name, so every field
 * needs that key in the bundle.
 */
package com.zallador.equinox.p2.director.app;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zallador.equinox.p2.director.app.messages"; //$NON-NLS-1$
	public static String options_file_does_not_exist;
	public static String option_requires_an_argument;
	public static String optionsFile_argument_explanation;
	public static String lt_optionsFileURI_gt;
	public static String Problem_loading_options_file;
	public static String Merged_application_arguments;
	public static String unable_to_parse_0_to_uri_1;
	public static String optionsFile_not_file_uri;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
