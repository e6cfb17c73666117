/*
 * Stand-in for a device maker's IPC listener (used by CameraActivity only on the SO-01B model).
 * No registry serves the real one; this stand-in declares only the member that is called.
 */
package app.ipc;

public interface DispatchListener {
	void dispatch();
}
