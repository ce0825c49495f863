/*
 * Boots an application from a properties configuration: it shows a splash window with an
 * indeterminate progress bar, reads the configuration to collect jar paths, the main class name
 * and tested VM versions, warns when the running VM matches none of them, appends each jar to the
 * system class loader, then calls the configured main class on a new thread. The static fields are
 * filled by readConfig and must be set before the VM check and the jar loop read them. On Windows,
 * when the first argument carries a splash handle, a native call closes an external splash two
 * seconds after the main thread starts.
 */
package ch.talterio.jfw.launch;

import ch.talterio.jfw.launch.A.BundleAnchor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The launcher allows to run a jar file with dynamic libraries that are
 * specified by a configuration file (configuration.properties). The launcher
 * splashscreen is hidden by calling the native Code from class
 * JfwNativeSplash.
 */
public class JfwLauncher {

	static final String CONFIG_FILE_NAME = "configuration.properties";
	static String mainClassName = null;

	/**
	 * Jar paths or %VAR% entries in the order the property enumeration yields them; readConfig
	 * appends and main iterates.
	 */
	static ArrayList libraries = new ArrayList();
	static String testedVmSpec = null;
	/**
	 * Stays true unless a runOnUntestedVm key parses to false; it decides both whether main exits
	 * after the warning and which message key the dialog picks.
	 */
	static boolean runOnUntestedVm = true;

	static JWindow splashScreen = null;
	static JProgressBar progressBar = null;

	public static void main(String[] args) {
		final String[] mainArgs = args;
		splashScreen = new JWindow();

		progressBar = new JProgressBar();
		int splashHandle = 0;
		// A first argument like splash=1234 yields handle 1234; that argument is still passed
		// unchanged to the application's main with the rest.
		if (args.length > 0 && args[0].startsWith("splash=")) {
			splashHandle = new Integer(args[0].substring("splash=".length()));
		}

		try {
			// invokeAndWait builds and shows the splash on the event thread and blocks until it is
			// visible, so later dialogs can use splashScreen as their parent.
			SwingUtilities.invokeAndWait(new Runnable() {

				public void run() {

					ImageIcon splashScreenImage = null;
					try {
						splashScreenImage = new ImageIcon(JfwLauncher.class.getResource("images/splashscreen.jpg"));
					} catch (Exception ex) {
						System.err.println("Exception while loading splashscreen.");
						ex.printStackTrace();
					}

					JLabel splashScreenLabel = new JLabel(splashScreenImage);
					splashScreen.getContentPane().setLayout(new BorderLayout());
					splashScreen.getContentPane().add(splashScreenLabel, BorderLayout.CENTER);
					progressBar.setForeground(new Color(9, 48, 169));
					progressBar.setIndeterminate(true);
					splashScreen.getContentPane().add(progressBar, BorderLayout.SOUTH);
					splashScreen.pack();

					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					// Centers horizontally and lifts the window 100 pixels above center: on a
					// 1920x1080 screen a 600x400 splash lands at x 960-300=660, y 540-100-200=240.
					splashScreen.setLocation((screenSize.width / 2) - (splashScreen.getSize().width / 2), (screenSize.height / 2) - 100 - (splashScreen.getSize().height / 2));
					splashScreen.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					splashScreen.validate();
					splashScreen.setVisible(true);

				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			System.err.println("Exception while showing Splashscreen.");
			e.printStackTrace();
		}

		try {
			System.out.println("Lese Config-File...");
			try {
				// Any failure reading or parsing the configuration shows an error dialog and exits
				// with status 1.
				readConfig();
			} catch (Throwable ex) {
				showErrorAndExit("Could not read Config-File:\n" + ex.getMessage());
			}
			System.out.println("Config-File gelesen");

			try {
				if (isTestedJavaVm()) {
					System.out.println("Das Programm l\u00e4uft unter einer getesteten Java-VM.");
				} else {
					System.out.println("Das Programm l\u00e4uft NICHT unter einer getesteten Java-VM.");
					showUntestedVmDialog();
					if (!runOnUntestedVm) {
						System.exit(1);
					}
				}
			} catch (Throwable ex) {
				System.out.println("Es konnte nicht ermittelt werden, ob die aktuelle Java-VM getestet wurde.");
			}

			for (Iterator iterator = libraries.iterator(); iterator.hasNext();) {
				String path = iterator.next().toString();
				// %NAME% entries name an environment variable holding several jar paths; other
				// entries are single jar paths.
				if (path.startsWith("%") && path.endsWith("%")) {
					loadEnvLibraries(path);
				} else {
					System.out.println("Lade: " + path);
					JarLoader.loadJarByPath(path, "");
				}

			}
		} catch (Throwable ex) {
			// JarLoader throws IOException carrying just the jar name, so the dialog reads "Could
			// not find app.jar".
			showErrorAndExit("<html>Could not find " + ex.getMessage() + "<br><br>Program will exit.</html>");
		}

		Thread mainThread = new Thread() {
			public void run() {
				try {
					// Runs after all jars were added to the system loader, so Class.forName can
					// resolve the main class from them; the receiver passed to invoke is ignored
					// because main is static.
					Class mainClass = Class.forName(mainClassName);
					Method main = mainClass.getDeclaredMethod("main", new Class[] { String[].class });
					main.invoke(mainClass, new Object[] { mainArgs });
				} catch (Throwable ex) {
					System.err.println("Could not invoke main() Method.");
					ex.printStackTrace();
					System.exit(1);
				}
			}
		};
		mainThread.start();

		// Disable Splashscreen (native code)
		if (splashHandle != 0) {
			String osName = System.getProperty("os.name");
			final int handle = splashHandle;
			if (osName.startsWith("Windows")) {
				try {
					// Sleeps the launching thread for two seconds while the application starts,
					// then hands the native call to the event thread, where a failure ends the VM.
					Thread.sleep(2000);
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							try {
								JfwNativeSplash.disableSplashScreen(handle);
							} catch (Throwable ex) {
								System.err.println("Could not disable Splashscreen.");
								ex.printStackTrace();
								System.exit(1);
							}
						}
					});

				} catch (Exception ex) {
					System.err.println("Exception while disabling Splashscreen.");
					ex.printStackTrace();
				}
			}
		}
	}

