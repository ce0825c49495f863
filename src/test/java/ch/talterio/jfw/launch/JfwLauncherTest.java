/*
 * Each test writes a configuration file with config, and launch then starts a separate JVM through
 * runJava, using DialogClosingMain as its entry point so that dialogs are printed and dismissed
 * instead of waiting for a user. runJava leaves the merged stdout and stderr in output and the
 * exit code in exitCode, and the assertions search these. classPath is an instance field that a
 * test may extend before a later launch; JUnit creates a fresh instance per test, so such a change
 * stays within that test.
 */
package ch.talterio.jfw.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the launcher as users do: a child java per case, in a working directory with its own
 * configuration.properties, with the stand-in Java 8 system class loader and the stand-in app.
 */
public class JfwLauncherTest {

	static final String TARGET = new File("target").getAbsolutePath();
	/**
	 * Uses ':' as the separator, the Unix path-list form, which fits the Linux-prefixed config
	 * keys the tests expect to be chosen.
	 */
	static final String CLASSES = TARGET + "/classes:" + TARGET + "/test-classes";
	static final File APP_JAR = new File(TARGET, "stubs/standin-app.jar");
	/**
	 * The child uses the same java.home, so it reports this same version to the tested-VM checks.
	 */
	static final String RUNTIME = System.getProperty("java.runtime.version");
	static final Map<String, String> NO_ENV = Collections.emptyMap();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The child needs stubs/loader to find the Java8SystemClassLoader named by
	 * -Djava.system.class.loader.
	 */
	String classPath = CLASSES + ":" + TARGET + "/stubs/loader";
	String output;
	int exitCode;

