import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One widget class for all kinds; type selects painting and key handling. Several fields change
 * meaning with type. step holds alignment bits for labels, and both increment and timer interval
 * for sliders. maxIndex is a slider's upper bound, a choice's event code and a text field's
 * multi-tap position. visibleLines is a choice's timer interval and a slider's icon gap. minKey is
 * a slider's lower bound and a text field's last key row.
 */
public final class Menu extends Rect
{
	public int	 lineCount;
	public int	 lineIndex;
	public byte[] data;
	public int	 step			 = 1;
	public int	 style;
	public int	 fontId;
	public int	 index;
	public int[] values;
	public int	 maxIndex;
	public int	 visibleLines;
	/**
	 * -1 means no timer; it is tested before cancelling.
	 */
	public int	 timerId		 = -1;
	private int	 commitTimerId	 = -2;
	/**
	 * 0xFF00FF means no background; paintText, paintSingleLine and paintContainer skip the fill
	 * for it.
	 */
	public int	 fillColor		 = 0xFF00FF;
	public int	 statusFlags;
	public int	 length;
	public int	 tag;
	public Menu	 listener;
	public int	 type;
	public boolean visible = true;
	public Menu	 focused = null;
	public Menu	 next	 = null;
	public Menu	 prev	 = null;
	public Menu	 parent;
	public Menu[] children;
	public int	 childCount	 = 0;
	public Rect scrollBounds = null;
	public WidgetPanel form;
	public String mask;
	public String minBound;
	public String maxBound;
	public int[][] rows;
	public boolean selectable;
	
	private int[] lineStarts;
	private Rect  bounds	  = new Rect();
	private boolean showCursor;
	
	private static final int CONTAINER	= 1, LABEL	 = 4, TEXTFLD = 5,
							 ICON		= 7, RICH	 = 9, SLIDER	 = 10,
							 CHOICE		= 11,
							 ANIMATION	= 12;
	
	/**
	 * Row order matches readDigitKey: row 0 holds punctuation and '1', rows 1 to 8 letters with
	 * their digit, row 9 "* ", row 10 "0", row 11 "#".
	 */
	private static final String keyTable[] = { ".,?!'-;:1",
			"abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
			"tuv8", "wxyz9", "* ", "0", "#" };
	
	/**
	 * -1 means no key pending, so the next key starts a new character. Sliders keep their lower
	 * bound here.
	 */
	private int	   minKey		= -1;
	private int	   lastDigit	= 0;	  // last digit pressed
	
	private String letters		= "";	  // sequence of letters for last
										  // digit
	private boolean	 freshInput	= true; // no keys have been pressed since
										 // timer reset
	
	private Menu(Rect rect, WidgetPanel panel)
	{
		super(rect);
		form = panel;
	}
	
	public static final Menu newContainer(WidgetPanel panel, Rect bounds, int style, int imageResource)
	{
		Menu menu = new Menu(bounds, panel);
		menu.type = CONTAINER;
		menu.style = style;
		// Style bit 0x100 starts the container unselectable, so addChild will not focus it and
		// navigation skips it.
		if ((menu.style & 0x100) != 0) menu.selectable = false;
		else menu.selectable = true;
		// Fixed room for 45 children; addChild does not grow the array.
		menu.children = new Menu[45];
		// -1 means no background image; otherwise paintContainer draws values[0] through
		// paintImages.
		if (imageResource != -1)
		{
			menu.values = new int[1];
			menu.values[0] = imageResource;
		}
		return menu;
	}
	
	public static final Menu newLabel(WidgetPanel panel, Rect bounds, byte[] text, int align, int font)
	{
		Menu menu = new Menu(bounds, panel);
		menu.type = LABEL;
		// Alignment bits: 1 left, 2 right, otherwise centred. Bit 8 centres the label vertically
		// in its parent.
		menu.step = align;
		menu.fontId = font;
		if (text != null) menu.setText(text);
		return menu;
	}
	
	public static final Menu newTextField(WidgetPanel panel, Rect bounds, byte[] initialText, int maxLength, int style, int font, int color)
	{
		Menu menu = new Menu(bounds, panel);
		menu.type = TEXTFLD;
		menu.style = style;
		menu.data = new byte[maxLength];
		// initialText must be non-null because its length is read here; text beyond maxLength is
		// dropped.
		menu.length = initialText.length < maxLength ? initialText.length : maxLength;
		System.arraycopy(initialText, 0, menu.data, 0, menu.length);
		menu.fontId = font;
		menu.fillColor = color;
		menu.freshInput = true;
		menu.showCursor = true;
		// Neither timer is started here; handleEdit restarts timerId on each call. Event codes 41
		// (500 ms) and 42 (1000 ms) are the ones handleEdit tests with KeyInput.isPressed.
		menu.timerId = TaskScheduler.schedule(500, 41, false);
		menu.commitTimerId = TaskScheduler.schedule(1000, 42, false);
		// Style bit 8 makes a time field: mask gives the digit slots, and minBound and maxBound
		// the per-group ranges.
		if ((menu.style & 8) != 0)
		{
			menu.mask = "##/##";
			menu.minBound = "00.00";
			menu.maxBound = "23.59";
		}
		// Style bit 16 is fixed-length masked input: the whole text counts and the cursor starts
		// at 0.
		if ((menu.style & 16) != 0)
		{
			menu.length = initialText.length;
			menu.index = 0;
		}
		menu.selectable = true;
		menu.lineIndex = 0;
		// Bits 64 and 128 make the field multi-line, with its height following the wrapped text.
		if ((style & 192) != 0 && initialText != null)
		{
			menu.lineCount = menu.layoutLines(menu.getText().getBytes(), font);
			menu.setSize(-1, menu.lineCount * GameState.lineHeight(font));
		}
		return menu;
	}
	
	public static final Menu newRichText(WidgetPanel panel, int tag, Rect bounds, byte[] text, int align, int font, int style, int[] extra)
	{
		Menu menu = new Menu(bounds, panel);
		menu.tag = tag;
		menu.type = RICH;
		menu.fontId = font;
		menu.style = style;
		// lineIndex packs the text offset: x in the low byte, y in the next byte.
		menu.lineIndex = align;
		menu.selectable = true;
		if (text != null) menu.setText(text);
		if (extra != null)
		{
			menu.values = new int[extra.length];
			System.arraycopy(extra, 0, menu.values, 0, extra.length);
		}
		return menu;
	}
	
	public static final Menu newIcon(WidgetPanel panel, Rect bounds, int iconResource)
	{
		Menu menu = new Menu(bounds, panel);
		menu.type = ICON;
		menu.values = new int[1];
		menu.values[0] = iconResource;
		return menu;
	}
	
	public static final Menu newFill(WidgetPanel panel, Rect bounds, int color)
	{
		Menu menu = new Menu(bounds, panel);
		menu.fillColor = color;
		menu.type = LABEL;
		return menu;
	}
	
	public static final Menu newAnimation(WidgetPanel panel, Rect bounds, int style, int[] frames, byte[] sequence, int interval)
	{
		Menu menu = new Menu(bounds, panel);
		menu.style = style;
		menu.values = frames;
		menu.data = sequence;
		menu.type = ANIMATION;
		int numObjects = frames.length;
		// Each animation step holds two bytes per object, offset then frame.
		for (int i = 0; i < numObjects; i++)
		{
			int img = GameState.imageOf(menu.values[i]);
			int offset = GameState.decodeByte(sequence[(menu.index * numObjects + i) * 2]);
			int frame = GameState.decodeByte(sequence[(menu.index * numObjects + i) * 2 + 1]);
			menu.values[i] = GameState.pack(img, offset, frame);
		}
		// Repeating timer posting event 56, which handleKeys uses to advance one step.
		menu.timerId = TaskScheduler.schedule(interval, 56, true);
		TaskScheduler.start(menu.timerId);
		return menu;
	}
	
	public static final Menu newChoice(WidgetPanel panel, Rect bounds, int style, int[][] rows, int interval, int action)
	{
		Menu menu = new Menu(bounds, panel);
		menu.type = CHOICE;
		menu.style = style;
		menu.rows = rows;
		// visibleLines holds the timer interval, and maxIndex the event code that advances the
		// row.
		menu.visibleLines = interval;
		menu.maxIndex = action;
		// Styles 1 and 2 count up from row 0; all others count down from the last row.
		if (style != 1 && style != 2) menu.index = rows.length - 1;
		else menu.index = 0;
		return menu;
	}
	
