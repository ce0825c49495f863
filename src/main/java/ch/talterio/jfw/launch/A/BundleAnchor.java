package ch.talterio.jfw.launch.A;

/**
 * Anchors the launcher's message bundle: its package names the bundle "Messages" beside it.
 */
public class BundleAnchor {
}
