/*
 * Starts the director and publisher applications as separate processes through ../run.sh and
 * inspects what they leave on disk. publish runs once before all tests: it builds a feature, two
 * bundles, two profile archives and a category in a temporary folder. It then publishes them
 * twice, into repository with every option and into listRepository from list options and list
 * files. Tests search each repository's content.xml for XML fragments or run the director against
 * repository. run waits up to three minutes, captures merged output and asserts the exit code.
 */
package com.zallador.equinox.p2.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts both applications through run.sh, as a user does, on features, bundles, profile artifacts
 * and a category made here.
 */
public class ApplicationsEndToEndTest {
	private static final String DIRECTOR = "com.zallador.equinox.p2.director.app.application";
	private static final String PUBLISHER = "com.zallador.equinox.p2.publisher.SAGFeaturesAndBundlesPublisher";

	/**
	 * One folder for the whole class keeps the repositories made in publish available to every
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Published from a source folder, a profiles folder and a category, with every option. */
	private static File repository;
	/**
	 * Console output of the full publisher run, searched later for the warning about the nameless
	 * profile archive.
	 */
	private static String published;
	/** Published from list options and list files. */
	private static File listRepository;

	@BeforeClass
	public static void publish() throws Exception {
		File source = tmp.newFolder("source");
		write(new File(source, "features/demo.feature_1.0.0/feature.xml"), "<feature id='demo.feature' version='1.0.0'>"
				+ "<plugin id='demo.bundle' version='1.0.0' unpack='false'/></feature>");
		// One optional import has x-installation:=other and one has no directive, so with
		// -greedyOptionals both outcomes show up in content.xml.
		File demoBundle = archive(new File(source, "plugins/demo.bundle_1.0.0.jar"), "Bundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: demo.bundle\nBundle-Version: 1.0.0\n"
				+ "Import-Package: p.other;resolution:=optional;x-installation:=other,p.none;resolution:=optional\n",
				null);
		File plainBundle = archive(new File(source, "plugins/plain.bundle_2.0.0.jar"),
				"Bundle-ManifestVersion: 2\nBundle-SymbolicName: plain.bundle\nBundle-Version: 2.0.0\n", null);
		File profiles = tmp.newFolder("profiles");
		// The p2.inf adds the property demo.advice=yes, and the platform filter header reappears
		// as (osgi.os=linux) in the unit.
		File profile = archive(new File(profiles, "demo-profile.zip"), "ProfileArtifactName: demo.profile\n"
				+ "ProfileArtifactVersion: 2.1.0\nEclipse-PlatformFilter: (osgi.os=linux)\n",
				"properties.0.name = demo.advice\nproperties.0.value = yes\n");
		// Lacks ProfileArtifactName and sits in a subfolder; the run reports the missing header
		// for it instead of publishing it.
		archive(new File(profiles, "more/nameless.jar"), "ProfileArtifactVersion: 1.0.0\n", null);
		File category = write(new File(tmp.getRoot(), "category.xml"), "<site><feature id='demo.feature' "
				+ "version='1.0.0'><category name='demo.cat'/></feature><category-def name='demo.cat' label='Demo'/></site>");

		repository = new File(tmp.getRoot(), "repository");
		// -siteQualifier q and -categoryVersion 3.0.0 yield category unit q.demo.cat 3.0.0; -iu
		// and -version yield root unit demo.root 1.2.3.
		published = publish(repository, "-source", source.getPath(), "-profiles", profiles.getPath(),
				"-greedyOptionals", "-iu", "demo.root", "-version", "1.2.3", "-category", uri(category),
				"-categoryVersion", "3.0.0", "-siteQualifier", "q", "-addJRE");

		listRepository = new File(tmp.getRoot(), "list-repository");
		// The features file ends in blank lines, bundles come comma-separated, and the profile
		// comes through a one-line profiles file.
		publish(listRepository,
				"-featuresFile", uri(write(tmp.newFile(), new File(source, "features").getPath() + "\n\n")),
				"-bundles", demoBundle.getPath() + "," + plainBundle.getPath(),
				"-profilesFile", uri(write(tmp.newFile(), profile.getPath())));
	}

	@Test
	public void publishesFeaturesAndBundlesFromSourceAndLists() throws IOException {
		for (File repo : new File[] { repository, listRepository }) {
			assertContent(repo, "<unit id='demo.feature.feature.group' version='1.0.0'",
					"<unit id='demo.bundle' version='1.0.0'", "<unit id='plain.bundle' version='2.0.0'");
			assertTrue(new File(repo, "features/demo.feature_1.0.0.jar").isFile());
			assertTrue(new File(repo, "plugins/plain.bundle_2.0.0.jar").isFile());
		}
	}

	@Test
	public void optionalRequirementsAreGreedyByDirectiveOrGreedyOptionals() throws IOException {
		// p.none carries no greedy attribute while p.other shows greedy='false': -greedyOptionals
		// made p.none greedy, and the other directive kept p.other non-greedy.
		assertContent(repository, "name='p.none' range='0.0.0' optional='true'/>",
				"name='p.other' range='0.0.0' optional='true' greedy='false'/>");
	}