	public final void resetIndex()
	{
		if (style != 1 && style != 2) index = rows.length - 1;
		else index = 0;
		timerId = TaskScheduler.schedule(visibleLines, maxIndex, true);
	}
	
	public static final Menu newChoiceFromArray(WidgetPanel panel, Rect bounds, int style, int[] items, int interval, int action)
	{
		// Each item becomes a one-cell row.
		int[][] rows = new int[items.length][1];
		for (int i = 0; i < items.length; i++)
		{
			rows[i][0] = items[i];
		}
		return newChoice(panel, bounds, style, rows, interval, action);
	}
	
	public static final Menu newSlider(WidgetPanel panel, Rect bounds, int style, int start, int end, int increment, int repeatIcon, int baseImage, int spacing)
	{
		Menu menu = new Menu(bounds, panel);
		menu.style = style;
		menu.type = SLIDER;
		menu.selectable = true;
		// paintSlider draws values[0] as the base image and values[1] as the packed repeat icon.
		// index starts at 0; baseImage is an image, not a start value.
		menu.values = new int[2];
		menu.values[0] = baseImage;
		menu.values[1] = repeatIcon;
		menu.maxIndex = end;
		menu.minKey = start;
		menu.step = increment;
		// Gap in pixels between repeated icons.
		menu.visibleLines = spacing;
		return menu;
	}
	
	/**
	 * step serves both as the interval and as the amount each event 46 adds in handleSlider.
	 */
	public final void startTimer()
	{
		timerId = TaskScheduler.schedule(step, 46, true);
	}
	
	/**
	 * depth bit 1 also detaches: child slots and links are nulled and childCount becomes 0. Bit 4
	 * spares widgets tagged 999 and, for such a container, its whole subtree. Timers of every
	 * other widget are cancelled.
	 */
	public final void dispose(int depth)
	{
		if (type == CONTAINER && ((depth & 4) == 0 || tag != 999))
		{
			for (int i = 0; i < childCount; i++)
			{
				children[i].dispose(depth);
				if ((depth & 1) != 0 && ((depth & 4) == 0 || children[i].tag != 999)) children[i] = null;
			}
		}
		if ((depth & 4) == 0 || tag != 999)
		{
			if (timerId != -1)
			{
				TaskScheduler.cancel(timerId);
				timerId = -1;
			}
			if (commitTimerId != -1)
			{
				TaskScheduler.cancel(commitTimerId);
				commitTimerId = -1;
			}
		}
		if ((depth & 1) != 0 && ((depth & 4) == 0 || tag != 999))
		{
			childCount = 0;
			prev = null;
			next = null;
			focused = null;
			parent = null;
			scrollBounds = null;
		}
	}
	
	public final String getText()
	{
		// Labels use the whole buffer; other types only the first length bytes.
		if (type == LABEL) return new String(GameState.decodeText(data));
		return new String(GameState.decodeText(data), 0, length);
	}
	
	public final void loadTextFromResource(int resourceId)
	{
		byte[] text = null;
		// A missing chunk leaves the current text.
		if ((text = GameState.archive.getChunk(resourceId)) == null) return;
		setText(text);
	}
	
	public final void setText(byte[] text)
	{
		data = text;
		if (type == LABEL)
		{
			lineCount = layoutLines(data, fontId);
			setSize(-1, lineCount * GameState.lineHeight(fontId));
			if (parent != null)
			{
				// With no second child, the parent's scroll extent is reset to cover just this
				// label.
				if (parent.children[1] == null)
				{
					parent.scrollBounds = new Rect(0, 0, 1, 1);
					parent.scrollBounds.union(this);
				}
				if ((step & 8) != 0 && height < parent.height)
				{
					alignTo(parent, 32);
				}
			}
		}
		else if (type == TEXTFLD)
		{
		}
		else if (type == RICH)
		{
			if (data != null)
			{
				lineCount = layoutLines(data, fontId);
				// Rich text only grows to fit, never shrinks.
				if (lineCount * GameState.lineHeight(fontId) > height)
				{
					setSize(-1, lineCount * GameState.lineHeight(fontId));
				}
			}
		}
		if (parent != null) GameState.screenRect.union(parent);
	}
	
	/**
	 * Greedy word wrap into lineStarts. Entry 0 is 0, each later entry is the index of the space
	 * or newline where a line breaks (paintText skips that byte), and the last entry is
	 * data.length. It also writes the lineCount field and measures against the current width, so
	 * size the widget first. Example: if "one two" fits the width but "one two three" does not,
	 * the result is {0, 7, 13} with lineCount 2.
	 */
	private final int layoutLines(byte[] data, int fontId)
	{
		if (data == null)
		{
			lineCount = 0;
			return lineCount;
		}
		
		int lineArrayIndex = 0;
		int maxWidth = width;
		int lastSpace = 0, newWidth = 0;
		int length = data.length;
		lineStarts = new int[(length < 4) ? 4 : length];
		lineStarts[lineArrayIndex++] = 0;
		lineCount = 0;
		char c;
		for (int i = 0; i < length; i++)
		{
			c = (char) (data[i] < 0 ? data[i] + 256 : data[i]);
			if (c == '\n')
			{
				newWidth = GameState.measureText(data, lineStarts[lineArrayIndex - 1], i, fontId) + 1;
				lineCount++;
				if (newWidth <= maxWidth) lineStarts[lineArrayIndex++] = i;
				else
				{
					// No space since the line start, so the word is cut at the last index whose
					// prefix still measures under maxWidth; i is rewound so scanning resumes from
					// the cut.
					if (lastSpace <= lineStarts[lineArrayIndex - 1])
					{
						i = lineStarts[lineArrayIndex - 1] + 1;
						while (GameState.measureText(data, lineStarts[lineArrayIndex - 1], i, fontId) < maxWidth)
							i++;
						i--;
						lineStarts[lineArrayIndex++] = i;
						i--;
					}
					else
					{
						lineStarts[lineArrayIndex++] = lastSpace;
						// Break at the last space; i = last - 1 makes the loop revisit that space
						// as the first byte of the new line.
						i = lastSpace - 1;
					}
				}
			}
			else if (c == ' ')
			{
				if ((newWidth = GameState.measureText(data, lineStarts[lineArrayIndex - 1], i, fontId)) > maxWidth)
				{
					if (lastSpace <= lineStarts[lineArrayIndex - 1])
					{
						i = lineStarts[lineArrayIndex - 1] + 1;
						while (GameState.measureText(data, lineStarts[lineArrayIndex - 1], i, fontId) < maxWidth)
							i++;
						i--;
						lineStarts[lineArrayIndex++] = i;
						i--;
					}
					else
					{
						lineStarts[lineArrayIndex++] = lastSpace;
						i = lastSpace - 1;
					}
					lineCount++;
				}
				lastSpace = i;
			}
			// The final byte closes the last line, which ends at length when the tail fits.
			if (i == length - 1)
			{
				if ((newWidth = GameState.measureText(data, lineStarts[lineArrayIndex - 1], length, fontId)) > maxWidth)
				{
					if (lastSpace <= lineStarts[lineArrayIndex - 1])
					{
						i = lineStarts[lineArrayIndex - 1] + 1;
						while (GameState.measureText(data, lineStarts[lineArrayIndex - 1], i, fontId) < maxWidth)
							i++;
						i--;
						lineStarts[lineArrayIndex++] = i;
						i--;
						lineCount++;
					}
					else
					{
						lineStarts[lineArrayIndex++] = lastSpace;
						i = lastSpace - 1;
						lineCount++;
					}
				}
				else
				{
					lineStarts[lineArrayIndex++] = length;
					lineCount++;
				}
			}
		}
		return lineCount;
	}
	
	/**
	 * Converts to screen coordinates by adding the parent's position and scroll offset. The same
	 * Rect instance is returned every call, so the result changes on the next call. Parents need
	 * scrollBounds, which addChild sets.
	 */
	public final Rect getBounds()
	{
		bounds.setBounds(left, top, width, height);
		if (parent != null)
		{
			bounds.translate(parent.scrollBounds.left + parent.left, parent.scrollBounds.top + parent.top);
		}
		return bounds;
	}
	
