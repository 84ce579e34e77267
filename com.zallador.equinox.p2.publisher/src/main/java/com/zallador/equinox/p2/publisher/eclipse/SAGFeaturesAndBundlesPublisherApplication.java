package com.zallador.equinox.p2.publisher.eclipse;

import com.zallador.equinox.p2.publisher.actions.GreedyOptionalsBundlesAction;
import com.zallador.equinox.p2.publisher.actions.ProfileArtifactsAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.updatesite.CategoryXMLAction;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.publisher.AbstractPublisherAction;
import org.eclipse.equinox.p2.publisher.AbstractPublisherApplication;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.actions.JREAction;
import org.eclipse.equinox.p2.publisher.actions.RootIUAction;
import org.eclipse.equinox.p2.publisher.actions.RootIUResultFilterAdvice;
import org.eclipse.equinox.p2.publisher.eclipse.FeaturesAction;

/**
 * Publisher application for features and bundles, with an option to add profile artifacts.
 *
 */
@SuppressWarnings("restriction")
public class SAGFeaturesAndBundlesPublisherApplication extends AbstractPublisherApplication {

	protected static final String ANT_PREFIX = "${"; //$NON-NLS-1$

	//cmd line options
	protected File[] features = null;
	protected File[] bundles = null;
	protected File[] profiles = null;
	protected String rootIu = null;
	protected String rootVersion = null;
	protected boolean generateJreIu = false;
	protected boolean greedyOptionals = false;

	protected URI categoryXml = null;
	private String siteQualifier = ""; //$NON-NLS-1$
	protected String categoryVersion = null;
	protected String jreLocation = null;


