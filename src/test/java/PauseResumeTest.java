import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** After the host pauses and starts the MIDlet again, the game goes on where it was. */
public class PauseResumeTest {
	@Test
	public void menuWorksAfterPauseAndResume() throws Exception {
		Phone.toMainMenu(null, true);
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp();
		Thread.sleep(2500);
		host.startApp();
		Thread.sleep(1000);
		Phone.key(Phone.DOWN);
		assertEquals(8, Phone.focusedId());
	}
}
