/*
 * Builds the menu screens of a game on a Canvas and keeps all of their shared state in static
 * fields. The state includes an image cache, loaded resource tables, fixed layout rectangles and
 * eight parallel per-slot arrays. buildScreen first adds two background panels to a MenuScreen. It
 * then switches on the screen's type and adds labels, buttons, containers and images, reading the
 * slot arrays and the selection fields (currentIndex, winnerIndex, loserIndex, selectedIndex,
 * cursor). Last, it calls buildOptionsScreen for every type. resourceLoader, blocks and dataTable
 * must be loaded, and the relevant index fields set, before a screen of a type that reads them is
 * built.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {

	public static boolean controllerMode = false;
	private static long lastTick = 0L;
	private static final Random random = new Random();

	/**
	 * Image cache indexed by image id; slot 92 is overwritten by the list screen with a painted
	 * snapshot of its content.
	 */
	public static Image[] images = new Image[98];
	/**
	 * Two ints per image id, kept parallel to images.
	 */
	public static final int[][] imageSizes = new int[98][2];

	public static Resources resourceLoader;
	private static Resources bankArchive;
	public static Resources imageArchive;
	/**
	 * Resource tables indexed by number; the screens read table 5 for messages and table
	 * selectedIndex for the name/value list.
	 */
	public static Resources blocks[];
	public static Resources dataTable;
	public static MenuScreen currentScreen = null;

	/**
	 * playAreaRect (240x281) and footerRect (y 281, height 18) stack into exactly the 240x299
	 * area of displayRect.
	 */
	public static final Rect playAreaRect;
	public static final Rect displayRect;
	public static final Rect footerRect;
	public static final Rect titleRect;
	public static final Rect contentRect;
	/**
	 * Its width and height also size the off-screen image that the list screen paints into.
	 */
	public static final Rect panelRect;
	public static Rect scratchRect;

	static {
		playAreaRect = new Rect(0, 0, 240, 281);
		displayRect = new Rect(0, 0, 240, 299);
		footerRect = new Rect(0, 281, 240, 18);
		titleRect = new Rect(17, 20, 206, 37);
		contentRect = new Rect(17, 62, 206, 152);
		panelRect = new Rect(29, 60, 193, 357);
		scratchRect = new Rect();
	}

	public static boolean cameraAvailable = true;
	public static boolean hintsEnabled = true;
	/**
	 * Index into blocks for the list screen; it must point at a loaded table before that screen is
	 * built.
	 */
	public static int selectedIndex = -1;
	public static boolean bonusMode = false;
	public static boolean finishedFlag = false;
	public static boolean hintPending[];
	/**
	 * Eight parallel per-slot arrays indexed 0..7: blockData holds the slot's name bytes (null
	 * means an empty slot), blockIds its image id, blockCounts the number shown with " p.",
	 * blockFree whether image 38 is shown, and blockUsed whether the slot button gets flag 0x10.
	 */
	private static byte blockData[][] = new byte[8][];
	private static int blockIds[] = new int[8];
	private static int blockCounts[] = new int[8];
	private static boolean blockFree[] = new boolean[8];
	private static boolean blockUsed[] = new boolean[8];
	/**
	 * The list-strip screen compares each button's image id with this to choose the focused,
	 * scrolled-to button; a negative value focuses the first button when the camera is available.
	 */
	public static int defaultBlockId;
	public static byte[] buffer;
	/**
	 * Row in blocks[5] of the message shown; -1 means none chosen yet, so type 536870921 picks a
	 * row once and keeps it, while type 23 overwrites it on every build.
	 */
	public static int cursor = -1;
	/**
	 * Slot index read by the detail view, slot picker, name entry and strip screens; it must be
	 * 0..7 when those are built.
	 */
	public static int currentIndex = -1;
	public static int winnerIndex = -1;
	public static int loserIndex = -1;
	private static int lastSoundId;
	public static int musicTimer = -1;
	private static int fontId;
	private static int previousState;
	public static int pageTimer = -1;
	public static int cursorOffset = 0;

	// Each row of the table holds three 32-bit masks; every set bit picks the id at
	// that bit position and tags it with 0x10, 0x11 or 0x12 depending on the mask.
	private static final int[][] buildSlotMasks(int blockIndex, int ids[]) {
		int bitmasks[];
		// Each row uses three consecutive ints, so the row count is length / 3 and any one or two
		// trailing ints are ignored.
		int[][] masks = new int[(bitmasks = dataTable.getInts(blockIndex)).length / 3][];
		for (int row = 0; row < masks.length; row++) {
			int count = 0;
			for (int bit = 0; bit < 32; bit++) {
				// A bit set in several masks is counted once, with the first mask taking priority,
				// so this count matches the number of entries the second pass writes; for bit 31
				// of a negative mask the shift gives -1 and -1 % 2 is -1, so that bit still
				// counts.
				if ((bitmasks[row * 3] >> bit) % 2 != 0) {
					count++;
				} else if ((bitmasks[row * 3 + 1] >> bit) % 2 != 0) {
					count++;
				} else if ((bitmasks[row * 3 + 2] >> bit) % 2 != 0) {
					count++;
				}
			}

			// A row with no bits set still gets one entry, -1, so callers never see an empty row.
			if (count == 0) {
				masks[row] = new int[1];
				masks[row][0] = -1;
			} else {
				masks[row] = new int[count];
				int pos = 0;
				for (int bit = 0; bit < 32; bit++) {
					if ((bitmasks[row * 3] >> bit) % 2 != 0) {
						// The low byte of the id is cleared before the tag is ORed in; for
						// example, row masks {5, 2, 0} produce ids[0] tagged 0x10, ids[1] tagged
						// 0x11 and ids[2] tagged 0x10, in bit order.
						masks[row][pos] = ids[bit] & 0xffffff00;
						masks[row][pos] |= 0x10;
						pos++;
					} else if ((bitmasks[row * 3 + 1] >> bit) % 2 != 0) {
						masks[row][pos] = ids[bit] & 0xffffff00;
						masks[row][pos] |= 0x11;
						pos++;
					} else if ((bitmasks[row * 3 + 2] >> bit) % 2 != 0) {
						masks[row][pos] = ids[bit] & 0xffffff00;
						masks[row][pos] |= 0x12;
						pos++;
					}
				}
			}
		}

		return masks;
	}

	/**
	 * Builds a single container for slot currentIndex. It holds the slot image, background image
	 * 35, the slot name, the text of resource 99, the slot count (id 2351) and a toggle (id 2350)
	 * whose value is 1 when blockFree is set. One Rect is reused and reset before each child.
	 */
	private static final Widget buildDetailView(MenuScreen menu) {
		Rect r;
		(r = new Rect(0, 0, 0, 0)).setBounds(0, 7, 240, 72);
		r.align(displayRect, 16);
		int style = 2;
		// Only a menu of type 536870918 gets container style 258; every other type gets 2.
		if (menu.type == 536870918)
			style = 258;
		Widget w = Widget.createContainer(menu, r, style, -1);
		r.setBounds(0, 3, 88, 66);
		w.add(Widget.createImage(menu, r, blockIds[currentIndex]));
		r.setBounds(0, 0, 240, 72);
		w.add(Widget.createImage(menu, r, 35));
		byte[] desc = blockData[currentIndex];
		// Labels are sized to the measured text width plus one pixel and to fontHeight(95) in height.
		r.setBounds(103, 8, textWidth(desc, 95) + 1, fontHeight(95));
		w.add(Widget.createLabel(menu, r, desc, 1, 95));
		byte[] cost = resourceLoader.get(99);
		r.setPosition(103, 26);
		r.setSize(textWidth(cost, 95) + 1, fontHeight(95));
		w.add(Widget.createLabel(menu, r, cost, 1, 95));
		byte[] countStr = Integer.toString(blockCounts[currentIndex]).getBytes();
		r.setSize(textWidth(countStr, 95) + 1, fontHeight(95));
		// Shift binds looser than + and -, so x is (103 + w.width - r.width) / 2; with a 240-wide
		// container and a 21-pixel label that is 161.
		r.setPosition(103 + w.width - r.width >> 1, 43);
		Widget countLabel = Widget.createLabel(menu, r, countStr, 1, 95);
		w.add(countLabel);
		countLabel.id = 2351;
		r.setSize(27, 27);
		r.setPosition(200, 35);
		Widget toggle;
		(toggle = Widget.createToggle(menu, r, 38, 0, 1, 1, 38, -1, 0)).value = blockFree[currentIndex] ? 1 : 0;
		w.add(toggle);
		toggle.id = 2350;
		return w;
	}

	/**
	 * Every type starts with the full-screen panel and an inset panel at 14,11 sized 212x258;
	 * unknown types get only these plus the options screen.
	 */
	private static final void buildScreen(MenuScreen menu) {
		Rect rect = new Rect();
		rect.set(playAreaRect);
		menu.add(Widget.createPanel(menu, rect, 0));
		rect.setBounds(14, 11, 212, 258);
		menu.add(Widget.createPanel(menu, rect, 33747));
		switch (menu.type) {
		case 16: {
			byte[] str = resourceLoader.get(86);
			// The label box is three lines of fontHeight(257) tall.
			rect.setBounds(0, 125, textWidth(str, 257), 3 * fontHeight(257));
			rect.align(displayRect, 16);
			menu.add(Widget.createLabel(menu, rect, resourceLoader.get(86), 4, 257));
			break;
		}

		case 22: {
			rect.setSize(214, 28);
			rect.align(displayRect, 16);
			// Setting y to 281 puts the container on the footer strip that footerRect also
			// describes.
			rect.y = 281;
			Widget widget;
			(widget = Widget.createContainer(menu, rect, 256, -1)).frames = new int[2];
			widget.frames[0] = packItem(74, 0, 0);
			widget.frames[1] = packItem(536870986, 107, 0);
			menu.add(widget);
			widget.id = 300;
			rect.setSize(-1, fontHeight(95));
			rect.setPosition(0, 3);
			widget.add(Widget.createLabel(menu, rect, blockData[winnerIndex], 4, 95));
			break;
		}

		case 23:
		// Types 23 and 536870921 share this layout; only the title text differs (88 or 87), and
		// type 23's title is shifted right by 5.
		case 536870921: {
			load_data(17920);
			rect.setBounds(14, 21, 212, fontHeight(257));
			Widget title = Widget.createLabel(menu, rect,
					menu.type == 536870921 ? resourceLoader.get(87) : resourceLoader.get(88), 4, 257);
			menu.add(title);
			if (menu.type == 23)
				title.move(5, 0);
			rect.setBounds(19, 41, 207, fontHeight(95));
			menu.add(Widget.createLabel(menu, rect,
					concat(resourceLoader.get(97), blockData[winnerIndex]), 1, 95));
			rect.setPosition(19, 55);
			menu.add(Widget.createLabel(menu, rect,
					concat(resourceLoader.get(98), blockData[loserIndex]), 1, 95));
			// The height is 168 rounded down to whole lines: with a 15-pixel line, 168 / 15 = 11
			// lines, which is 165 pixels.
			rect.setBounds(28, 85, 184, 168 / fontHeight(95) * fontHeight(95));
			Widget widget;
			(widget = Widget.createContainer(menu, rect, 32, -1)).layout = 3;
			rect.setPosition(0, 0);
			rect.height = 0;
			byte[] data;
			if (menu.type == 536870921) {
				// The row is chosen only while cursor is -1: row 0 once finishedFlag is set,
				// otherwise mod(size - 10).
				if (cursor == -1) {
					if (finishedFlag) {
						cursor = 0;
					} else {
						cursor = mod(blocks[5].size() - 10);
					}
				}
				data = blocks[5].get(cursor);
			} else {
				// Type 23 always resets cursor: to 29 when finishedFlag is set, otherwise to 29
				// plus mod(10).
				if (finishedFlag) {
					cursor = 29;
				} else {
					cursor = 29 + mod(10);
				}
				data = blocks[5].get(cursor);
			}
			// the "%%" placeholder in the message is replaced by the entry's text
			String template = new String(data);
			StringBuffer sb = new StringBuffer(template);
			// Only the first "%%" is replaced; the chosen row is expected to contain one, since
			// delete with pos -1 throws.
			int pos = template.indexOf("%%");
			sb.delete(pos, pos + 2);
			sb.insert(pos, new String(blockData[loserIndex]));
			Widget text = Widget.createLabel(menu, rect, sb.toString().getBytes(), 4, 95);
			widget.add(text);
			text.id = 2255;
			menu.add(widget);
			break;
		}

		// Shows the name/value list of blocks[selectedIndex], stored as pairs: even rows hold a
		// name, odd rows a one-byte value. The entry count is size / 2. The header shows 20 minus
		// that count; for example, size 14 gives 7 entries and "(13)".
		case 536870913: {
			rect.setBounds(0, 24, 240, fontHeight(353));
			int textId = bonusMode ? 93 : 94;
			menu.add(Widget.createLabel(menu, rect, resourceLoader.get(textId), 4, 353));
			int listItemH = fontHeight(95);
			rect.setBounds(18, 60, 204, 11 * listItemH);
			Widget list;
			(list = Widget.createContainer(menu, rect, 32, -1)).id = 501;
			list.layout = 3;
			// The content is tall enough for every entry plus the header line.
			rect.setBounds(0, 0, panelRect.width, (blocks[selectedIndex].size() / 2 + 1) * listItemH);
			Widget content;
			(content = Widget.createContainer(menu, rect, 256, -1)).color = 33747;
			content.id = 812;
			menu.add(content);
			int buttonFrames[] = new int[1];
			buttonFrames[0] = 27;
			byte[] diffName;
			if (bonusMode)
				diffName = resourceLoader.get(22);
			else
				diffName = resourceLoader.get(23);
			byte[] catStr = concat(diffName,
					(new StringBuffer()).append(" (").append(20 - blocks[selectedIndex].size() / 2)
							.append(")").toString().getBytes());
			rect.move(0, 1);
			rect.setSize(-1, listItemH);
			content.add(Widget.createLabel(menu, rect, catStr, 1, 94));
			rect.setBounds(0, 0, 9, listItemH);
			// Button 1001 is the header row; entry n gets button 1002 + n, so child index n + 1 of
			// list matches entry n.
			Widget headerButton = Widget.createButton(menu, 1001, rect, null, 0, 94, 2, buttonFrames);
			list.add(headerButton);
			list.focused = headerButton;
			rect.move(0, rect.height);
			int labelW = textWidth("(111)".getBytes(), 95) + 1;
			byte[] entryName;
			for (int entry = 0; entry < blocks[selectedIndex].size() / 2
					&& (entryName = blocks[selectedIndex].get(entry * 2)) != null; entry++) {
				byte[] shownName;
				// Names too wide for the space left beside the "(111)"-sized value column are
				// ellipsized; the rest get three dots appended.
				if (textWidth(entryName, 95) + 1 > content.width - labelW)
					shownName = ellipsize(entryName, 95, content.width - labelW);
				else {
					String endStr = "";
					for (int i = 0; i < 3; i++)
						endStr = (new StringBuffer()).append(endStr).append('.').toString();

					shownName = concat(entryName, endStr.getBytes());
				}
				byte value = blocks[selectedIndex].get(entry * 2 + 1)[0];
				byte[] entryValue = (new StringBuffer()).append("(").append(value).append(")").toString().getBytes();
				list.add(Widget.createButton(menu, 1001 + entry + 1, rect, null, 0, 95, 2, buttonFrames));
				rect.setSize(content.width - labelW, -1);
				content.add(Widget.createLabel(menu, rect, shownName, 1, 95));
				rect.move(rect.width, 0);
				rect.setSize(labelW, -1);
				content.add(Widget.createLabel(menu, rect, entryValue, 4, 95));
				rect.setPosition(0, rect.bottom());
				rect.setSize(9, -1);
			}
			// the list content is painted once into image 92 and shown as a single picture
			images[92] = Image.createImage(panelRect.width, panelRect.height);
			Graphics graphics;
			(graphics = images[92].getGraphics()).translate(-content.x, -content.y);
			content.paint(graphics);
			graphics.translate(content.x, content.y);
			content.visible = false;
			rect.set(list);
			rect.setPosition(11, 0);
			rect.setSize(content.width, content.height);
			Widget snapshot = Widget.createImage(menu, rect, 92);
			list.add(snapshot);
			snapshot.id = 811;
			// selectedEntry is a pair row index, so halving it gives the entry and +1 skips the
			// header button; row 6 gives entry 3 and child 4.
			if (Resources.selectedEntry == -1)
				list.focused = list.children[0];
			else
				list.focused = list.children[Resources.selectedEntry / 2 + 1];
			menu.add(list);
			// If the focused button lies below the visible area, the viewport is shifted up by the
			// overlap; a bottom of 200 in a 165-high list moves it by -35.
			if (list.focused.bottom() > list.height) {
				list.viewport.move(0, -(list.focused.bottom() - list.height));
				list.update();
			}
			list.update();
			break;
		}

		// Slot picker: eight stacked 22-pixel buttons with ids 50..57. Each shows the slot name or
		// resource 67 when the slot is empty. The button for currentIndex is focused, and used
		// slots are flagged 0x10.
		case 536870914: {
			rect.setBounds(0, 24, 240, fontHeight(353));
			menu.add(Widget.createLabel(menu, rect, resourceLoader.get(61), 4, 353));
			rect.setBounds(24, 67, 240, 180);
			Widget list = Widget.createContainer(menu, rect, 32, -1);
			rect.setSize(22, 170);
			rect.move(14, 4);
			menu.add(Widget.createImage(menu, rect, 26));
			rect.setBounds(0, 3, list.width, 22);
			int buttonFrames[] = new int[2];
			buttonFrames[0] = 27;
			for (int i = 0; i < blockData.length; i++) {
				buttonFrames[1] = packItem(28, 14, 0);
				Widget slotButton = Widget.createButton(menu, 50 + i, rect,
						blockData[i] != null ? blockData[i] : resourceLoader.get(67),
						packId(43, 2), 95, 10, buttonFrames);
				list.add(slotButton);
				if (currentIndex == i)
					list.focused = slotButton;
				if (blockUsed[i])
					slotButton.flags |= 0x10;
				rect.move(0, rect.height);
			}

			menu.add(list);
			break;
		}

		// Name entry for slot currentIndex. The title is resource 62 if the slot already has a
		// name, otherwise 63. The field starts from buffer if it is set, and a counter shows how
		// many of 10 characters remain.
		case 536870915: {
			rect.set(titleRect);
			Widget titlePanel = Widget.createPanel(menu, rect, 3522303);
			menu.add(titlePanel);
			byte[] title;
			// A null name selects the title for an empty slot.
			if (blockData[currentIndex] != null)
				title = resourceLoader.get(62);
			else
				title = resourceLoader.get(63);
			rect.setSize(textWidth(title, 353), fontHeight(353));
			rect.align(titlePanel, -2147483600);
			menu.add(Widget.createLabel(menu, rect, title, 4, 353));
			rect.set(contentRect);
			menu.add(Widget.createPanel(menu, rect, 4967423));
			Rect inner = rect.inset(1, 1);
			menu.add(Widget.createPanel(menu, inner, 10128));
			inner.setSize(24, 49);
			inner.align(contentRect, -2147483600);
			inner.move(-inner.width / 2, 0);
			Widget leftArrow = Widget.createImage(menu, inner, 29);
			menu.add(leftArrow);
			leftArrow.id = 300;
			inner.move(inner.width, 0);
			Widget rightBox = Widget.createContainer(menu, inner, 256, -1);
			inner.setSize(24, 49);
			Widget rightArrow = Widget.createImage(menu, inner, 536870941);
			rightBox.add(rightArrow);
			rightArrow.setPosition(0, 0);
			menu.add(rightBox);
			rightBox.id = 301;
			inner.set(rightBox);
			inner.move(-70, 0);
			inner.setSize(140, -1);
			Widget field;
			(field = Widget.createContainer(menu, inner, 2, -1)).color = 765183;
			inner.setSize(-1, fontHeight(95));
			inner.setPosition(0, 0);
			inner.align(field, 32);
			Widget input;
			(input = Widget.createTextField(menu, inner, buffer != null ? buffer : "".getBytes(), 10, 7, 95,
					16711935)).style = 4;
			field.add(input);
			// With an existing buffer the field value is set to its length.
			if (buffer != null)
				input.value = buffer.length;
			input.id = 2257;
			inner.set(field);
			// The field is moved right by half its width and collapsed to width 0, so it starts as
			// a zero-width box at the centre of its former bounds.
			field.move(field.width / 2, 0);
			field.width = 0;
			field.id = 2255;
			menu.add(field);
			inner.setBounds(0, 80, 240, 0);
			menu.add(Widget.createLabel(
					menu,
					inner,
					concat(resourceLoader.get(65),
							(new StringBuffer()).append(" ")
									.append(currentIndex + 1).toString()
									.getBytes()), 4, 94));
			cursorOffset = 0;
			byte[] labelText = resourceLoader.get(25);
			// Remaining characters are 10 minus the current text length; a buffer "ABC" gives
			// formatText(24, 7).
			byte[] countText = formatText(24, 10 - input.getText().length());
			// Shift binds looser than minus, so x is (240 - w1 - w2) / 2, centring the two labels;
			// widths 60 and 40 give 70.
			inner.setBounds(240 - textWidth(labelText, 94) - textWidth(countText, 94) >> 1, 180,
					textWidth(labelText, 94) + 6, fontHeight(94));
			Widget labelWidget = Widget.createLabel(menu, inner, labelText, 4, 94);
			menu.add(labelWidget);
			labelWidget.id = 456;
			inner.move(inner.width + 2, 0);
			// The counter is widened by the width of "000" so a larger number still fits.
			inner.setSize(textWidth(countText, 94) + textWidth("000".getBytes(), 94), fontHeight(94));
			Widget countWidget = Widget.createLabel(menu, inner, countText, 4, 94);
			menu.add(countWidget);
			countWidget.id = 457;
			break;
		}

		// Picture strip. It always has eight slot buttons taken from availableIds(). With the camera
		// available, button 0 shows image 33, and button 1 shows image 91 or, failing that, image 79
		// + currentIndex if either is loaded. The later buttons then read availableIds() shifted
		// back by one or two places.
		case 536870916: {
			byte[] text = resourceLoader.get(64);
			rect.setSize(textWidth(text, 353), fontHeight(353));
			rect.setPosition(0, 23);
			rect.align(displayRect, 16);
			rect.move(6, 0);
			menu.add(Widget.createLabel(menu, rect, text, 4, 353));
			rect.setPosition(0, 92);
			rect.setSize(112, 85);
			rect.align(displayRect, 16);
			Widget frame;
			(frame = Widget.createImage(menu, rect, -1)).frames = new int[2];
			frame.frames[0] = packItem(34, 0, 0);
			frame.frames[1] = packItem(536870946, 56, 0);
			if (cameraAvailable) {
				rect.setSize(80, 58);
				rect.align(frame, -2147483632);
				rect.setPosition(rect.x, 102);
				Widget extra;
				(extra = Widget.createImage(menu, rect, -1)).frames = new int[2];
				extra.frames[0] = packItem(22, 0, 0);
				extra.frames[1] = packItem(536870934, 40, 0);
				menu.add(extra);
				extra.id = 300;
			}
			menu.add(frame);
			rect.set(frame);
			rect.setSize(88, 66);
			rect.move(12, 10);
			Widget strip = Widget.createContainer(menu, rect, -2147483576, -1);
			rect.set(strip);
			rect.setPosition(0, 0);
			int buttonFrames[] = new int[3];
			int ids[] = availableIds();
			int slotCount = 8;
			// With the camera the count becomes 9 when neither extra image is loaded and 10 otherwise,
			// so availableIds() must return at least eight ids.
			if (cameraAvailable)
				slotCount = 8 + (images[79 + currentIndex] == null && images[91] == null ? 1 : 2);
			for (int i = 0; i < slotCount; i++) {
				if (cameraAvailable && i == 0) {
					buttonFrames[2] = 33;
				} else if (cameraAvailable && i == 1
						&& images[91] != null) {
					buttonFrames[2] = 91;
				} else if (cameraAvailable && i == 1
						&& images[79 + currentIndex] != null) {
					buttonFrames[2] = 79 + currentIndex;
				} else if (cameraAvailable && i > 0) {
					if (images[79 + currentIndex] == null
							&& images[91] == null) {
						buttonFrames[2] = ids[i - 1];
					} else {
						buttonFrames[2] = ids[i - 2];
					}
				} else {
					buttonFrames[2] = ids[i];
				}
				// An id of -1 produces no button and does not advance the position, so later
				// buttons close the gap.
				if (buttonFrames[2] != -1) {
					Widget button = Widget.createButton(menu, 1000 + i, rect, null, 0, 95, 1, buttonFrames);
					if (buttonFrames[2] == defaultBlockId) {
						if (strip.viewport == null) {
							strip.viewport = new Rect(strip);
							strip.viewport.setPosition(0, 0);
						}
						// Moving the viewport left by the button's x scrolls the strip so the
						// default button starts at its left edge.
						strip.viewport.move(-rect.x, 0);
						strip.focused = button;
					} else if (cameraAvailable && i == 0
							&& defaultBlockId < 0) {
						strip.focused = button;
					}
					rect.move(button.width, 0);
					strip.add(button);
				}
			}

			menu.add(strip);
			if (cameraAvailable) {
				rect.setPosition(0, 185);
				byte[] cameraHint = resourceLoader.get(66);
				rect.setSize(240, fontHeight(95));
				Widget hint = Widget.createLabel(menu, rect, cameraHint, 4, 95);
				menu.add(hint);
				hint.id = 457;
				// The hint label (id 457) is shown only when the focused button is the first
				// one, id 1000.
				if (strip.focused.id != 1000)
					hint.visible = false;
			}
			rect.set(strip);
			rect.setSize(15, 36);
			// The left arrow sits 28 pixels left of the strip (its 15-pixel width plus 13) and 14
			// pixels down ((85 - 36) / 2 - 10); the right arrow is 127 pixels further right.
			rect.move(-rect.width - 12 - 1, (85 - rect.height) / 2 - 10);
			menu.add(Widget.createImage(menu, rect, 21));
			rect.setSize(15, 36);
			rect.move(127, 0);
			menu.add(Widget.createImage(menu, rect, 536870933));
			break;
		}

		// Ranking table of slots in the order returned by sortedSlotOrder. Each slot gives a rank
		// label, its name, a count line ending in " p." and, when blockFree is set, image 38.
		case 536870920: {
			rect.setBounds(14, 20, 212, fontHeight(257));
			menu.add(Widget.createLabel(menu, rect, resourceLoader.get(107), 4, 257));
			int order[] = sortedSlotOrder();
			rect.y = rect.bottom() + 10;
			rect.x = 13;
			rect.setSize(212, 5 * fontHeight(95));
			Widget table;
			(table = Widget.createContainer(menu, rect, 1056, -1)).layout = 3;
			menu.listWidget = table;
			rect.setBounds(4, 0, 16, fontHeight(0));
			for (int pos = 0; pos < order.length; pos++) {
				rect.setBounds(4, rect.y, 16, fontHeight(94));
				table.add(Widget.createLabel(menu, rect, (new StringBuffer())
						.append("")
						.append(slotRank(order, order[pos]))
						.append('.').toString().getBytes(), 1, 94));
				rect.setBounds(rect.width + 5, rect.y, table.width - rect.x, rect.height);
				table.add(Widget.createLabel(menu, rect, blockData[order[pos]], 1, 95));
				byte[] scoreText = (new StringBuffer())
						.append("").append(blockCounts[order[pos]])
						.append(" p.").toString().getBytes();
				// The count label goes one row below the name and 10 pixels further right; with
				// rect.y set to its bottom after the loop body, each slot takes two rows.
				rect.setBounds(rect.x + 10, rect.bottom(), textWidth(scoreText, 0, scoreText.length, 95), rect.height);
				table.add(Widget.createLabel(menu, rect, scoreText, 1, 0));
				if (blockFree[order[pos]])
					table.add(Widget.createImage(
							menu,
							new Rect(rect.right() + 30 + 30 + 30, rect.y - 15, 27, 29), 38));
				rect.y = rect.bottom();
			}

			menu.add(table);
			break;
		}

		default:
			break;
		}
		// Runs after every case, including unknown types, so every screen also gets the options
		// content.
		buildOptionsScreen(menu, mod(3));
	}
}