	public final void paint(Graphics g)
	{
		if (!visible) return;
		getBounds();
		// Saves the caller's clip so every branch can restore it; siblings would otherwise be
		// clipped to this widget.
		Rect rect = new Rect(g);
		if (!bounds.clipTo(g))
		{
			rect.applyClip(g);
			return;
		}
		switch (type)
		{
		case LABEL:
			paintText(g);
			break;
		case CONTAINER:
			paintContainer(g);
			break;
		case TEXTFLD:
			paintSingleLine(g);
			break;
		case ICON:
			paintImages(g);
			break;
		case RICH:
			paintRichItem(g);
			break;
		case SLIDER:
			paintSlider(g);
			break;
		case CHOICE:
			paintChoice(g);
			break;
		case ANIMATION:
			paintAnimation(g);
		}
		rect.applyClip(g);
	}
	
	private final void paintText(Graphics g)
	{
		if (fillColor != 0xFF00FF)
		{
			g.setColor(fillColor);
			g.fillRect(bounds.left, bounds.top, width, height);
		}
		if (data == null) return;
		int startLine = 0;
		// Skips lines wholly above the parent or screen top. Lines are still placed at i *
		// lineHeight from the widget top, so scrolling comes from bounds.
		Rect screen = (parent == null) ? GameState.fullScreen : parent;
		while (startLine < lineCount && bounds.top + startLine * GameState.lineHeight(fontId) <= screen.top - GameState.lineHeight(fontId))
		{
			startLine++;
		}
		visibleLines = (parent != null) ? parent.height / GameState.lineHeight(fontId) : lineCount;
		int endLine = startLine + visibleLines - 1;
		int lineHeight = GameState.lineHeight(fontId);
		g.translate(bounds.left, bounds.top);
		for (int i = startLine; i <= endLine && i < lineCount; i++)
		{
			int start = lineStarts[i];
			// A line starting at its break space or newline skips that byte, unless the line is
			// that single byte.
			if ((data[lineStarts[i]] == ' ' && lineStarts[i] + 1 != lineStarts[i + 1]) || (data[lineStarts[i]] == '\n' && lineStarts[i] + 1 != lineStarts[i + 1])) start++;
			int sw = GameState.measureText(data, start, lineStarts[i + 1], fontId) + 1;
			int x = ((step & 1) != 0) ? 0 : (width - sw) / 2;
			if ((step & 2) != 0) x = width - sw;
			int y = 0;
			if (type == RICH)
			{
				// Example: lineIndex 0x0305 shifts the text 5 right and 3 down.
				x += lineIndex & 0xFF;
				y += (lineIndex >> 8) & 0xFF;
			}
			GameState.drawText(data, start, lineStarts[i + 1], x, y + i * lineHeight, g, fontId);
		}
		g.translate(-bounds.left, -bounds.top);
	}
	
	private final void paintSingleLine(Graphics g)
	{
		int lineHeight = GameState.lineHeight(fontId);
		int textY, textX;
		g.translate(bounds.left, bounds.top);
		if (fillColor != 0xFF00FF)
		{
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
		}
		textY = 0;
		if ((style & 192) == 0)
		{
			textX = (width - GameState.measureText(data, 0, length, fontId)) >> 1;
			textY = (height - lineHeight) >> 1;
		}
		else
		{
			textX = (width - GameState.measureText(data, lineStarts[lineIndex], lineStarts[lineIndex + 1], fontId)) >> 1;
		}
		// Style bit 32 highlights the whole text in light green; the first edit key clears it.
		if ((style & 32) != 0)
		{
			g.setColor(0x90EE90);
			g.fillRect(textX, 0, GameState.measureText(data, 0, length, fontId), height);
		}
		if ((style & 192) != 0)
		{
			int startLine = 0;
			Rect screen = (parent == null) ? GameState.fullScreen : parent;
			while (startLine < lineCount && bounds.top + startLine * lineHeight <= screen.top - lineHeight)
			{
				startLine++;
			}
			// One extra row so a partly visible last line is still drawn.
			visibleLines = (parent != null) ? parent.height / lineHeight + 1 : lineCount;
			int endLine = startLine + visibleLines - 1;
			for (int i = startLine; i <= endLine && i < lineCount; i++)
			{
				int w = GameState.measureText(data, lineStarts[i], lineStarts[i + 1], fontId);
				int currentX = (width - w) >> 1;
				GameState.drawText(data, lineStarts[i], lineStarts[i + 1], currentX, textY + i * lineHeight, g, fontId);
			}
		}
		else
		{
			GameState.drawText(data, 0, length, textX, textY, g, fontId);
			g.setColor(0xFFFFFF);
			g.drawLine(2, height - 1, width - 2, height - 1);
		}
		if (showCursor)
		{
			int cursorX = textX + GameState.measureText(data, 0, index, fontId);
			int cursorY = (height - lineHeight) >> 1;
			int cursorH = lineHeight;
			if ((style & 192) != 0)
			{
				cursorY = lineHeight * lineIndex;
				cursorX = textX + GameState.measureText(data, lineStarts[lineIndex], index, fontId);
				if (data[lineStarts[lineIndex]] == ' ') cursorX -= 2;
			}
			g.setColor(0xFF);
			g.drawLine(cursorX, cursorY, cursorX, cursorY + cursorH);
		}
		g.translate(-bounds.left, -bounds.top);
	}
	
	private final void paintRichItem(Graphics g)
	{
		// parent.focused is read below, so unparented rich items draw nothing.
		if (parent == null) return;
		if ((style & 1) != 0 && values != null && values.length > 2)
		{
			for (int j = 2; j < values.length; j++)
			{
				// Entries equal to imageOf(-1) mean no image.
				if (GameState.imageOf(values[j]) != GameState.imageOf(-1))
				{
					int x = GameState.offsetX(values[j]);
					int y = GameState.offsetY(values[j]);
					int frame = GameState.frameOf(values[j]);
					drawFrame(GameState.imageOf(values[j]), bounds.left + x, bounds.top + y, frame, g);
				}
			}
		}
		if ((style & 2) != 0 && parent.focused == this)
		{
			if (values != null && values.length > 0)
			{
				int x = GameState.offsetX(values[0]), y = GameState.offsetY(values[0]);
				int frame = GameState.frameOf(values[0]);
				// Style bit 4 centres the image vertically in the item.
				int offY = ((style & 4) == 0) ? 0 : ((height - GameState.imageSizes[GameState.imageOf(values[0])][1]) >> 1);
				if (GameState.imageOf(values[0]) != GameState.imageOf(-1)) drawFrame(GameState.imageOf(values[0]), bounds.left + x,
																					bounds.top + y + offY, frame, g);
			}
		}
		if ((style & 8) != 0 && (style & 16) != 0)
		{
			if (values != null && values.length > 1)
			{
				int x = GameState.offsetX(values[1]), y = GameState.offsetY(values[1]);
				int frame = GameState.frameOf(values[1]);
				int offY = ((style & 4) == 0) ? 0 : (height - GameState.imageSizes[GameState.imageOf(values[1])][1]) >> 1;
				if (GameState.imageOf(values[1]) != GameState.imageOf(-1)) drawFrame(GameState.imageOf(values[1]), bounds.left + x,
																					bounds.top + y + offY, frame, g);
			}
		}
		if (data != null) paintText(g);
	}
	
	private final void paintImages(Graphics g)
	{
		if (values == null)
		{
			g.setColor(fillColor);
			g.fillRect(bounds.left, bounds.top, width, height);
			return;
		}
		for (int j = 0; j < values.length; j++)
		{
			if (values[j] == -1) continue;
			int img = GameState.imageOf(values[j]);
			if (GameState.images[img] == null) continue;
			int x = GameState.offsetX(values[j]);
			int y = GameState.offsetY(values[j]);
			int frame = GameState.frameOf(values[j]);
			// Packed offsets past the 240x281 area wrap to negative: x 250 becomes -6 and y 300
			// becomes -211.
			if (y > 281) y -= 511;
			if (x > 240) x -= 256;
			drawFrame(img, bounds.left + x, bounds.top + y, frame, g);
		}
	}
	
	private final void paintChoice(Graphics g)
	{
		g.translate(bounds.left, bounds.top);
		// Only the current row is drawn. An index outside the rows, which styles other than 1 to 4
		// can reach, draws nothing.
		if (index < rows.length && index > -1)
		{
			int[] row = rows[index];
			for (int i = 0; i < row.length; i++)
			{
				if (row[i] != -1)
				{
					drawFrame(GameState.imageOf(row[i]), GameState.offsetX(row[i]), GameState.offsetY(row[i]), GameState.frameOf(row[i]), g);
				}
			}
		}
		g.translate(-bounds.left, -bounds.top);
	}
	