	@Override
	protected void processParameter(String arg, String parameter, PublisherInfo pinfo) throws URISyntaxException {
		// The base class sees every argument first, so options it also knows are handled by both;
		// options not listed here have no effect in this class.
		super.processParameter(arg, parameter, pinfo);
		// Option names match case-insensitively, for example -FeaturesFile.
		switch(arg.toLowerCase()) {
		case "-features": //$NON-NLS-1$
			features = createFiles(parameter);
			break;
		// The list option and its file option set the same field, so whichever comes last on the
		// command line wins.
		case "-featuresfile": //$NON-NLS-1$
			try{
				// The parameter must be a URI. java.io.File accepts only an absolute file: URI and
				// throws IllegalArgumentException for anything else; no handler here catches that.
				URI featuresFileUri = URIUtil.fromString(parameter);
				features = readFiles(featuresFileUri);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("Features file location (" + parameter + ") must be a URL."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot read features file.", e);
			}
			break;
		case "-bundles": //$NON-NLS-1$
			bundles = createFiles(parameter);
			break;
		case "-bundlesfile": //$NON-NLS-1$
			try{
				URI bundlesFileUri = URIUtil.fromString(parameter);
				bundles = readFiles(bundlesFileUri);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("Bundles file location (" + parameter + ") must be a URL."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot read bundles file.", e);
			}
			break;
		case "-profiles": //$NON-NLS-1$
			profiles = createFiles(parameter);
			break;
		case "-profilesfile": //$NON-NLS-1$
			try{
				URI profilesFileUri = URIUtil.fromString(parameter);
				profiles = readFiles(profilesFileUri);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("Profile artifacts file location (" + parameter + ") must be a URL."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot read profile artifacts file.", e);
			}
			break;
		case "-iu": //$NON-NLS-1$
			rootIu = parameter;
			break;
		case "-version": //$NON-NLS-1$
			rootVersion = parameter;
			break;
		case "-category": //$NON-NLS-1$
			setCategory(parameter);
			break;
		case "-categoryversion": //$NON-NLS-1$
			setCategoryVersion(parameter);
			break;
		case "-sitequalifier": //$NON-NLS-1$
			setSiteQualifier(parameter);
			break;
		case "-jrelocation": //$NON-NLS-1$
			setJreLocation(parameter);
			break;
		}
	}

	@Override
	protected void processFlag(String arg, PublisherInfo publisherInfo) {
		super.processFlag(arg, publisherInfo);
		switch(arg.toLowerCase()) {
		case "-addjre": //$NON-NLS-1$
			generateJreIu= true;
			break;
		case "-greedyoptionals": //$NON-NLS-1$
			greedyOptionals = true;
			break;
		}
	}
	
	private static File[] createFiles(String parameter) {
		String[] filespecs= AbstractPublisherAction.getArrayFromString(parameter, ","); //$NON-NLS-1$
		File[] result= new File[filespecs.length];
		for (int i= 0; i < filespecs.length; i++) {
			result[i]= new File(filespecs[i]);
		}
		return result;
	}

	protected IPublisherAction[] createActions() {

		ArrayList<IPublisherAction> result = new ArrayList<>();

		//setup the features and bundle actions from cmdline parametters
		if (features == null)
			features = new File[] {new File(source, "features")}; //$NON-NLS-1$

		// FeaturesAction is added before the bundles action.
		FeaturesAction fa =	new FeaturesAction(features);
		result.add(fa);

		if (bundles == null)
			bundles = new File[] {new File(source, "plugins")}; //$NON-NLS-1$

		//GreedyOptionalsBundlesAction is used instead of the standard BundlesAction
		GreedyOptionalsBundlesAction ba = new GreedyOptionalsBundlesAction(bundles, greedyOptionals);
		result.add(ba);

		// add profile artifacts if available
		if (profiles != null) {
			ProfileArtifactsAction paa = new ProfileArtifactsAction(profiles);
			result.add(paa);
		}
		
		// create JRE action
		if (generateJreIu) {
			if (jreLocation != null) {
				JREAction jreAction = generateJreAction();
				result.add(jreAction);
			} else {
				// -addjre without -jrelocation still adds a JRE action, built with a null file.
				result.add(new JREAction((File)null));
			}
		}

		//add RootIUAction (depending on previous configured actions)
		if (rootIu != null) {
			// The root IU action uses the version from -version and must come after the actions
			// whose results it gathers.
			result.add(new RootIUAction(rootIu, Version.parseVersion(rootVersion), rootIu));
			// add an advise so that the RootIUAction will be the only resulting
			// published Iu
			info.addAdvice(new RootIUResultFilterAdvice(null));
		}

		// add category action if available
		if (categoryXml != null){
			CategoryXMLAction action = new CategoryXMLAction(categoryXml, siteQualifier);
			if (categoryVersion != null)
				action.setCategoryVersion(categoryVersion);
			result.add(action);
		}

		return result.toArray(new IPublisherAction[result.size()]);
	}

	/**
	 * The static uri of the category definition xml document
	 */
	public void setCategory(String value) {
		// An empty value or an unexpanded Ant property such as "${category}" is ignored and leaves
		// the previous value.
		if (value != null && value.length() > 0 && !value.startsWith(ANT_PREFIX))
			try {
				categoryXml = URIUtil.fromString(value);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException("Category description location (" + value + ") must be a URL.");
			}
	}

	/**
	 * The version of the category definition
	 */
	public void setCategoryVersion(String version) {
		// An unexpanded Ant property such as "${version}" is ignored.
		if (version != null && !version.startsWith(ANT_PREFIX))
			this.categoryVersion = version;
	}

	public void setSiteQualifier(String siteQualifier) {
		if (siteQualifier != null && !siteQualifier.startsWith(ANT_PREFIX))
			this.siteQualifier = siteQualifier;
	}
	/**
	 * Sets the JRE location; blank values are ignored
	 * @param jreLocation the JRE location
	 */
	public void setJreLocation(String jreLocation) {
		// A blank or whitespace-only value leaves the previous location; other values are trimmed.
		if (jreLocation == null || jreLocation.trim().length() <= 0)
			return;
		this.jreLocation = jreLocation.trim();
	}

	/**
	 * Extracts file names from a text file from one file per line
	 * @param artifactsFileUri the text file
	 * @return the files listed, without blank lines or duplicates
	 */
	private static File[] readFiles(URI artifactsFileUri) throws IOException {
		try(BufferedReader br = new BufferedReader(new FileReader(new File(artifactsFileUri)))) {
		    Set<File> files = new LinkedHashSet<>();
		    // Lines are not trimmed, so " a.jar" and "a.jar" are different entries. Relative
		    // entries resolve against the working directory, not the list file's folder. The
		    // LinkedHashSet drops repeated lines and keeps first-seen order.
		    for(String line; (line = br.readLine()) != null; ) {
		        if (!line.trim().isEmpty())
		        	files.add(new File(line));
		    }
		    return files.toArray(new File[files.size()]);
		}
	}
	
	private JREAction generateJreAction() {
		if (jreLocation != null && jreLocation.length() > 0) {
			File file = new File(jreLocation);
			// An existing path is passed as a File; otherwise the raw string goes to JREAction's
			// String constructor.
			if (file.exists()) {
				return new JREAction(file);
			} else {
				return new JREAction(jreLocation);
			}
		} else {
			return new JREAction((File)null);
		}
	}

}
