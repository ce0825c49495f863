/*
 * Stand-in for the application that the launcher starts (the configured "main" class, in its own
 * jar named by a "lib" entry). It prints its arguments, sets the launcher's progress bar to done
 * and closes the splash, then returns.
 */
import java.util.Arrays;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import ch.talterio.jfw.launch.JfwLauncher;

public class StandInApp {

	public static void main(String[] args) throws Exception {
		System.out.println("StandInApp arguments: " + Arrays.toString(args));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JProgressBar progressBar = JfwLauncher.getProgressBar();
				progressBar.setIndeterminate(false);
				progressBar.setValue(progressBar.getMaximum());
				JfwLauncher.getSplashScreen().dispose();
			}
		});
		System.out.println("StandInApp closed the splash.");
	}
}