	private final void paintAnimation(Graphics g)
	{
		for (int j = 0; j < values.length; j++)
		{
			if (values[j] == -1) continue;
			int x = GameState.offsetX(values[j]);
			int y = GameState.offsetY(values[j]);
			int img = GameState.imageOf(values[j]);
			int frame = GameState.frameOf(values[j]);
			drawFrame(img, bounds.left + x, bounds.top + y, frame, g);
		}
	}
	
	private final void paintSlider(Graphics g)
	{
		g.translate(bounds.left, bounds.top);
		if (values[0] != -1) drawFrame(values[0], 0, 0, GameState.frameOf(values[0]), g);
		if ((style & 64) != 0 || (style & 32) != 0)
		{
			int iconX = GameState.offsetX(values[1]), iconY = GameState.offsetY(values[1]);
			int frame = GameState.frameOf(values[1]);
			if ((style & 32) != 0)
			{
				// index copies of the icon in a row, each step being the icon width plus
				// visibleLines.
				for (int i = 0; i < index; i++)
				{
					drawFrame(GameState.imageOf(values[1]), iconX, iconY, frame, g);
					iconX += visibleLines + GameState.imageSizes[GameState.imageOf(values[1])][0];
				}
			}
			else if ((style & 64) != 0)
			{
				// At most 5 icons, clipped to the share index / (maxIndex - minKey) of the width,
				// so maxIndex must differ from minKey. Example: width 100, range 10 and index 4
				// give clipRight 40.
				int clipRight = index * width / (maxIndex - minKey);
				g.setClip(iconX, 0, Math.min(clipRight - iconX, width), height);
				for (int i = 0; i < index && iconX < clipRight && i < 5; i++)
				{
					drawFrame(GameState.imageOf(values[1]), iconX, iconY, frame, g);
					iconX += visibleLines + GameState.imageSizes[GameState.imageOf(values[1])][0];
					// One extra pixel after the second and third icon.
					if (i == 1 || i == 2) iconX++;
				}
			}
		}
		if ((style & 16) != 0)
		{
			byte[] text = GameState.textFor(index);
			GameState.drawText(text, 0, text.length, 0, 0, g, fontId);
		}
		g.translate(-bounds.left, -bounds.top);
	}
	
	private final void paintContainer(Graphics g)
	{
		int i;
		if (fillColor != 0xFF00FF)
		{
			g.setColor(fillColor);
			g.fillRect(left, top, width, height);
		}
		if (values != null) paintImages(g);
		// Style bit 128 shows only the focused child, which must then be non-null.
		if ((style & 128) != 0)
		{
			focused.paint(g);
			return;
		}
		for (i = 0; i < childCount; i++)
		{
			children[i].paint(g);
		}
		// The low byte of statusFlags is a scroll indicator's image index; 0x10000000 hides it.
		// 0x4000000 centres it, otherwise it is right-aligned. 0x2000000 draws it under the
		// container, 0x1000000 above it and 0x8000000 both; 0x20000000, 0x40000000 and 0x800000
		// choose the gap.
		if ((i = statusFlags & 0xFF) != 0 && (statusFlags & 0x10000000) == 0)
		{
			// The indicator lies outside the container, so the clip is widened.
			g.setClip(0, 0, 240, 281);
			int y = getBottom();
			int x;
			if ((statusFlags & 0x4000000) != 0) x = left + ((width - GameState.imageSizes[i][0]) >> 1);
			else x = getRight() - GameState.imageSizes[i][0];
			int frame = GameState.frameOf(i);
			if ((statusFlags & 0x2000000) != 0 || (statusFlags & 0x8000000) != 0)
			{
				if ((statusFlags & 0x20000000) != 0) y += 17;
				else if ((statusFlags & 0x40000000) != 0) y += 7;
				else if ((statusFlags & 0x800000) != 0) y += 19;
				else y += 2;
				drawFrame(i, x, y, frame, g);
			}
			if ((statusFlags & 0x1000000) != 0 || (statusFlags & 0x8000000) != 0)
			{
				y = top - GameState.imageSizes[i][1];
				if ((statusFlags & 0x20000000) != 0) y -= 12;
				else if ((statusFlags & 0x40000000) != 0) y -= 6;
				else if ((statusFlags & 0x800000) != 0) y -= 11;
				else y -= 2;
				// The upper indicator is the lower image turned over.
				drawFrame(i, x, y, Sprite.TRANS_ROT180, g);
			}
		}
	}
	