	private static void loadEnvLibraries(String envVarName) {
		// Strips the surrounding percent signs, so %APP_LIBS% reads APP_LIBS; the value is split
		// on semicolons, and a jar that fails to load is only logged, not fatal.
		String varString = System.getenv(envVarName.substring(1, envVarName.length() - 1));
		if (varString != null) {
			StringTokenizer st = new StringTokenizer(varString, ";");
			while (st.hasMoreElements()) {
				String path = (String) st.nextElement();
				try {
					System.out.println("Lade: " + path);
					JarLoader.loadJarByPath(path, "");
				} catch (Exception e) {
					System.out.println("Could not find " + path);
				}
			}
		} else {
			System.out.println("Environment-Var " + envVarName + " is not defined.");
		}
	}

	private static Properties loadConfigProperties() throws IOException {
		Properties props = new Properties();
		// Check if there is a local file "configuration.properties" in the current directory
		InputStream configStream = null;
		try {
			// A file in the working directory takes precedence over the copy bundled next to this
			// class.
			configStream = new FileInputStream(CONFIG_FILE_NAME);
			System.out.println("Default Config-File wurde ueberschrieben.");
		} catch (Exception ex) {
			// fallback to default properties (inside jar) if no local properties file exists
			configStream = JfwLauncher.class.getResourceAsStream(CONFIG_FILE_NAME);
		}
		props.load(configStream);
		configStream.close();
		
		return props;
	}

	private static void readConfig() throws IOException {

		Properties props = loadConfigProperties();

		boolean win = false;
		boolean mac = false;
		boolean linux = false;

		String osp = getOsPrefix().toLowerCase();
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			win = true;
		} else if (osName.startsWith("Mac")) {
			mac = true;
		} else {
			linux = true;
		}

