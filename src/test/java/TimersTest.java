import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The timer table: a sixteenth timer gets no slot, and the table keeps running. */
public class TimersTest {
	@Test
	public void fullTableRefusesAnotherTimer() {
		for (int i = 0; i < 15; i++) {
			assertEquals(i, Timers.addTimer(1000, 5, true));
		}
		assertEquals(-1, Timers.addTimer(1000, 5, true));
		Timers.updateTimers();
		Timers.updateTimers();
	}
}
