import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rect: the intersection and the centring inside a rect that does not start at the origin. */
public class RectTest {
	@Test
	public void intersectAndCentreKeepTheOtherRectsOrigin() {
		Rect a = new Rect(0, 0, 10, 10);
		a.intersect(new Rect(4, 6, 10, 10));
		assertEquals("4,6 6x4", a.left + "," + a.top + " " + a.width + "x" + a.height);

		Rect icon = new Rect(0, 0, 23, 49);
		icon.centerIn(new Rect(6, 15, 164, 178));
		assertEquals("76,79", icon.left + "," + icon.top);
	}
}
