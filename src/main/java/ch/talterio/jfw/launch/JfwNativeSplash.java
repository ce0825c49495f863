package ch.talterio.jfw.launch;

import java.io.File;

/**
 * This class extends the splashscreen with a native module
 * and all methods to close the splashscreen
 */
public class JfwNativeSplash {

	public static final String LIBRARY_NAME = "jfw-nativesplash-1.0.0";

	static {
		try {
			System.loadLibrary(LIBRARY_NAME);

		} catch (UnsatisfiedLinkError e) {
			try {
				String userDir = System.getProperty("user.dir");
				System.load(userDir + File.separator + "..\\JFW_src\\jar\\" + LIBRARY_NAME + ".dll");
			} catch (UnsatisfiedLinkError e1) {
				try {
					String userDir = System.getProperty("user.dir");
					System.load(userDir + File.separator + "lib\\jfw\\" + LIBRARY_NAME + ".dll");
				} catch (UnsatisfiedLinkError e2) {
					// library not found anywhere; the first failure tells why
					throw e;
				}
			}
		}
	}

	public native void disableSplashFromJava(int handle);

	public static void disableSplashScreen(int splashHandle) {
		JfwNativeSplash splash = new JfwNativeSplash();
		splash.disableSplashFromJava(splashHandle);
	}
}
