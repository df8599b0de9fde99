import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Without the platform's snapshot encodings no camera is offered; fire picks a built-in picture. */
public class NoCameraTest {
	@Test
	public void pictureScreenOffersNoCamera() throws Exception {
		System.clearProperty("video.snapshot.encodings");
		Phone.toMainMenu(null, true);
		Phone.toPictureScreen();
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870914, 5000);
		assertEquals(81, ((int[]) Phone.get("GameCanvas", "slotImageIds"))[0]);
	}
}
