/*
 * Screen keeps up to 40 child widgets in an array and also links them into a circular doubly
 * linked ring through nextSibling and prevSibling. It tracks the focused widget, the soft-key
 * labels read from GameCanvas.resources, and dirtyFlags, which paintScreen checks to decide
 * whether to redraw the soft-key band. pollAction turns BitFlags key flags into action codes; when
 * no soft key applies, it passes input to the focused widget and then updates kind 11 and 12
 * widgets. loadBitmaps collects the image slots its widgets reference, can free unneeded slots,
 * loads the missing ones and accounts for the time the load took.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {
	public Image background;
	public int layoutMode = -1;
	public int type;
	public byte[] leftLabel,rightLabel,centerLabel;
	/**
	 * Labels are stored as the arrays returned by GameCanvas.resources. Setting bits 16 and 32 of
	 * dirtyFlags makes paintScreen redraw the soft key band.
	 */
	public void setLabels(int left, int center, int right) {
		ResourceArchive resources = GameCanvas.resources;
		leftLabel = resources.readEntry(left); rightLabel = resources.readEntry(right); centerLabel = resources.readEntry(center);
		dirtyFlags |= 48;
	}
	
	public void paintSoftKeys(Graphics g) {
		// Types 1 and 3 skip the band entirely, including the black fill.
		if (type == 3 || type == 1) return;
		
		// The band is 176 wide and 11 high from y 209, so it ends at y 220.
		g.setClip(0,209,176,11);
		g.setColor(0x000000);
		g.fillRect(0, 209, 176, 11);
		// In gameState 12 the band stays plain black. In gameState 10 it stays black unless
		// nothing is focused, or the focused widget has id 358 and nonzero width.
		if (GameCanvas.gameState == 12) return;
		if (GameCanvas.gameState == 10) {
			if (focused != null && !(focused.id == 358 && focused.width != 0)) return;
		}
		// 268435456 is bit 28. A focused widget with that bit gets its own labels in place of the
		// stored ones. The centred label is entry 57 for id 268435461 and 136 for every other id;
		// a 40-pixel label starts at x (176-40)>>1 = 68.
		if (focused != null && (focused.id&268435456) != 0) {
			byte [] string;
			if (focused.id==268435459) {
				string = GameCanvas.resources.readEntry(41);
				GameCanvas.drawText(string, 0, string.length, 3, 209, g, 514);
			} else if (focused.id==268435457) {
				string = GameCanvas.resources.readEntry(135);
				GameCanvas.drawText(string, 0, string.length, 3, 209, g, 514);
			}
			
			if (focused.id==268435461) {
				string = GameCanvas.resources.readEntry(57);
			} else {
				string = GameCanvas.resources.readEntry(136);
			}
			int x = (176-GameCanvas.textWidth(string, 514))>>1;
			GameCanvas.drawText(string, 0, string.length, x, 209, g, 514);
			return;
		}
		
		boolean iconsDrawn = false;
		// Labels are compared by reference. This matches only the exact arrays that setLabels
		// stored from GameCanvas.resources.
		if (leftLabel==GameCanvas.resources.readEntry(39) || leftLabel==GameCanvas.resources.readEntry(43) || leftLabel==GameCanvas.resources.readEntry(40)) {
			// The icons come from image slot 51, which loadBitmaps always requests.
			g.drawRegion(GameCanvas.images[51],0,0,13,7,0,3,209+3,Graphics.LEFT|Graphics.TOP);
			iconsDrawn = true;
			if (leftLabel==GameCanvas.resources.readEntry(39)) {
				int len = GameCanvas.textWidth(rightLabel, 514);
				GameCanvas.drawText(rightLabel, 0, rightLabel.length, 176-3-len, 209, g, 514);
			}
		}
		if (rightLabel==GameCanvas.resources.readEntry(44)) {
			// The second 13x7 icon comes from x 13 of the same image and is drawn at x 176-13-3 =
			// 160.
			g.drawRegion(GameCanvas.images[51],0+13,0,13,7,0,176-13-3,209+3,Graphics.LEFT|Graphics.TOP);
			iconsDrawn = true;
		}	
		// Once any icon is drawn, the plain text labels are not drawn.
		if (iconsDrawn) return;
			
		if (leftLabel!=null) {
			GameCanvas.drawText(leftLabel, 0, leftLabel.length, 3, 209, g, 514);
		}

		if (centerLabel!=null) {
			int len = GameCanvas.textWidth(centerLabel, 514);
			int x = (176-len)>>1;
			GameCanvas.drawText(centerLabel, 0, centerLabel.length, x, 209, g, 514);
		}
		if (rightLabel!=null) {
			int len = GameCanvas.textWidth(rightLabel, 514);
			GameCanvas.drawText(rightLabel, 0, rightLabel.length, 176-3-len, 209, g, 514);
		}
	}
	public Widget[] children;
	public int childCount;

	/**
	 * Bits 16 and 32 (mask 48) request a soft-key redraw. paintScreen clears all bits, except when
	 * it returns early.
	 */
	public char dirtyFlags;
	
	public Widget focused;

	public Screen(int type) {
		// The footer area is added to the shared dirty rectangle so it is repainted.
		GameCanvas.dirtyRect.union(GameCanvas.footerRect);
		children = new Widget[40];
		this.type = type;
	}

	public void addChild(Widget child) {
		// Adds past 40 are silently dropped. The new child's next is children[0], and its prev is
		// the previous last child. For the first child, i becomes 0, so it links to itself,
		// forming a ring of one.
		if (childCount < 40) {
			child.owner = this;
			children[childCount++] = child;
			if (child.selectable && focused == null) {
				focused = child;
			}
			int i;
			child.nextSibling = children[0];
			if ((i = childCount - 2) < 0) i = 0;
			child.prevSibling = children[i];
			child.prevSibling.nextSibling = child;
			child.nextSibling.prevSibling = child;
		}
	}

	/**
	 * The child is unlinked from the ring, disposed with mode 1, and the array is shifted left. A
	 * child that is not present is ignored.
	 */
	public void removeChild(Widget child) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				child.prevSibling.nextSibling = child.nextSibling;
				child.nextSibling.prevSibling = child.prevSibling;
				child.dispose(1);
				for (; i < childCount - 1; i++) {
					children[i] = children[i + 1];
				}
				childCount--;
				return;
			}
		}
	}

	/**
	 * Bit 1 clears the children and the focus. With bit 4 also set, children with id 999 are kept
	 * and moved to the front, and the count becomes the number kept.
	 */
	public void dispatchEvent(int mode) {
		int kept = 0;
		for (int i = 0; i < childCount; i++) {
			// Every child is disposed with the given mode. Without bit 1, the array, count and
			// focus stay unchanged.
			children[i].dispose(mode);
			if ((mode&1)!=0) {
				Widget child = children[i];
				children[i] = null;
				if ((mode&4)==0 || child.id!=999) {
					child.owner = null;
				} else children[kept++] = child;
			}
		}
		if ((mode&1)!=0) {
			childCount = kept;
			focused = null;
		}
	}

	/**
	 * A kind 1 container reports the id of its focusChild, or -1 if it has none. -1 is also
	 * returned when nothing is focused.
	 */
	public int getFocusedId() {
		if (focused != null) {
			if (focused.kind == 1) {
				if (focused.focusChild != null) {
					return focused.focusChild.id;
				}
			} else return focused.id;
		}
		return -1;
	}

	/**
	 * Searches top-level children and one level inside kind 1 containers. The first match in array
	 * order wins, and setting i to childCount ends the outer loop.
	 */
	public Widget findById(int id) {
		Widget result = null;
		for (int i = 0; i < childCount; i++) {
			Widget child = children[i];
			if (child.id == id) {
				result = child;
				break;
			}
			if (child.kind == 1) {
				for (int j = 0; j < child.childCount; j++) {
					if (child.children[j].id == id) {
						result = child.children[j];
						i=childCount;
						break;
					}
					if (child.id == id) {
						result = child;
						i=childCount;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when no child is a kind 1 container.
	 */
	public Widget findFirstContainer() {
		for (int i = 0; i<childCount; i++) {
			if (children[i]!=null && children[i].kind==1) {
				return children[i];
			}
		}
		return null;
	}
	
	public int pollAction() {
		// Flag 57 shows a hint. Otherwise flag 40 stops a running hint timer. Flag 45 requests a
		// single full repaint and is cleared here.
		if (BitFlags.isFlagSet(57)) {
			GameCanvas.showHint(this);
		} else if (GameCanvas.hintTimer!=-1 && BitFlags.isFlagSet(40)) {
			GameCanvas.stopHintTimer();
		}
		if (BitFlags.isFlagSet(45)) {
			GameCanvas.dirtyRect.copyFrom(GameCanvas.fullRect);
			BitFlags.clearFlag(45);
		}
		
		// Outside gameState 10, a focused widget with bit 28 maps flags 17, 16 and 18 to 4, 64 and
		// 128.
		if (focused != null && ((focused.id&268435456) != 0 && (GameCanvas.gameState!=10))) {
			if (BitFlags.isFlagSet(17)) {
				return 4;
			} else if (BitFlags.isFlagSet(16)) {
				return 64;
			} else if (BitFlags.isFlagSet(18)) {
				return 128;
			}
		}
		// Because of the else-if chain, only the first set flag among 17, 16 and 18 is tested. If
		// its label is null, control falls through to focus handling. Type 16 gets 32 from flag 18
		// even without a centre label.
		if (GameCanvas.gameState!=10) {
			if (BitFlags.isFlagSet(17)) {
				if (rightLabel!=null) return 1;
			} else if (BitFlags.isFlagSet(16)) {
				if (leftLabel!=null) return 2;
			} else if (BitFlags.isFlagSet(18)) {
				if (centerLabel!=null || type==16) {
					return 32;
				} else if (leftLabel!=null && type!=16) {
					return 2;
				}
			}
		}

		// Focused kind 11 and 12 widgets are not called here, because refreshChildren calls them.
		// Any result other than 8 is reported as 16, including the 4 used when nothing is focused.
		int result = (focused==null || (focused.kind==11||focused.kind==12)) ? 0x4 : focused.handleInput();
		refreshChildren();
		return result==8 ? 8 : 16;
		
	}

	/**
	 * Calls handleInput on each kind 11 or 12 widget, at the top level and one level inside
	 * containers.
	 */
	public void refreshChildren() {
		for (int i = 0; i < childCount; i++) {
			if (children[i].kind == 11||children[i].kind == 12) {
				children[i].handleInput();
			} else if (children[i].kind == 1) {
				for (int j = 0; j < children[i].childCount; j++) {
					if (children[i].children[j].kind == 11 || children[i].children[j].kind == 12) children[i].children[j].handleInput();
				}
			}
		}
	}
	
	public void paintScreen(Graphics g) {
		if (background!=null) {
			g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		// Children are painted in array order, so later ones draw over earlier ones.
		for (int i = 0; i < childCount; i++) {
			children[i].paint(g);
		}
		// gameState 13 returns before the soft keys are drawn and before dirtyFlags is cleared, so
		// pending bits carry over.
		if (GameCanvas.gameState==13) return;
		if (GameCanvas.dirtyRect.getBottom() > 209 || ((dirtyFlags&48)!=0)) {
			paintSoftKeys(g);
			dirtyFlags &=~48;
		}
		
		dirtyFlags = 0;
	}

	/**
	 * Five 32-bit words cover slots 0 to 159. loadedMask is static, so it is shared by every
	 * Screen and persists between loadBitmaps calls. neededMask is rebuilt on each call.
	 */
	private static final int loadedMask[]  = new int[5];
	private static final int neededMask[]  = new int[5];

	/**
	 * Slot n maps to bit n%32 of word n/32. For example, slot 45 is bit 13 of word 1. Exceptions
	 * from malformed rows are swallowed.
	 */
	private static final void markNeededBits(Widget widget) {
		int bit = 0;
		
		int [] array;
		if ((array = widget.values)!=null) {
			for (int i = 0; i<array.length; i++) {
				if (array[i]!=-1) {
					// The slot for each entry other than -1 is the value GameCanvas.blue returns
					// for it.
					bit = GameCanvas.blue(array[i]);
					neededMask[bit/32] |= 1<<(bit%32);
				}
			}
		}
		try {
			if ((widget.rows!=null) && widget.kind==11) {
				for (int y = 0; y<widget.rows.length; y++) {
					int [] element = widget.rows[y];
					for (int x = 0; x<element.length; x++) {
						if (element[x]!=-1) {
							bit = GameCanvas.blue(element[x]);
							neededMask[bit/32] |= 1<<(bit%32);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	public void loadBitmaps(boolean force) {
		
		long start = System.currentTimeMillis();
		
		// Type 1 screens skip collectGarbage.
		if (type != 1) cMIDlet.canvas.collectGarbage();

		// If nothing is focused, focus moves to the first selectable child.
		if (focused==null) {
			for (int i = 0; i<childCount; i++) {
				if (children[i].selectable) {
					focused = children[i];
					break;
				}
			}
		}
		
		// Setting the low 8 bits includes mask 48, so the next paint redraws the soft keys.
		dirtyFlags = (char) 255;
		
		for (int i = 0; i<neededMask.length; i++) neededMask[i] = 0;
	
		for (int i = 0; i<childCount; i++) {
			Widget widget = children[i];
			markNeededBits(widget);
			if (widget.kind == 1) {
				for (int j = 0; j < widget.childCount; j++) {
					markNeededBits(widget.children[j]);
				}
			}
		}
	
		// add system images to mask
		neededMask[0] |= 16;
		neededMask[0] |= 32;
		neededMask[0] |= 64;
		neededMask[0] |= 128;
		// Word 1 bits 15 to 19 are slots 47 to 51, and word 0 bits 4 to 7 are slots 4 to 7.
		neededMask[1] |= 524288;
		neededMask[1] |= 262144;
		neededMask[1] |= 0x10000;
		neededMask[1] |= 0x20000;
		neededMask[1] |= 0x8000;

		// Slots below 4 are never unloaded. Unneeded slots 4 to 114 are freed. Needed slots that
		// are already loaded are dropped from the request. More than 160 images would index past
		// the five mask words.
		if (force) {
			int word = 0;
			for (int i = 0; i<GameCanvas.images.length;) {
				for (int j = 0; j<32; j++,i++) {
					if ((neededMask[word]&(1<<j)) != 0) {
						if ((loadedMask[word]&(1<<j)) != 0 && i>=4) {
							neededMask[word]&=~(1<<j);
						}
					} else {
						if (i>=4 && i<115 && (loadedMask[word]&(1<<j)) != 0) {
							GameCanvas.images[i] = null;
							loadedMask[word]&=~(1<<j);
						}
					}
				}
				word++;
			}
			// Runs after slots are nulled, before the load pass allocates new images.
			System.gc();
		}
		
		
		int word = 0;
		int i = 0;
		// Only slots 0 to 114 are loaded here, and only when the slot is still empty.
		while (i<115) {	
			for (int j = 0; j<32 && i<115; j++,i++) {
				if ((neededMask[word]&(1<<j)) != 0) {
					if (GameCanvas.images[(word * 32) + (j)] == null) {
						GameCanvas.images[(word * 32) + (j)] = GameCanvas.imageArchive.buildImage((word * 32) + (j), 0);
						// Loading slot 22, 23 or 24 triggers an immediate forced repaint.
						if ((word*32+j)>=22 && (word*32+j)<=24) {
							GameCanvas.forceRepaint();
						}
						// Recording the slot as loaded lets a later forced pass free it or skip
						// reloading it.
						loadedMask[word]|=1<<j;
					}
				}
			}
			word++;
		}
		
		
		long elapsed = System.currentTimeMillis()-start;
		// The load duration is passed to delayTweens and added to Timers.pausedTime.
		GameCanvas.delayTweens(elapsed);
		Timers.pausedTime += elapsed;

		
		
		// The whole screen is marked dirty after loading.
		GameCanvas.dirtyRect.union(GameCanvas.fullRect);
		
	}

}
