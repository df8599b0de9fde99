import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound off in the options stops the music; the result shows for 2 s, then the options. */
public class SoundOptionTest {
	@Test
	public void soundOffStopsTheMusic() throws Exception {
		Phone.toMenu(null, Phone.LEFT_SOFT);
		Phone.closeHint();
		Phone.menu(8);
		Phone.waitForScreen(1073741825, 5000);
		Phone.closeHint();
		Player music = (Player) Phone.get("GameCanvas", "musicPlayer");
		assertEquals(Player.STARTED, music.getState());
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(4, 5000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(6, 5000);
		assertNotEquals(Player.STARTED, music.getState());
		Phone.waitForScreen(1073741825, 5000);
	}
}