	@Test
	public void startsAppFromBundledConfigWithAllArguments() throws Exception {
		// No configuration file is written here, so the expected output comes from the launcher's
		// bundled one, and "splash=1234" must still reach the app as an ordinary argument.
		launch(new File("").getAbsoluteFile(), NO_ENV, "splash=1234", "hello");
		assertTrue(output, output.contains("StandInApp arguments: [splash=1234, hello]"));
		assertTrue(output, output.contains("StandInApp closed the splash."));
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void localConfigOverridesBundledWithCaseInsensitiveKeysForThisOs() throws Exception {
		File dir = config("MAIN=StandInApp", "Lib1=" + APP_JAR, "LinuxLib2=linux.jar", "WinLib3=win.jar", "MacLib4=mac.jar", "lib5=");
		Files.copy(APP_JAR.toPath(), new File(dir, "linux.jar").toPath());
		launch(dir, NO_ENV);
		assertTrue(output, output.contains("Default Config-File wurde ueberschrieben."));
		assertTrue(output, output.contains("Lade: linux.jar"));
		// Splitting gives one more piece than there are matches, so this means exactly two loads,
		// Lib1 and linux.jar; the Win, Mac and empty entries load nothing.
		assertEquals(output, 2, output.split("Lade: ").length - 1);
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void unreadableConfigShowsErrorAndExits() throws Exception {
		launch(config("main=StandInApp", "lib1=\\u12"), NO_ENV);
		assertTrue(output, output.contains("Dialog [Error]: Could not read Config-File:"));
		assertFalse(output, output.contains("StandInApp arguments"));
		assertEquals(output, 1, exitCode);
	}

	@Test
	public void missingJarFallsBackToPlainOrClassPathElseExits() throws Exception {
		// Only app-plain.jar exists, so this launch succeeds only if the launcher tries that name
		// after app-obf.jar is not found.
		File dir = config("main=StandInApp", "lib1=app-obf.jar");
		Files.copy(APP_JAR.toPath(), new File(dir, "app-plain.jar").toPath());
		launch(dir, NO_ENV);
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);

		launch(config("main=StandInApp", "lib1=missing.jar"), NO_ENV);
		assertTrue(output, output.contains("Dialog [Error]: <html>Could not find missing.jar<br><br>Program will exit.</html>"));
		assertFalse(output, output.contains("StandInApp arguments"));
		assertEquals(output, 1, exitCode);

		// With the jar on the child's class path, the entry under the absent gone/ folder is
		// expected to be satisfied by the class path jar of the same name.
		classPath += ":" + APP_JAR;
		launch(config("main=StandInApp", "lib1=gone/" + APP_JAR.getName()), NO_ENV);
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void environmentVariableEntriesLoadEachJarAndOnlyLogMissingOnes() throws Exception {
		File dir = config("main=StandInApp", "lib1=%JFW_TEST_LIBS%", "lib2=%JFW_TEST_UNSET%");
		// The value is a ';'-separated list: missing.jar is only reported while APP_JAR still
		// loads, and JFW_TEST_UNSET is left undefined.
		launch(dir, Collections.singletonMap("JFW_TEST_LIBS", "missing.jar;" + APP_JAR));
		assertTrue(output, output.contains("Could not find missing.jar"));
		assertTrue(output, output.contains("Environment-Var %JFW_TEST_UNSET% is not defined."));
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void testedVmIsOnlyLoggedAndMissingListStillStarts() throws Exception {
		// The current runtime followed by '*' is in the list, so the running VM counts as tested
		// and no dialog appears.
		launch(config("main=StandInApp", "lib1=" + APP_JAR, "LinuxTestedVM=1.4 " + RUNTIME + "*"), NO_ENV);
		assertTrue(output, output.contains("Das Programm l\u00e4uft unter einer getesteten Java-VM."));
		assertFalse(output, output.contains("Dialog ["));
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);

		launch(config("main=StandInApp", "lib1=" + APP_JAR), NO_ENV);
		assertTrue(output, output.contains("Es konnte nicht ermittelt werden, ob die aktuelle Java-VM getestet wurde."));
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);
	}

	@Test
	public void untestedVmShowsDialogThenGoesOnOrExits() throws Exception {
		// Because of --add-opens the child runs Java 9 or later, so neither pattern matches, and
		// the dialog lists the patterns without their '*'.
		launch(config("main=StandInApp", "lib1=" + APP_JAR, "LinuxTestedVM=1.4* 1.5.0_22*"), NO_ENV);
		assertTrue(output, output.contains("Dialog [Untested Java VM]: The program runs on Java VM " + RUNTIME
				+ ", which has not been tested.\nTested Java VMs: 1.4, 1.5.0_22\nThe program will start anyway."));
		assertTrue(output, output.contains("StandInApp arguments: []"));
		assertEquals(output, 0, exitCode);

		launch(config("main=StandInApp", "lib1=" + APP_JAR, "LinuxTestedVM=1.4*", "runOnUntestedVM=false"), NO_ENV);
		assertTrue(output, output.contains("Tested Java VMs: 1.4\nThe program will now exit."));
		assertFalse(output, output.contains("StandInApp arguments"));
		assertEquals(output, 1, exitCode);
	}

	@Test
	public void nativeSplashRemovalReachesTheNativeModule() throws Exception {
		// Runs this class's main in its own JVM, with java.library.path pointing at target/stubs
		// for JfwNativeSplash's native code.
		runJava(folder.getRoot(), NO_ENV, Arrays.asList("-Djava.library.path=" + TARGET + "/stubs", "-cp", CLASSES,
				JfwLauncherTest.class.getName(), "4711"));
		assertTrue(output, output.contains("closing splash handle 4711"));
		assertEquals(output, 0, exitCode);
	}

	/** Calls the native splash removal as JfwLauncher.main does on Windows, with the handle given. */
	public static void main(String[] args) {
		JfwNativeSplash.disableSplashScreen(Integer.parseInt(args[0]));
	}

	/**
	 * Each argument becomes one line of the file, which sits in a new temporary directory that
	 * becomes the child's working directory.
	 */
	File config(String... lines) throws Exception {
		File dir = folder.newFolder();
		Files.write(new File(dir, JfwLauncher.CONFIG_FILE_NAME).toPath(), Arrays.asList(lines));
		return dir;
	}

	void launch(File dir, Map<String, String> env, String... args) throws Exception {
		List<String> javaArgs = new ArrayList<String>(Arrays.asList("-Djava.system.class.loader=Java8SystemClassLoader",
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "-cp", classPath, DialogClosingMain.class.getName()));
		javaArgs.addAll(Arrays.asList(args));
		runJava(dir, env, javaArgs);
	}

	/** Runs a child java in dir and waits for it; its output and exit code land in the fields. */
	void runJava(File dir, Map<String, String> env, List<String> javaArgs) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(javaArgs);
		// Output goes to a file rather than a pipe, so a child that writes a lot cannot block on a
		// full pipe buffer.
		File outputFile = folder.newFile();
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(outputFile);
		// A fixed locale keeps the child's texts and encoding the same on every machine; entries
		// from env are added afterwards and win if they clash.
		builder.environment().put("LC_ALL", "C.UTF-8");
		builder.environment().putAll(env);
		Process process = builder.start();
		// A child still running after 60 seconds is killed, and the final waitFor then returns the
		// exit code from that forced end.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		output = new String(Files.readAllBytes(outputFile.toPath()), "UTF-8");
		exitCode = process.waitFor();
	}
}
