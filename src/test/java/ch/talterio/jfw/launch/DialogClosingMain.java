/*
 * Wraps the launcher's entry point for tests: an AWT listener is registered before
 * JfwLauncher.main runs, so each dialog the launcher opens later is seen on the event thread. Its
 * option pane message is printed to standard output, and a one-shot timer then disposes of the
 * dialog.
 */
package ch.talterio.jfw.launch;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Runs the launcher in a test's child process: each option pane dialog that opens is printed as
 * "Dialog [title]: message" and closed, so the launcher goes on as if a user had confirmed it.
 */
public class DialogClosingMain {

	public static void main(String[] args) {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JDialog) {
					final JDialog dialog = (JDialog) event.getSource();
					// Assumes the dialog's first content component is its JOptionPane; a dialog
					// built any other way would throw ClassCastException here.
					JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
					System.out.println("Dialog [" + dialog.getTitle() + "]: " + pane.getMessage());
					// Closed a little later: a dialog closed before its modal loop starts blocks for good.
					Timer closer = new Timer(500, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					});
					closer.setRepeats(false);
					closer.start();
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		JfwLauncher.main(args);
	}
}
