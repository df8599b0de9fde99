/*
 * Takes a photo with fire on the camera object and checks it is stored at image index 119 as a 64
 * by 48 picture. It then moves down to item 1001 and picks it, so slot 0 gets image id 107.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** With the platform's snapshot encodings the picture screen offers the camera; the photo becomes the player's picture. */
public class CameraTest {
	@Test
	public void photoBecomesThePlayersPicture() throws Exception {
		// Set before the game starts; with it cleared, as in the test without a camera, fire on
		// item 1000 picks a built-in picture instead.
		System.setProperty("video.snapshot.encodings", "encoding=png");
		Phone.toMainMenu(null, true);
		Phone.toPictureScreen();
		assertEquals(1000, Phone.focusedId());
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(13, 5000);
		Object camera = Phone.get("GameCanvas", "camera");
		Phone.waitFor(() -> (Boolean) Phone.get("GameCanvas", "cameraShown"), 5000);
		camera.getClass().getMethod("keyPressed", int.class).invoke(camera, Phone.FIRE);
		Phone.waitForScreen(536870916, 5000);
		Image photo = ((Image[]) Phone.get("GameCanvas", "images"))[119];
		assertEquals(64, photo.getWidth());
		assertEquals(48, photo.getHeight());
		Phone.key(Phone.DOWN);
		assertEquals(1001, Phone.focusedId());
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870914, 5000);
		assertEquals(107, ((int[]) Phone.get("GameCanvas", "slotImageIds"))[0]);
		// assertSame demands the very Image read from index 119, so a copy or re-decoded picture
		// at 107 fails.
		assertSame(photo, ((Image[]) Phone.get("GameCanvas", "images"))[107]);
	}
}
