/*
 * Stand-in for the JSR-135 media Manager on MicroEmulator, which has no camera: "capture://video"
 * gets the stand-in camera of CameraPlayer, and every audio stream goes to MicroEmulator's own
 * MIDI player. Compiled apart from the game and put on the host's classpath ahead of
 * MicroEmulator's jars; never part of the game's jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator)) {
			return new CameraPlayer();
		}
		throw new MediaException("no player for " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// Where the machine has no sound device the player still opens its sequence and runs
		// silently, so the result of open is not a failure.
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