	private final void drawFrame(int img, int x, int y, int transform, Graphics g)
	{
		if (transform == 0)
		{
			g.drawImage(GameState.images[img], x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// A non-zero transform is a Sprite transform applied to the whole image.
		g.drawRegion(GameState.images[img], 0, 0, GameState.imageSizes[img][0],
					GameState.imageSizes[img][1], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Result codes: 4 means nothing consumed. 8 means state changed and the widget's area, clipped
	 * to the parent, is dirtied. 16 means a limit was reached or the input was refused, with no
	 * repaint.
	 */
	public final int handleKeys()
	{
		int res = 0;
		Rect area = getBounds();
		switch (type)
		{
		case TEXTFLD:
			try
			{
				res = handleEdit();
				// leftText shows only while the cursor is past the start; centerText only while
				// the trimmed text is non-empty.
				if (GameState.activePanel.type == 1073741826)
				{
					String s = getText().trim();
					GameState.activePanel.leftText = (index < 1) ? null : GameState.archive.getChunk(40);
					GameState.activePanel.centerText = (s.length() == 0) ? null : GameState.archive.getChunk(50);
					GameState.activePanel.dirtyFlags |= 0x30;
				}
				else if (GameState.activePanel.type == 536870915)
				{
					String s = getText().trim();
					GameState.activePanel.centerText = (s.length() == 0) ? null : GameState.archive.getChunk(50);
					GameState.activePanel.leftText = (index < 1) ? null : GameState.archive.getChunk(40);
					GameState.activePanel.dirtyFlags |= 0x30;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case CONTAINER:
			res = handleNavigation();
			updateScrollFlags();
			break;
		case SLIDER:
			res = handleSlider();
			break;
		case CHOICE:
			// Advances on the event scheduled in resetIndex. Style 1 stops at the last row and
			// cancels the timer, 2 wraps to row 0, 4 wraps to the last row, and 3 stops at row 0
			// and cancels.
			if (KeyInput.isPressed(maxIndex))
			{
				if (style == 1 || style == 2)
				{
					index++;
				}
				else
				{
					index--;
				}
				res = 8;
				if (index == rows.length)
				{
					if (style == 2) index = 0;
					else if (style == 1)
					{
						TaskScheduler.cancel(timerId);
						timerId = -1;
						index--;
					}
				}
				else if (index < 0)
				{
					if (style == 4) index = rows.length - 1;
					else if (style == 3)
					{
						index++;
						TaskScheduler.cancel(timerId);
					}
				}
			}
			break;
		case ANIMATION:
			// Advances only on timer event 56, and never while event 17 is also set.
			if (KeyInput.isPressed(17) || !KeyInput.isPressed(56)) break;
			if (GameState.hintPending) GameState.setFlag(false);
			res = 8;
			index++;
			byte[] sequence = data;
			int numObjects = values.length;
			// Each step occupies 2 * values.length bytes: with 3 objects, step 2 starts at byte
			// 12. Past the end the timer stops and GameState.nextEvent becomes 10.
			int pos = index * numObjects << 1;
			if (pos >= sequence.length - 1)
			{
				if (timerId >= 0)
				{
					TaskScheduler.cancel(timerId);
					timerId = -1;
					GameState.nextEvent = 10;
				}
			}
			else
			{
				for (int i = 0; i < numObjects; i++)
				{
					int img = GameState.imageOf(values[i]);
					int offset = GameState.decodeByte(sequence[pos++]);
					int frame = GameState.decodeByte(sequence[pos++]);
					values[i] = GameState.pack(img, offset, frame);
				}
				GameState.screenRect.union(bounds);
			}
			break;
		default:
			return 4;
		}
		if (res == 16) return 16;
		if (res == 8)
		{
			if (parent != null) area.intersect(parent);
			GameState.screenRect.union(area);
		}
		return res;
	}
	
	private final int handleSlider()
	{
		int res = 4;
		// Works on copies so style bit 2 can reject a move outside minKey..maxIndex without
		// changing index.
		int index = this.index;
		int step = this.step;
		if ((style & 8) != 0)
		{
			if ((style & 2) != 0)
			{
				if (KeyInput.isPressed(14))
				{
					index -= step;
					res = 8;
				}
				else if (KeyInput.isPressed(15))
				{
					index += step;
					res = 8;
				}
				if (index < minKey || index > maxIndex)
				{
					res = 16;
					GameState.lastKey = -1;
				}
				else this.index = index;
			}
			// Keys 12 and 13 step through the range with clamping. Leaving the lower end enables
			// widget 333 and reaching the upper end disables 332; going back does the reverse. The
			// listener shows the text for the new index.
			if ((style & 1) != 0)
			{
				if (KeyInput.isPressed(12))
				{
					if (this.index == minKey)
					{
						Menu backButton = GameState.activePanel.findItemById(333);
						if (backButton != null) backButton.visible = true;
					}
					this.index += this.step;
					if (this.index > maxIndex)
					{
						this.index = maxIndex;
						GameState.lastKey = -1;
						return 16;
					}
					if (this.index == maxIndex)
					{
						Menu forwardButton = GameState.activePanel.findItemById(332);
						if (forwardButton != null) forwardButton.visible = false;
					}
					res = 8;
					if (listener != null) listener.setText(GameState.textFor(this.index));
				}
				else if (KeyInput.isPressed(13))
				{
					if (this.index == maxIndex)
					{
						Menu forwardButton = GameState.activePanel.findItemById(332);
						if (forwardButton != null) forwardButton.visible = true;
					}
					this.index -= this.step;
					if (this.index < minKey)
					{
						this.index = minKey;
						GameState.lastKey = -1;
						return 16;
					}
					if (this.index == minKey)
					{
						Menu backButton = GameState.activePanel.findItemById(333);
						if (backButton != null) backButton.visible = false;
					}
					res = 8;
					if (listener != null) listener.setText(GameState.textFor(this.index));
				}
			}
		}
		// Timer-driven progress. Each event 46 adds step, and index runs from 0 up to maxIndex -
		// minKey. At the end the timer stops, and focus passes to the next sibling if it is tagged
		// 251.
		if ((style & 4) != 0)
		{
			if (KeyInput.isPressed(46))
			{
				if (GameState.hintPending) GameState.setFlag(false);
				this.index += this.step;
				// When the remainder is a whole multiple of 1000 up to 5000, lastDigit counts
				// these ticks and every fifth one prints.
				if ((maxIndex - minKey - this.index) / 1000 <= 5
					&& (maxIndex - minKey - this.index) % 1000 == 0)
				{
					if (lastDigit % 5 == 0) System.out.println("Warning");
					lastDigit++;
				}
				if (this.index > maxIndex - minKey)
				{
					this.index = maxIndex - minKey;
					if (timerId != -1)
					{
						TaskScheduler.cancel(timerId);
						timerId = -1;
					}
					if (next.tag == 251)
					{
						parent.focused = next;
						parent.focused.startTimer();
					}
				}
				if (GameState.pendingTimer != -1)
				{
					TaskScheduler.cancel(GameState.pendingTimer);
					GameState.pendingTimer = -1;
				}
				// Posts event 58 periodically. Example: a range of 40000 leaves 35 thousands
				// beyond the last five. With interval 14, rounds is 2 and the period is
				// 14 + (35 % 14) / 2 = 17, so the event fires while index / 1000 is 0 or 17, both
				// below 40 - 5 - 14 = 21. Widgets not tagged 251 also fire it at the end.
				int interval = GameState.fastMode ? 15 : 14;
				int rounds = ((maxIndex - minKey) / 1000 - 5) / interval;
				if ((rounds > 1 && this.index / 1000 % (interval + (((maxIndex - minKey) / 1000 - 5) % interval) / rounds) == 0
					&& (this.index / 1000) < (maxIndex - minKey) / 1000 - 5 - interval)
					|| (tag != 251 && this.index == maxIndex - minKey))
				{
					KeyInput.injectKey(58);
				}
				if (listener != null)
				{
					// The listener gets the remaining thousands and its own listener a percentage:
					// index 10000 of 40000 shows 75.
					listener.setText(GameState.textFor((maxIndex - this.index) / 1000));
					if (listener.listener != null)
					{
						int percent = 100 - 100 * this.index / (maxIndex - minKey);
						listener.listener.setText(GameState.concat(GameState.archive.getChunk(102), ("" + percent).getBytes()));
					}
				}
				return 8;
			}
			else if (KeyInput.isPressed(47))
			{
				this.index -= this.step;
				if (this.index < minKey)
				{
					this.index = minKey;
					if (timerId != -1)
					{
						TaskScheduler.cancel(timerId);
						timerId = -1;
					}
				}
				return 8;
			}
		}
		return res;
	}
	
	/**
	 * Returns a keyTable row, or -1. Events 1 to 9 give rows 0 to 8, but event 10 gives row 10 and
	 * event 0 gives row 9.
	 */
	private final int readDigitKey()
	{
		lastDigit = -1;
		if (KeyInput.isPressed(1)) lastDigit = 0;
		else if (KeyInput.isPressed(2)) lastDigit = 1;
		else if (KeyInput.isPressed(3)) lastDigit = 2;
		else if (KeyInput.isPressed(4)) lastDigit = 3;
		else if (KeyInput.isPressed(5)) lastDigit = 4;
		else if (KeyInput.isPressed(6)) lastDigit = 5;
		else if (KeyInput.isPressed(7)) lastDigit = 6;
		else if (KeyInput.isPressed(8)) lastDigit = 7;
		else if (KeyInput.isPressed(9)) lastDigit = 8;
		else if (KeyInput.isPressed(10)) lastDigit = 10;
		else if (KeyInput.isPressed(0)) lastDigit = 9;
		else if (KeyInput.isPressed(11)) lastDigit = 11;
		return lastDigit;
	}
	
	/**
	 * Range check for masked input. Walks back from i over the '#' and '*' slots of mask to the
	 * first position of the group holding i. If any later position up to i holds a non-digit it
	 * accepts at once; otherwise it compares the group as a number with the same slice of minBound
	 * and maxBound. With mask "##/##", min "00.00" and max "23.59": a '3' at i 0 is refused (3 >
	 * 2), "25" at i 1 is refused, and "59" at i 4 is accepted. The bounds must be at least as long
	 * as the text.
	 */
	private final boolean matchesMask(String s, int i)
	{
		int k = i + 1;
		while (--k > 0 && (mask.charAt(k - 1) == '#' || mask.charAt(k - 1) == '*'))
		{
			if (s.charAt(k) < '0' || s.charAt(k) > '9') return true;
		}
		int minimum = Integer.valueOf(minBound.substring(k, i + 1)).intValue();
		int maximum = Integer.valueOf(maxBound.substring(k, i + 1)).intValue();
		int curValue = Integer.valueOf(s.substring(k, i + 1)).intValue();
		if (minimum <= curValue && curValue <= maximum) return true;
		return false;
	}
	
	/**
	 * Candidates for a key row in input mode 0 (lowercase, only with style bit 1), 1 (uppercase)
	 * or 2 (digits, only with style bit 2). Bit 4 adds the space and bit 64 the punctuation of row
	 * 0 except '1'. An empty result makes handleEdit refuse the key.
	 */
	private final String keyLetters(int key, int mode)
	{
		String str = "";
		if (key == -1) return "";
		int len = keyTable[key].length();
		if (len == 0) return "";
		for (int i = 0; i < len; i++)
		{
			char c = keyTable[key].charAt(i);
			if ((((style & 1) != 0) && mode == 0) || mode == 1)
			{
				if (key >= 1 && key <= 8 && (c < '0' || c > '9'))
				{
					if (mode == 0) str += c;
					else if (mode == 1) str += Character.toUpperCase(c);
				}
				else if (c == ' ' && (style & 4) != 0) str += c;
			}
			if (mode == 2 && (style & 2) != 0)
			{
				if (c >= '0' && c <= '9') str += c;
				if (c == ' ' && (style & 4) != 0) str += c;
			}
			if (key == 0 && (style & 64) != 0 && mode != 2 && c != '1') str += c;
		}
		return str;
	}
	
	private final int handleEdit()
	{
		int res = 4;
		if (GameState.pendingClear)
		{
			GameState.pendingClear = false;
		}
		TaskScheduler.restart(timerId);
		if (KeyInput.isPressed(41))
		{
			// Blinking is suspended while a multi-tap character is pending.
			if (!freshInput) return 4;
			TaskScheduler.reschedule(timerId, 0, 500, 41, false);
			showCursor = !showCursor;
			GameState.screenRect.copyFrom(bounds);
		}
		// Event 42 is the commit timer from newTextField, so the pending character becomes final.
		if (KeyInput.isPressed(42))
		{
			showCursor = true;
			TaskScheduler.reschedule(timerId, 0, 500, 41, false);
			TaskScheduler.restart(timerId);
			freshInput = true;
			res = 8;
		}
		// Everything below acts only on event 40.
		if (!KeyInput.isPressed(40)) return res;
		int savedIndex = index;
		// Mode key: cycles 0 and 1 and returns to 0 from 2. A locked mode forces 2 and lets the
		// same press fall through to be handled as a character too. Widget 456 shows the mode's
		// text, and any pending multi-tap ends.
		if (KeyInput.isPressed(11))
		{
			boolean fallThrough = false;
			if (GameState.modeLocked)
			{
				GameState.inputMode = 2;
				fallThrough = true;
			}
			else
			{
				if (GameState.inputMode == 2)
				{
					GameState.inputMode = 0;
				}
				else
				{
					GameState.inputMode = (GameState.inputMode + 1) % 2;
				}
			}
			Menu modeLabel = GameState.activePanel.findItemById(456);
			if (modeLabel != null)
			{
				byte[] modeText = null;
				switch (GameState.inputMode)
				{
					case 0:
						modeText = GameState.archive.getChunk(25); break;
					case 1:
						modeText = GameState.archive.getChunk(26); break;
					case 2:
						modeText = GameState.archive.getChunk(27); break;
				}
				modeLabel.setText(modeText);
				GameState.screenRect.union(modeLabel);
			}
			if (!freshInput)
			{
				showCursor = true;
				freshInput = true;
				TaskScheduler.reschedule(timerId, 0, 500, 41, false);
				TaskScheduler.restart(timerId);
			}
			// minKey -1 makes the next digit key start a new character.
			minKey = -1;
			TaskScheduler.reschedule(commitTimerId, 0, 1000, 42, false);
			TaskScheduler.restart(commitTimerId);
			if (!fallThrough) return 8;
		}
		// Delete removes the character before the cursor by shifting the tail left. With style bit
		// 32 (whole text highlighted) it clears everything instead. Multi-line fields need a
		// parent with scrollBounds.
		if (KeyInput.isPressed(19))
		{
			res = 16;
			if ((style & 32) != 0)
			{
				length = 0;
				style = style & ~32;
				res = 8;
			}
			else
			{
				if (index > 0)
				{
					int pos = index;
					while (pos != length)
					{
						data[(pos - 1)] = data[(pos++)];
					}
					length -= 1;
					index -= 1;
					if ((style & 192) != 0)
					{
						lineCount = layoutLines(getText().getBytes(), fontId);
						parent.scrollBounds.height = ((lineCount == 0) ? 1 : lineCount)
								* GameState.lineHeight(fontId);
						lineIndex = 0;
						while (lineStarts[lineIndex + 1] < index)
							lineIndex++;
						setSize(-1, ((lineCount == 0) ? 1 : lineCount) * GameState.lineHeight(fontId));
						if (GameState.lineHeight(fontId) * (lineIndex + 1) + parent.scrollBounds.top < GameState.lineHeight(fontId))
						{
							parent.scrollBounds.translate(0, GameState.lineHeight(fontId));
						}
					}
					showCursor = true;
					freshInput = true;
					TaskScheduler.reschedule(timerId, 0, 500, 41, false);
					TaskScheduler.restart(timerId);
					res = 8;
				}
			}
			Menu capacityLabel;
			if (res == 8 && (capacityLabel = GameState.activePanel.findItemById(457)) != null)
			{
				// Widget 457 shows the remaining capacity, data.length - length.
				capacityLabel.setText(GameState.buildText(24, data.length - length));
				GameState.screenRect.union(capacityLabel);
			}
			return res;
		}
		// key <
		if (KeyInput.isPressed(14))
		{
			if ((style & 32) != 0) style = style & ~32;
			do
			{
				index -= 1;
			}
			while (((style & 16) != 0) && index >= 0 && mask.charAt(index) != '#' && mask.charAt(index) != '*');
			if (index < 0)
			{
				index = savedIndex;
				return 16;
			}
			if ((style & 192) != 0) if (index == lineStarts[lineIndex]) lineIndex -= 1;
			if (lineIndex < 0) lineIndex = 0;
			showCursor = true;
			TaskScheduler.reschedule(timerId, 0, 500, 41, false);
			TaskScheduler.restart(timerId);
			return 8;
		}
		// key >
		if (KeyInput.isPressed(15))
		{
			if ((style & 32) != 0) style = style & ~32;
			do
			{
				index += 1;
			}
			while (((style & 16) != 0) && index < data.length - 1 && mask.charAt(index) != '#' && mask.charAt(index) != '*');
			// The cursor may sit at most just after the last character.
			if (index > length)
			{
				index = savedIndex;
				return 16;
			}
			if ((style & 192) != 0) if (index == lineStarts[lineIndex + 1] + 1)
			{
				lineIndex += 1;
				if (GameState.lineHeight(fontId) * (lineIndex + 1) + parent.scrollBounds.top > parent.height)
				{
					parent.scrollBounds.translate(0, -GameState.lineHeight(fontId));
				}
			}
			showCursor = true;
			TaskScheduler.reschedule(timerId, 0, 500, 41, false);
			TaskScheduler.restart(timerId);
			return 8;
		}
		if (KeyInput.isPressed(12) && (style & 192) != 0)
		{
			if ((style & 32) != 0) style = style & ~32;
			if (lineIndex <= 0) return 16;
			// The up key keeps the cursor's pixel column. curx is the cursor's x on the current
			// centred line; the walk below stops at the character straddling curx and, through j,
			// picks the side nearer to it. Example: a target line starting at x 10 with 6-pixel
			// characters and curx 25 passes 16, 22 and 28; since 28 - 3 >= 25, the cursor lands
			// after two characters.
			int curx = (width - GameState.measureText(data, lineStarts[lineIndex] + 1,
								lineStarts[lineIndex + 1], fontId) >> 1)
								+ GameState.measureText(data, lineStarts[lineIndex] + 1, index, fontId);
			
			lineIndex -= 1;
			int i, j;
			int x;
			// Every line but the first begins with its break byte, which is skipped.
			int lineStart = (lineIndex == 0) ? lineStarts[lineIndex] : lineStarts[lineIndex] + 1;
			int tailEnd = lineStarts[lineIndex + 1];
			x = (width - GameState.measureText(data, lineStart, tailEnd, fontId) >> 1);
			i = 0;
			j = 0;
			if (x < curx)
			{
				// advance character by character until the cursor's former x is passed
				for (i = 0; i < tailEnd - lineStart;)
				{
					i++;
					x += GameState.charWidth(data[lineStart + i - 1], fontId);
					if (x > curx)
					{
						if (x - GameState.charWidth(data[lineStart + i - 1], fontId) / 2 >= curx)
						{
							j--;
						}
						break;
					}
				}
			}
			index = lineStart + i + j;
			if (index > lineStarts[lineIndex + 1]) index = lineStarts[lineIndex + 1];
			if (GameState.lineHeight(fontId) * (lineIndex + 1) + parent.scrollBounds.top < GameState.lineHeight(fontId))
			{
				parent.scrollBounds.translate(0, GameState.lineHeight(fontId));
			}
			
			showCursor = true;
			TaskScheduler.reschedule(timerId, 0, 500, 41, false);
			TaskScheduler.restart(timerId);
			return 8;
		}
		if ((KeyInput.isPressed(13)) && (style & 192) != 0)
		{
			if ((style & 32) != 0) style = style & ~32;
			// Already on the last line.
			if (lineStarts[lineIndex + 1] >= length) return 16;
			int curx;
			int j, i;
			// Same column-keeping walk as for the up key, one line down.
			if (lineIndex == 0) curx = (width - GameState.measureText(data, lineStarts[lineIndex],
							lineStarts[lineIndex + 1], fontId) >> 1)
					+ GameState.measureText(data, lineStarts[lineIndex], index, fontId);
			else curx = (width - GameState.measureText(data, lineStarts[lineIndex] + 1,
								lineStarts[lineIndex + 1], fontId) >> 1)
					+ GameState.measureText(data, lineStarts[lineIndex] + 1, index, fontId);
			lineIndex += 1;
			int x = (width - GameState.measureText(data, lineStarts[lineIndex] + 1, lineStarts[lineIndex + 1], fontId) >> 1);
			i = 0;
			j = 0;
			if (x < curx)
			{
				for (i = 0; i < lineStarts[lineIndex + 1] - lineStarts[lineIndex] - 1;)
				{
					i++;
					x += GameState.charWidth(data[(lineStarts[lineIndex] + 1 + i - 1)], fontId);
					if (x > curx)
					{
						if (x - GameState.charWidth(data[(lineStarts[lineIndex] + 1 + i - 1)], fontId) / 2 >= curx)
						{
							j--;
						}
						break;
					}
				}
			}
			index = lineStarts[lineIndex] + 1 + i + j;
			if (index > lineStarts[lineIndex + 1]) index = lineStarts[lineIndex + 1];
			if (GameState.lineHeight(fontId) * (lineIndex + 1) + parent.scrollBounds.top > parent.height)
			{
				parent.scrollBounds.translate(0, -GameState.lineHeight(fontId));
			}
			showCursor = true;
			TaskScheduler.reschedule(timerId, 0, 500, 41, false);
			TaskScheduler.restart(timerId);
			return 8;
		}
		// Editing
		lastDigit = readDigitKey();
		// No character key: hide the cursor and report nothing consumed.
		if (lastDigit == -1)
		{
			GameState.screenRect.copyFrom(bounds);
			showCursor = false;
			return 4;
		}
		else
		{
			if ((style & 32) != 0)
			{
				length = 0;
				style = style & ~32;
			}
			// Multi-tap. Repeating the same key before the 1000 ms commit event 42 replaces the
			// character before the cursor with the next candidate in letters, wrapping round.
			// maxIndex is the candidate position here. Once freshInput is true again, the same key
			// starts a new character.
			if (lastDigit == minKey)
			{
				if (letters.length() > 1)
				{
					if (!freshInput)
					{
						maxIndex = (maxIndex + 1) % letters.length();
						char c = letters.charAt(maxIndex);
						data[index - 1] = (byte) c;
						showCursor = false;
						TaskScheduler.reschedule(commitTimerId, 0, 1000, 42, false);
						TaskScheduler.restart(commitTimerId);
						return 8;
					}
					maxIndex = 0;
				}
			}
			else
			{
				if (length == data.length && (style & 16) == 0) return 16;
				letters = keyLetters(lastDigit, GameState.inputMode);
				minKey = lastDigit;
				maxIndex = 0;
			}
			// Refuses when the buffer is full, unless the field is masked and the cursor lies
			// inside the text.
			if (length >= data.length && ((style & 16) == 0 || index >= length)) return 16;
			if (letters.length() <= 0) return 16;
		}
		// Inserts at index: bytes from index move right by one and the buffer's last byte is
		// dropped, so data keeps its capacity.
		byte[] newData = new byte[data.length];
		System.arraycopy(data, 0, newData, 0, index);
		char c = letters.charAt(0);
		newData[index] = (byte) c;
		System.arraycopy(data, index, newData, index + 1, data.length - (index + 1));
		if ((style & 8) != 0)
		{
			// isInvalidTime returns true when the text fails to parse or is out of range, so
			// true here refuses the key.
			if (isInvalidTime(newData)) return 16;
		}
		if ((style & 16) != 0)
		{
			if (!matchesMask(new String(GameState.decodeText(newData)), index)) return 16;
		}
		if (length < data.length) length++;
		data = newData;
		TaskScheduler.reschedule(commitTimerId, 0, 1000, 42, false);
		TaskScheduler.restart(commitTimerId);
		showCursor = false;
		// A character is now pending. Further presses of the same key cycle it, and blink events
		// are ignored until event 42.
		freshInput = false;
		// In masked mode the cursor skips separator positions of mask.
		do
		{
			index += 1;
		}
		while (((style & 16) != 0) && index < data.length - 1 && mask.charAt(index) != '#' && mask.charAt(index) != '*');
		if ((style & 192) != 0)
		{
			lineCount = layoutLines(getText().getBytes(), fontId);
			parent.scrollBounds.height = lineCount * GameState.lineHeight(fontId);
			lineIndex = 0;
			while (lineStarts[lineIndex + 1] < index)
				lineIndex++;
			
			setSize(-1, lineCount * GameState.lineHeight(fontId));
			if (GameState.lineHeight(fontId) * (lineIndex + 1) + parent.scrollBounds.top > parent.height)
			{
				parent.scrollBounds.translate(0, -GameState.lineHeight(fontId));
			}
		}
		Menu capacityLabel;
		if ((capacityLabel = GameState.activePanel.findItemById(457)) != null)
		{
			capacityLabel.setText(GameState.buildText(24, data.length - length));
			GameState.screenRect.union(capacityLabel);
		}
		return 8;
	}
	
	public final void resetInput()
	{
		freshInput = true;
	}
	
	/**
	 * Unlinks the item from the ring, detaches it with dispose(1) and closes the gap; an item not
	 * found is ignored.
	 */
	public final void removeChild(Menu item)
	{
		for (int i = 0; i < childCount; i++)
		{
			if (children[i] == item)
			{
				item.prev.next = item.next;
				item.next.prev = item.prev;
				if (focused == item) focused = null;
				item.dispose(1);
				for (; i < childCount - 1; i++)
				{
					children[i] = children[i + 1];
				}
				childCount--;
				return;
			}
		}
	}
	
	/**
	 * Children form a circular doubly linked ring in insertion order. After adding A, B, C the
	 * links run A, B, C, A both ways, and a lone child links to itself. The first selectable child
	 * gets focus.
	 */
	public final void addChild(Menu item)
	{
		int i;
		item.form = null;
		item.parent = this;
		children[childCount++] = item;
		if (focused == null)
		{
			if (item.selectable) focused = item;
		}
		item.next = children[0];
		if ((i = childCount - 2) < 0) i = 0;
		item.prev = children[i];
		item.prev.next = item;
		item.next.prev = item;
		// Starts at the container's size at the origin and grows to cover every child. Its left
		// and top hold the scroll offset, negative when scrolled.
		if (scrollBounds == null)
		{
			scrollBounds = new Rect(this);
			scrollBounds.setPosition(0, 0);
		}
		scrollBounds.union(item);
		if ((statusFlags & 0xFF) != 0)
		{
			if (item.getBottom() + scrollBounds.left > height) statusFlags |= 0x2000000;
		}
		if (item.type == LABEL && (item.step & 8) != 0)
		{
			if (item.height < height) item.alignTo(this, 32);
		}
	}
	
	/**
	 * Clearing either bit dirties cursorRect so the indicator is erased.
	 */
	public final void updateScrollFlags()
	{
		if (type != CONTAINER) return;
		if (scrollBounds == null) return;
		if (scrollBounds.top < 0) statusFlags |= 0x1000000;
		else if ((statusFlags & 0x1000000) != 0)
		{
			GameState.screenRect.union(GameState.cursorRect);
			statusFlags &= 0xFEFFFFFF;
		}
		if (scrollBounds.getBottom() > height) statusFlags |= 0x2000000;
		else if ((statusFlags & 0x2000000) != 0)
		{
			GameState.screenRect.union(GameState.cursorRect);
			statusFlags &= 0xFDFFFFFF;
		}
	}
	
	private final int handleNavigation()
	{
		Menu cur = null, tmp;
		// Event 44 is consumed before anything else.
		if (KeyInput.isPressed(44)) return 8;
		if (focused != null)
		{
			if (KeyInput.isPressed(40))
			{
				// Vertical list: keys 13 and 12 move around the ring to the next or previous
				// selectable child and scroll just enough to show it. Other keys fall through to
				// the focused child.
				if ((style & 0x20) != 0)
				{
					if (KeyInput.isPressed(13))
					{
						cur = focused.next;
						while (cur != focused && !cur.selectable)
							cur = cur.next;
						// No other selectable child.
						if (cur == focused) return 8;
						focused = cur;
						if (focused.selectable)
						{
							if (focused.getBottom() > -scrollBounds.top + height)
							{
								// Style bit 0x80000000 animates the scroll over 500 ms instead of
								// jumping.
								if ((style & 0x80000000) != 0)
								{
									GameState.animate(scrollBounds, new Rect(scrollBounds.left, height - focused.getBottom(), scrollBounds.width, scrollBounds.height),
													5, 0, 500);
								}
								else
								{
									scrollBounds.setPosition(0, height - focused.getBottom());
								}
							}
							else if (focused.top < -scrollBounds.top)
							{
								if ((style & 0x80000000) != 0)
								{
									GameState.animate(scrollBounds, new Rect(0, -focused.top, scrollBounds.width, scrollBounds.height), 5, 0, 500);
								}
								else
								{
									scrollBounds.setPosition(0, -focused.top);
								}
							}
						}
						return 8;
					}
					else if (KeyInput.isPressed(12))
					{
						cur = focused.prev;
						while (cur != focused && !cur.selectable)
							cur = cur.prev;
						if (cur == focused) return 8;
						focused = cur;
						if (focused.selectable)
							if (focused.top < -scrollBounds.top)
							{
								if ((style & 0x80000000) != 0)
								{
									GameState.animate(scrollBounds, new Rect(scrollBounds.left, -focused.top, scrollBounds.width, scrollBounds.height), 5, 0, 500);
								}
								else
								{
									scrollBounds.setPosition(0, -focused.top);
								}
							}
							else if (focused.getBottom() > height - scrollBounds.top)
							{
								if ((style & 0x80000000) != 0)
								{
									GameState.animate(scrollBounds, new Rect(0, -focused.getBottom() + height, scrollBounds.width, scrollBounds.height),
													5, 0, 500);
								}
								else
								{
									scrollBounds.setPosition(0, -focused.getBottom() + height);
								}
							}
						GameState.screenRect.union(this);
						return 8;
					}
				}
				else if ((style & 0x40) != 0)
				{
					if (KeyInput.isPressed(14))
					{
						if (GameState.autoScroll && form != null && form.type == 536870916 && focused.tag == 1000)
						{
							tmp = form.findItemById(300);
							if (tmp != null && tmp.top < 105)
							{
								Rect dst = new Rect(tmp);
								dst.translate(0, dst.height);
								GameState.animate(tmp, dst, 1, 0, 300);
								GameState.screenRect.union(tmp);
							}
							tmp = GameState.activePanel.findItemById(457);
							if (tmp != null) tmp.visible = false;
						}
						cur = focused.prev;
						while (cur != focused && !cur.selectable)
							cur = cur.prev;
						if (cur == focused) return 8;
						// Style bit 8 places the neighbour right beside the focused child.
						if ((style & 8) != 0) cur.setPosition(focused.left - cur.width, focused.top);
						if (cur.left < -scrollBounds.left)
						{
							if ((style & 0x80000000) != 0)
							{
								Rect moved = new Rect(focused);
								moved.translate(moved.width, 0);
								GameState.animate(focused, moved, 5, 0, 500);
								moved.copyFrom(cur);
								moved.translate(moved.width, 0);
								GameState.animate(cur, moved, 5, 0, 500);
							}
							else
							{
								scrollBounds.setPosition(-cur.left, scrollBounds.top);
							}
						}
						else if (cur.getRight() > width - scrollBounds.left)
						{
							if ((style & 0x80000000) != 0)
							{
								GameState.animate(scrollBounds, new Rect(width - cur.getRight(), scrollBounds.top, scrollBounds.width, scrollBounds.height),
												5, 0, 500);
							}
							else
							{
								scrollBounds.setPosition(width - cur.getRight(), scrollBounds.top);
							}
						}
						focused = cur;
						GameState.screenRect.union(this);
						if (GameState.autoScroll && form != null && form.type == 536870916 && focused.tag == 1000)
						{
							tmp = GameState.activePanel.findItemById(300);
							if (tmp != null && tmp.top > 105)
							{
								Rect dst = new Rect(tmp);
								dst.translate(0, -dst.height);
								GameState.animate(tmp, dst, 1, 0, 300);
							}
							tmp = GameState.activePanel.findItemById(457);
							if (tmp != null) tmp.visible = true;
						}
						return 8;
					}
					else if (KeyInput.isPressed(15))
					{
						if (GameState.autoScroll && form != null && form.type == 536870916 && focused.tag == 1000)
						{
							tmp = form.findItemById(300);
							if (tmp != null && tmp.top < 105)
							{
								Rect dst = new Rect(tmp);
								dst.translate(0, dst.height);
								GameState.animate(tmp, dst, 1, 0, 300);
								GameState.screenRect.union(tmp);
							}
							tmp = GameState.activePanel.findItemById(457);
							if (tmp != null) tmp.visible = false;
						}
						cur = focused.next;
						while (cur != focused && !cur.selectable)
							cur = cur.next;
						if (cur == focused) return 8;
						if ((style & 8) != 0) cur.setPosition(focused.getRight(), focused.top);
						if (cur.getRight() > -scrollBounds.left + width)
						{
							if ((style & 0x80000000) != 0)
							{
								Rect moved = new Rect(focused);
								moved.translate(-moved.width, 0);
								GameState.animate(focused, moved, 5, 0, 500);
								moved.copyFrom(cur);
								moved.translate(-moved.width, 0);
								GameState.animate(cur, moved, 5, 0, 500);
							}
							else
							{
								scrollBounds.setPosition(width - cur.getRight(), scrollBounds.top);
							}
						}
						else if (cur.left < -scrollBounds.left)
						{
							if ((style & 0x80000000) != 0)
							{
								GameState.animate(scrollBounds, new Rect(-cur.left, scrollBounds.top, scrollBounds.width, scrollBounds.height), 5, 0, 500);
							}
							else
							{
								scrollBounds.setPosition(-cur.left, scrollBounds.top);
							}
						}
						focused = cur;
						if (GameState.autoScroll && form != null && form.type == 536870916 && focused.tag == 1000)
						{
							tmp = GameState.activePanel.findItemById(300);
							if (tmp != null && tmp.top > 105)
							{
								Rect dst = new Rect(tmp);
								dst.translate(0, -dst.height);
								GameState.animate(tmp, dst, 1, 0, 300);
							}
							tmp = GameState.activePanel.findItemById(457);
							if (tmp != null) tmp.visible = true;
						}
						GameState.screenRect.union(this);
						return 8;
					}
					else return 16;
				}
			}
		}
		else if (KeyInput.isPressed(40))
		{
			if (scrollBounds.height <= height) return 16;
			if (KeyInput.isPressed(13))
			{
				if (scrollBounds.getBottom() - height > 0)
				{
					if ((style & 0x400) != 0) scrollBounds.translate(0, -(height - GameState.lineHeight(children[0].fontId)));
					else scrollBounds.translate(0, -GameState.lineHeight(children[0].fontId));
					if (scrollBounds.getBottom() < height) scrollBounds.translate(0, height - scrollBounds.getBottom());
					GameState.screenRect.union(this);
					return 8;
				}
				return 16;
			}
			if (KeyInput.isPressed(12))
			{
				if (scrollBounds.top < 0)
				{
					if ((style & 0x400) != 0) scrollBounds.translate(0, height - GameState.lineHeight(children[0].fontId));
					else scrollBounds.translate(0, GameState.lineHeight(children[0].fontId));
					if (scrollBounds.top > 0) scrollBounds.translate(0, -scrollBounds.top);
					GameState.screenRect.union(this);
					return 8;
				}
				return 16;
			}
		}
		if (focused != null) return focused.handleKeys();
		return 4;
	}
	
	/**
	 * Returns false only for a time field with hour 0 to 23 and minute 0 to 59; a parse failure or
	 * any other widget returns true.
	 */
	public final boolean isInvalidTime(byte[] newVal)
	{
		if (type != TEXTFLD || (style & 8) == 0) return true;
		try
		{
			int hh, mm;
			byte[] s = new byte[2];
			s[0] = newVal[0];
			s[1] = newVal[1];
			hh = Integer.valueOf(new String(s)).intValue();
			s[0] = newVal[3];
			s[1] = newVal[4];
			mm = Integer.valueOf(new String(s)).intValue();
			if (hh < 0 || hh > 23) return true;
			if (mm < 0 || mm > 59) return true;
		}
		catch (NumberFormatException e)
		{
			return true;
		}
		return false;
	}
}
