/*
 * Stand-in for a device maker's IPC service binder (used by CameraActivity only on the SO-01B
 * model to turn its light off). No registry serves the real one; this stand-in only lets the
 * project compile and run, and does nothing.
 */
package app.ipc;

public final class ServiceBinder {
	private ServiceBinder() {
	}

	/** Looks up the maker's light service; the stand-in has none. */
	public static Object getService() {
		return null;
	}
}
