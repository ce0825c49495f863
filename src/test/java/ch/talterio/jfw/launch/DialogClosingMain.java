package ch.talterio.jfw.launch;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Runs the launcher in a test's child process: each option pane dialog that opens is printed as
 * "Dialog [title]: message" and closed, so the launcher goes on as if a user had confirmed it.
 */
public class DialogClosingMain {

	public static void main(String[] args) {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
					JDialog dialog = (JDialog) event.getSource();
					JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
					System.out.println("Dialog [" + dialog.getTitle() + "]: " + pane.getMessage());
					dialog.dispose();
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		JfwLauncher.main(args);
	}
}
