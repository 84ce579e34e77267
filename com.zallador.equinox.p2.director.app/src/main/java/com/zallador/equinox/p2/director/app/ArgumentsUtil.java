/*
 * Turns an options file into command-line arguments and splices them into an existing argument
 * array. readOptionsFile yields the arguments, mergeArguments puts them in place of the option and
 * its value, and join renders the result as one string for logging.
 */
package com.zallador.equinox.p2.director.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.LinkedList;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.osgi.util.NLS;

public final class ArgumentsUtil {

	/**
	 * Each line, trimmed, becomes one argument in file order, so a blank line gives an
	 * empty-string argument; a missing file or a read error becomes a ProvisionException.
	 */
	static String[] readOptionsFile(File optionsFile) throws ProvisionException {
		if (!optionsFile.exists()) {
			throw new ProvisionException(NLS.bind(Messages.options_file_does_not_exist, optionsFile.getAbsolutePath()));
		}
		try {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(optionsFile), "UTF-8"))) {
				LinkedList<String> args = new LinkedList<>();
				String nextArg;
				while ((nextArg = reader.readLine()) != null) {
					args.add(nextArg.trim());
				}
				return args.toArray(new String[0]);
			}
		} catch (IOException e) {
			throw new ProvisionException(NLS.bind(Messages.Problem_loading_options_file, optionsFile), e);
		}
	}

	static String[] mergeArguments(String[] originalArgs, String[] argsFromOptionsFile, int optionsFileArgIndex) {
		// The option at optionsFileArgIndex and its value are both dropped, hence minus 2; e.g.
		// ["-a","-optionsFile","f","-b"] with file args ["x","y"] at index 1 gives
		// ["-a","x","y","-b"].
		String[] mergedArgs = new String[originalArgs.length + argsFromOptionsFile.length - 2];
		System.arraycopy(originalArgs, 0, mergedArgs, 0, optionsFileArgIndex);
		System.arraycopy(argsFromOptionsFile, 0, mergedArgs, optionsFileArgIndex, argsFromOptionsFile.length);
		System.arraycopy(originalArgs, /* arg src pos */optionsFileArgIndex + 2, mergedArgs,
				/* arg dest pos */optionsFileArgIndex + argsFromOptionsFile.length,
				/* nbr of arguments */originalArgs.length - optionsFileArgIndex - 2);
		return mergedArgs;
	}

	static String join(String[] args, String separator) {
		StringWriter writer = new StringWriter();
		for (int i = 0; i < args.length; ++i) {
			if (i > 0) {
				writer.append(separator);
			}
			writer.append(args[i]);
		}
		return writer.toString();
	}
}
