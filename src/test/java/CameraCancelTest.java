/*
 * Opens the camera from a new player's picture screen and cancels it with the right soft key, sent
 * straight to the camera object. The picture screen must come back focused on item 1000 and still
 * pick built-in picture 81 for slot 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back on the camera screen returns to a picture screen that still works. */
public class CameraCancelTest {
	@Test
	public void cancelledCameraLeavesThePictureScreenWorking() throws Exception {
		System.setProperty("video.snapshot.encodings", "encoding=png");
		Phone.toMainMenu(null, true);
		Phone.toPictureScreen();
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(13, 5000);
		Object camera = Phone.get("GameCanvas", "camera");
		Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "cameraShown"), 5000);
		// The camera object takes its own key presses, so Phone.key on the game canvas would not
		// reach it.
		camera.getClass().getMethod("keyPressed", int.class).invoke(camera, Phone.RIGHT_SOFT);
		Phone.waitForScreen(536870916, 5000);
		assertEquals(1000, Phone.focusedId());
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870914, 5000);
		assertEquals(81, ((int[]) Phone.get("GameCanvas", "slotImageIds"))[0]);
	}
}
