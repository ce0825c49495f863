/*
 * Stand-in for the system class loader of a Java 8 VM: a URLClassLoader over java.class.path with
 * the platform loader as parent, so that JfwLauncher.JarLoader can cast it and add jars to it.
 * Install it with -Djava.system.class.loader=Java8SystemClassLoader and run with
 * --add-opens java.base/java.net=ALL-UNNAMED.
 */
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class Java8SystemClassLoader extends URLClassLoader {

	public Java8SystemClassLoader(ClassLoader parent) throws MalformedURLException {
		// Ignores the VM's parent; the platform loader takes the Java 8 extension loader's place.
		super(classPathUrls(), ClassLoader.getPlatformClassLoader());
	}

	private static URL[] classPathUrls() throws MalformedURLException {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		return urls;
	}
}
