/*
 * Extends the p2 director application so that an -optionsFile argument is expanded before the
 * inherited argument processing runs. The file is read through ArgumentsUtil, its lines replace
 * the option and its value, the merged list is logged, and the result goes to the superclass.
 */
package com.zallador.equinox.p2.director.app;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.osgi.util.NLS;

public class DirectorApplication extends org.eclipse.equinox.internal.p2.director.app.DirectorApplication {

	private static final String PLUGIN_ID = "com.zallador.equinox.p2.director.app"; //$NON-NLS-1$
	public static final String OPTIONS_FILE_ARG = "-optionsFile"; //$NON-NLS-1$

	@Override
	public void processArguments(String[] arguments) throws CoreException {
		if (arguments == null) {
			return;
		}
		// Only the first -optionsFile, matched case-insensitively, is expanded; the loop stops
		// after merging, so arguments from the file are never scanned for another one.
		for (int i = 0; i < arguments.length; ++i) {
			String option = arguments[i];
			if (OPTIONS_FILE_ARG.equalsIgnoreCase(option)) {
				File optionsFile = getOptionsFileArgument(arguments, ++i);
				String[] argsFromOptionsFile = ArgumentsUtil.readOptionsFile(optionsFile);
				// After ++i, i points at the file value, so i - 1 is the option's own index, which
				// mergeArguments removes together with the value.
				arguments = ArgumentsUtil.mergeArguments(arguments, argsFromOptionsFile, /* optionsFileArgIndex */i - 1);
				LogHelper.log(new Status(IStatus.OK, PLUGIN_ID,
						NLS.bind(Messages.Merged_application_arguments, ArgumentsUtil.join(arguments, " ")))); //$NON-NLS-1$
				break;
			}
		}
		super.processArguments(arguments);
	}

	/**
	 * The value must exist, must not start with a dash and must parse as a file-scheme URI;
	 * otherwise the error names the option through args[argIdx - 1].
	 */
	private static File getOptionsFileArgument(String[] args, int argIdx) throws ProvisionException {
		if (argIdx < args.length) {
			String arg = args[argIdx];
			if (!arg.startsWith("-")) { //$NON-NLS-1$
				URI uri = getURI(arg);
				if (!"file".equals(uri.getScheme())) { //$NON-NLS-1$
					throw new ProvisionException(NLS.bind(Messages.optionsFile_not_file_uri, arg));
				}
				return new File(uri);
			}
		}
		throw new ProvisionException(NLS.bind(Messages.option_requires_an_argument, new Object[] { args[argIdx - 1],
				Messages.lt_optionsFileURI_gt, Messages.optionsFile_argument_explanation }));
	}

	private static URI getURI(String path) throws ProvisionException {
		try {
			return new URI(path);
		} catch (URISyntaxException e) {
			throw new ProvisionException(NLS.bind(Messages.unable_to_parse_0_to_uri_1, path, e.getMessage()));
		}
	}
}
