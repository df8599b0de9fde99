/*
 * Stand-in for the JSR-135 VideoControl interface, which no registry serves and MicroEmulator
 * lacks: only the members CameraCanvas calls. Compiled apart from the game and put on the host's
 * classpath ahead of MicroEmulator's jars; never part of the game's jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