	@Test
	public void publishesProfileArtifactsAndSkipsOneWithoutName() throws IOException {
		// The profile unit needs the update range below 2.1.0, a binary artifact and the native
		// touchpoint with the manifest as an instruction; &#xA; is the escaped newline after the
		// name header.
		assertContent(repository, "<unit id='demo.profile' version='2.1.0'>",
				"<update id='demo.profile' range='[0.0.0,2.1.0)' severity='0'/>",
				"<property name='demo.advice' value='yes'/>",
				"<provided namespace='com.zallador.equinox.p2.type' name='profile' version='1.0.0'/>",
				"(osgi.os=linux)", "<artifact classifier='binary' id='demo.profile' version='2.1.0'/>",
				"<touchpoint id='org.eclipse.equinox.p2.native' version='1.0.0'/>",
				"<instruction key='manifest'>", "ProfileArtifactName: demo.profile&#xA;");
		assertTrue(new File(repository, "binary/demo.profile_2.1.0").isFile());
		assertTrue(published, published.contains("The required manifest header ProfileArtifactName is missing in "
				+ new File(tmp.getRoot(), "profiles/more/nameless.jar")));
		assertContent(listRepository, "<unit id='demo.profile' version='2.1.0'>");
	}

	@Test
	public void rootIUGathersThePublishedUnits() throws IOException {
		assertContent(repository, "<unit id='demo.root' version='1.2.3'>",
				"<required namespace='org.eclipse.equinox.p2.iu' name='plain.bundle' range='[2.0.0,2.0.0]'/>");
	}

	@Test
	public void publishesCategories() throws IOException {
		assertContent(repository, "<unit id='q.demo.cat' version='3.0.0'>",
				"<property name='org.eclipse.equinox.p2.type.category' value='true'/>");
	}

	@Test
	public void publishesJRE() throws IOException {
		assertContent(repository, "<unit id='a.jre.javase' version='17.0.0'");
	}

	@Test
	public void directorMergesOptionsFileAndInstalls() throws Exception {
		File destination = new File(tmp.getRoot(), "installed");
		// Lines are trimmed: the padded plain.bundle shows up bare in the merged arguments,
		// spliced in where -optionsFile stood, before -list.
		File options = write(tmp.newFile(),
				"-installIU\n  plain.bundle  \n-destination\n" + destination + "\n-profile\nDemo\n");
		String output = run(0, DIRECTOR, "-repository", uri(repository), "-optionsFile", uri(options), "-list");
		assertTrue(output, output.contains("Merged application arguments: -repository " + uri(repository)
				+ " -installIU plain.bundle -destination " + destination + " -profile Demo -list"));
		assertTrue(output, output.contains("demo.feature.feature.group=1.0.0"));
		assertTrue(new File(destination, "plugins/plain.bundle_2.0.0.jar").isFile());
	}

	@Test
	public void directorFailsOnOptionsFileWithoutFileScheme() throws Exception {
		// A plain path instead of a file: URI makes the director fail; run expects exit code 13
		// and the failure text in the log.
		String output = run(13, DIRECTOR, "-optionsFile", "options.txt", "-list");
		assertTrue(output, output.contains("Installation failed.\nThe options file options.txt is not given as a file: URI."));
	}

	@Test
	public void directorGetsArgumentsUnchangedWithoutOptionsFile() throws Exception {
		String output = run(0, DIRECTOR, "-repository", uri(repository), "-list");
		assertTrue(output, output.contains("plain.bundle=2.0.0"));
	}

	private static String publish(File repo, String... options) throws Exception {
		List<String> arguments = new ArrayList<>(List.of(options));
		// Metadata and artifacts share one folder, and -publishArtifacts copies the jars the tests
		// look for under features and plugins.
		arguments.addAll(List.of("-metadataRepository", uri(repo), "-artifactRepository", uri(repo), "-publishArtifacts"));
		return run(0, PUBLISHER, arguments.toArray(new String[0]));
	}

	private static String run(int exitCode, String application, String... arguments) throws Exception {
		// -consoleLog sends the runtime log to the console, so it lands in the captured output.
		List<String> command = new ArrayList<>(List.of("../run.sh", "-application", application, "-consoleLog"));
		command.addAll(List.of(arguments));
		File log = tmp.newFile();
		// Merged stderr and stdout go to a fresh file, so a full pipe cannot stall the child.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = process.waitFor(3, TimeUnit.MINUTES);
		process.destroyForcibly();
		String output = Files.readString(log.toPath());
		// Must precede exitValue, which throws IllegalThreadStateException for a process that has
		// not terminated.
		assertTrue(output, ended);
		assertEquals(output, exitCode, process.exitValue());
		return output;
	}

	private static void assertContent(File repo, String... parts) throws IOException {
		// Plain substring search, so fragments must match the writer's exact attribute order and
		// quoting.
		String content = Files.readString(new File(repo, "content.xml").toPath());
		for (String part : parts) {
			assertTrue(part, content.contains(part));
		}
	}

	private static String uri(File file) {
		return file.toURI().toString();
	}

	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** A jar or zip with the given manifest headers and, if given, a META-INF/p2.inf. */
	private static File archive(File file, String headers, String p2inf) throws IOException {
		file.getParentFile().mkdirs();
		// Headers are parsed as manifest text, so each must end with a newline; JarOutputStream
		// writes the manifest as the first entry.
		Manifest manifest = new Manifest(
				new ByteArrayInputStream(("Manifest-Version: 1.0\n" + headers).getBytes(StandardCharsets.UTF_8)));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			if (p2inf != null) {
				out.putNextEntry(new ZipEntry("META-INF/p2.inf"));
				out.write(p2inf.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}
}