		// Checks are ordered: a key starting with lib is taken on every OS, the OS-specific
		// prefixes only on the current OS, and main only while no main class is set, so with keys
		// Main and main the first one enumerated wins. Empty values are ignored.
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);

			if (value != null && value.length() > 0) {
				if (key.toLowerCase().startsWith("lib")) {
					libraries.add(value);
				} else
				// system specific libs
				if (key.toLowerCase().startsWith("winlib") && win) {
					libraries.add(value);
				} else if (key.toLowerCase().startsWith("maclib") && mac) {
					libraries.add(value);
				} else if (key.toLowerCase().startsWith("linuxlib") && linux) {
					libraries.add(value);
				} else if (key.toLowerCase().equals("main") && !(mainClassName != null && mainClassName.length() > 0)) {
					mainClassName = props.getProperty(key);
				} else if (key.toLowerCase().endsWith(osp + "testedvm")) {
					testedVmSpec = value;
				} else if (key.toLowerCase().endsWith("runonuntestedvm")) {
					// Boolean parsing yields true only for "true" ignoring case; any other text
					// gives false.
					runOnUntestedVm = new Boolean(value).booleanValue();
				}
			}
		}
	}

	/**
	 * Any os.name not starting with Windows or Mac maps to Linux; the prefix selects testedvm keys
	 * and message keys.
	 */
	private static String getOsPrefix() {
		String osPrefix = "";

		String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			osPrefix = "Win";
		} else if (osName.startsWith("Mac")) {
			osPrefix = "Mac";
		} else {
			osPrefix = "Linux";
		}

		return osPrefix;
	}

	private static boolean isTestedJavaVm() throws Exception {
		boolean is_tested = false;

		if (testedVmSpec != null && testedVmSpec.trim().length() != 0) {
			String runtime = System.getProperty("java.runtime.version");

			// Entries are space separated and matched as prefixes of java.runtime.version: spec
			// "1.6.0_20* 1.7" accepts runtime 1.6.0_20-b02 through the first token once its star
			// is stripped.
			for (StringTokenizer st = new StringTokenizer(testedVmSpec, " "); st.hasMoreTokens();) {
				String testedJavaVm = st.nextToken();

				// remove trailing '*' if it exists
				if (testedJavaVm.endsWith("*")) {
					testedJavaVm = testedJavaVm.substring(0, testedJavaVm.length() - 1);
				}

				if (runtime.startsWith(testedJavaVm)) {
					is_tested = true;
					break;
				}
			}
		} else {
			// An empty or missing list is reported as an exception rather than as untested, so
			// main skips the warning entirely.
			throw new Exception("Es wurden keine getesteten Java-VM's angegeben.");
		}

		return is_tested;
	}
	
	private static boolean showUntestedVmDialog() {
		boolean success = true;
		
		try {
			String runtime = System.getProperty("java.runtime.version");
			
			String testedVms = "";
			for (StringTokenizer st = new StringTokenizer(testedVmSpec, " "); st.hasMoreTokens();) {
				String testedJavaVm = st.nextToken();

				// remove trailing '*' if it exists
				if (testedJavaVm.endsWith("*")) {
					testedJavaVm = testedJavaVm.substring(0, testedJavaVm.length() - 1);
				}
				
				testedVms += ", " + testedJavaVm;			
			}
			// Drops the leading comma: ", 1.6, 1.7" becomes " 1.6, 1.7".
			testedVms = testedVms.substring(1);
			
			ResourceBundle resB = ResourceBundle.getBundle(BundleAnchor.class.getPackage().getName() + ".Messages", Locale.getDefault());
			
			String messageKey = "testedVM.UntestedVMInfoMsg";
			if (!runOnUntestedVm) {
				messageKey += "Kill";
			}
			// Yields keys such as testedVM.UntestedVMInfoMsgKillWin when the program will exit, or
			// testedVM.UntestedVMInfoMsgLinux otherwise; {0} in the message is the runtime and {1}
			// the tested list.
			messageKey += getOsPrefix();			
			MessageFormat mf = new MessageFormat(resB.getString(messageKey));
			String message = mf.format(new Object[] {runtime, testedVms});
			
			String title = resB.getString("testedVM.InfoMsgTitle");

			// on Linux the splash screen is hidden while the dialog is shown
			boolean needVisibilitySwitch = false;
			String osName = System.getProperty("os.name");
			if (osName.startsWith("Linux")) {
				splashScreen.setVisible(false);
				needVisibilitySwitch = true;
			}
			
			JOptionPane.showMessageDialog(splashScreen, message, title, JOptionPane.INFORMATION_MESSAGE);
			
			// show the splash screen again after the dialog
			if (needVisibilitySwitch) {
				splashScreen.setVisible(true);
			}
		} catch (Exception ex) {
			// A missing bundle or key suppresses the dialog; main then still exits or continues
			// based on runOnUntestedVm alone.
			success = false;
		}
		
		return success;
	}

	private static void showErrorAndExit(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	}

	public static class JarLoader {

		private static final Class[] urlParamTypes = new Class[] { URL.class };

		static public void loadJarByPath(String jarName, String className) throws IOException {
			loadJarFile(new File(jarName), className);
		}

		static public void loadJarFile(File file, String className) throws IOException {
			if (!file.exists()) {
				// A missing lib/app-obf.jar is retried as lib/app-plain.jar in the same directory,
				// and that retry follows the same rules.
				if (file.getPath().endsWith("obf.jar")) {
					// maybe only missing obfuscated jar. Now try with non
					// obfuscated jar
					String filePath = file.getPath();
					String adjustedFilePath = filePath.substring(0, filePath.length() - ("obf.jar").length()) + "plain.jar";
					loadJarFile(new File(adjustedFilePath), className);
				} else {
					boolean jarAlreadyLoaded = false;

					URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
					URL[] urls = sysLoader.getURLs();
					for (int i = 0; i < urls.length; i++) {
						String anUrl = urls[i].toString();
						// A missing file is accepted when a system class path URL already ends
						// with its name; otherwise className is probed, and since callers pass an
						// empty name that probe fails and the jar name is thrown.
						if (anUrl.endsWith(file.getName())) {
							jarAlreadyLoaded = true;
							break;
						}
					}

					if (!jarAlreadyLoaded) {
						try {
							Class.forName(className);
						} catch (Throwable t) {
							throw new IOException(file.getName());
						}
					}
					return;
				}
			}
			// Reached only for files that exist.
			addUrl(new URL(file.toURI().toASCIIString()));
		}

		static public void addUrl(URL u) throws IOException {
			URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Class sysclass = URLClassLoader.class;

			try {
				// addURL is protected on URLClassLoader, so it is called reflectively on the
				// system loader; failures of the reflective call become an IOException naming the
				// URL.
				Method method = sysclass.getDeclaredMethod("addURL", urlParamTypes);
				method.setAccessible(true);
				method.invoke(sysloader, new Object[] { u });
			} catch (Throwable t) {
				throw new IOException(u.toString());
			}
		}
	}

	/**
	 * Returns the bar created in main, or null before main has run.
	 */
	public static JProgressBar getProgressBar() {
		return progressBar;
	}

	public static JWindow getSplashScreen() {
		return splashScreen;
	}
}
