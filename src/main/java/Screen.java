import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {
	public Image background;
	public int pendingKey = -1;
	public int type;
	public byte[] leftLabel,rightLabel,centerLabel;
	/**
	 * Labels are stored as the arrays returned by Game.texts. Setting bits 16 and 32 of dirtyFlags
	 * makes paintScreen redraw the soft key band.
	 */
	public void setLabels(int left, int center, int right) {
		TextBank s = Game.texts;
		leftLabel = s.get(left); rightLabel = s.get(right); centerLabel = s.get(center);
		dirtyFlags |= 48;
	}
	
	public void paintSoftKeys(Graphics g) {
		// Screens of type 1 and 3 leave the band untouched. In state 12 the band is cleared but no
		// labels are drawn.
		if (type == 3 || type == 1) return;
		
		g.setClip(0,303,240,17);
		g.setColor(0x000000);
		g.fillRect(0, 303, 240, 17);
		if (Game.state == 12) return;
		if (Game.state == 10) {
			if (focused != null && !(focused.id == 358 && focused.width != 0)) return;
		}
		// Widgets with bit 28 set in their id get fixed labels here, and the screen's own labels
		// are not drawn.
		if (focused != null && (focused.id&268435456) != 0) {
			byte [] string;
			if (focused.id==268435459) {
				string = Game.texts.get(40);
				Game.drawText(string, 0, string.length, 3, 303, g, 514);
			} else if (focused.id==268435457) {
				string = Game.texts.get(133);
				Game.drawText(string, 0, string.length, 3, 303, g, 514);
			}
			
			if (focused.id==268435461) {
				string = Game.texts.get(56);
			} else {
				string = Game.texts.get(134);
			}
			int x = (240-Game.textWidth(string, 514))>>1;
			Game.drawText(string, 0, string.length, x, 303, g, 514);
			return;
		}
		
		boolean copyControlDone = false;
		// Labels are compared by reference. This matches only the exact arrays that setLabels
		// stored from Game.texts.
		if (leftLabel==Game.texts.get(38) || leftLabel==Game.texts.get(42) || leftLabel==Game.texts.get(39)) {
			// The icons come from image slot 49, which loadBitmaps always requests.
			g.drawRegion(Game.images[49],0,0,18,11,0,3,303+3,Graphics.LEFT|Graphics.TOP);
			copyControlDone = true;
			if (leftLabel==Game.texts.get(38)) {
				int len = Game.textWidth(rightLabel, 514);
				Game.drawText(rightLabel, 0, rightLabel.length, 240-3-len, 303, g, 514);
			}
		}
		if (rightLabel==Game.texts.get(43)) {
			g.drawRegion(Game.images[49],0+18,0,19,11,0,240-19-2,303+3,Graphics.LEFT|Graphics.TOP);
			copyControlDone = true;
		}	
		if (copyControlDone) return;
			
		if (leftLabel!=null) {
			Game.drawText(leftLabel, 0, leftLabel.length, 3, 303, g, 514);
		}

		if (centerLabel!=null) {
			int len = Game.textWidth(centerLabel, 514);
			int x = (240-len)>>1;
			Game.drawText(centerLabel, 0, centerLabel.length, x, 303, g, 514);
		}
		if (rightLabel!=null) {
			int len = Game.textWidth(rightLabel, 514);
			Game.drawText(rightLabel, 0, rightLabel.length, 240-3-len, 303, g, 514);
		}
	}
	public Widget[] children;
	public int childCount;

	public char dirtyFlags;
	
	public Widget focused;

	public Screen(int type) {
		Game.dirtyRect.union(Game.screenRect);
		children = new Widget[40];
		this.type = type;
	}

	/**
	 * At most 40 children are kept, and extra ones are silently dropped. Children form a circular
	 * doubly linked ring. A first child links to itself, and each later child is inserted between
	 * the previous last child and children[0].
	 */
	public void addChild(Widget child) {
		if (childCount < 40) {
			child.screen = this;
			children[childCount++] = child;
			if (child.focusable && focused == null) {
				focused = child;
			}
			int i;
			child.next = children[0];
			if ((i = childCount - 2) < 0) i = 0;
			child.prev = children[i];
			child.prev.next = child;
			child.next.prev = child;
		}
	}

	/**
	 * The child is unlinked from the ring, detached with event 1, and the array is shifted left. A
	 * child that is not present is ignored.
	 */
	public void removeChild(Widget child) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				child.prev.next = child.next;
				child.next.prev = child.prev;
				child.detach(1);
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
	 * and the count becomes 1, so the kept child is expected at index 0.
	 */
	public void dispatchEvent(int id) {
		for (int i = 0; i < childCount; i++) {
			children[i].detach(id);
			if ((id&1)!=0) {
				if ((id&4)==0 || children[i].id!=999) {
					children[i].screen = null;
					children[i] = null;
				}
			}
		}
		if ((id&1)!=0) {
			if ((id&4)!=0) {
				childCount = 1;
			} else childCount=0;
			focused = null;
		}
	}

	/**
	 * For kind 1 this returns the id of the selected item, or -1 when nothing is selected.
	 */
	public int getFocusedId() {
		if (focused != null) {
			if (focused.kind == 1) {
				if (focused.selected != null) {
					return focused.selected.id;
				}
			} else return focused.id;
		}
		return -1;
	}

	/**
	 * Direct children are checked before the items of kind 1 containers. Setting i to childCount
	 * ends the outer loop after an item match.
	 */
	public Widget findById(int id) {
		Object result = null;
		for (int i = 0; i < childCount; i++) {
			Widget child = children[i];
			if (child.id == id) {
				result = child;
				break;
			}
			if (child.kind == 1) {
				for (int j = 0; j < child.itemCount; j++) {
					if (child.items[j].id == id) {
						result = child.items[j];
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
		return (Widget)result;
	}

	public Widget findFirstContainer() {
		for (int i = 0; i<childCount; i++) {
			if (children[i]!=null && children[i].kind==1) {
				return children[i];
			}
		}
		return null;
	}
	
	/**
	 * Return codes: 4, 64 and 128 come from widgets with bit 28 set. 1, 2 and 32 come from soft
	 * keys that have a label. Anything else collapses to 8 or 16. State 10 skips the soft key
	 * checks.
	 */
	public int pollAction() {
		if (Input.isPressed(57)) {
			Game.handleShortcut(this);
		} else if (Game.backTarget!=-1 && Input.isPressed(40)) {
			Game.goBack();
		}
		if (Input.isPressed(45)) {
			Game.dirtyRect.copyFrom(Game.contentRect);
			Input.clear(45);
		}
		
		if (focused != null && ((focused.id&268435456) != 0 && (Game.state!=10))) {
			if (Input.isPressed(17)) {
				return 4;
			} else if (Input.isPressed(16)) {
				return 64;
			} else if (Input.isPressed(18)) {
				return 128;
			}
		}
		if (Game.state!=10) {
			if (Input.isPressed(17)) {
				if (rightLabel!=null) return 1;
			} else if (Input.isPressed(16)) {
				if (leftLabel!=null) return 2;
			} else if (Input.isPressed(18)) {
				if (centerLabel!=null || type==16) {
					return 32;
				} else if (leftLabel!=null && type!=16) {
					return 2;
				}
			}
		}

		// With no focus, or focus on kind 11/12, there is nothing to update, and the method ends
		// up returning 16.
		int result = (focused==null || (focused.kind==11||focused.kind==12)) ? 0x4 : focused.update();
		refreshChildren();
		return result==8 ? 8 : 16;
		
	}

	public void refreshChildren() {
		for (int i = 0; i < childCount; i++) {
			if (children[i].kind == 11||children[i].kind == 12) {
				children[i].update();
			} else if (children[i].kind == 1) {
				for (int j = 0; j < children[i].itemCount; j++) {
					if (children[i].items[j].kind == 11 || children[i].items[j].kind == 12) children[i].items[j].update();
				}
			}
		}
	}
	
	public void paintScreen(Graphics g) {
		if (background!=null) {
			g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		for (int i = 0; i < childCount; i++) {
			children[i].paint(g);
		}
		// In state 13 dirtyFlags is left set, so pending soft key repaints carry over to the next
		// paint.
		if (Game.state==13) return;
		if (Game.dirtyRect.getBottom() > 303 || ((dirtyFlags&48)!=0)) {
			paintSoftKeys(g);
			dirtyFlags &=~48;
		}
		
		dirtyFlags = 0;
	}

	private static final int loadedMask[]  = new int[5];
	private static final int neededMask[]  = new int[5];

	/**
	 * Slot n maps to bit n%32 of word n/32. For example, slot 45 is bit 13 of word 1. Exceptions
	 * from a malformed imageGrid are swallowed.
	 */
	private static final void markNeededBits(Widget ho) {
		int bit = 0;
		int apos = 0;
		
		int [] array;
		if ((array = ho.imageIds)!=null) {
			for (int i = 0; i<array.length; i++) {
				if (array[i]!=-1) {
					bit = Game.imageSlot(array[i]);
					neededMask[bit/32] |= 1<<(bit%32);
				}
			}
		}
		try {
			if ((ho.imageGrid!=null) && ho.kind==11) {
				for (int y = 0; y<ho.imageGrid.length; y++) {
					int [] element = ho.imageGrid[y];
					for (int x = 0; x<element.length; x++) {
						if (element[x]!=-1) {
							bit = Game.imageSlot(element[x]);
							neededMask[bit/32] |= 1<<(bit%32);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	public void loadBitmaps(boolean force) {
		
		long x = System.currentTimeMillis();
		
		if (type != 1) Game.prepareLoad();

		if (focused==null) {
			for (int i = 0; i<childCount; i++) {
				if (children[i].focusable) {
					focused = children[i];
					break;
				}
			}
		}
		
		dirtyFlags = (char) 255;
		
		// The needed set is rebuilt from scratch on every call. loadedMask persists across
		// screens.
		for (int i = 0; i<neededMask.length; i++) neededMask[i] = 0;
	
		for (int i = 0; i<childCount; i++) {
			Widget ho = children[i];
			markNeededBits(ho);
			if (ho.kind == 1) {
				for (int j = 0; j < ho.itemCount; j++) {
					markNeededBits(ho.items[j]);
				}
			}
		}
	
		// add system images to mask
		neededMask[0] |= 16;
		neededMask[0] |= 32;
		neededMask[0] |= 64;
		neededMask[0] |= 128;
		neededMask[1] |= 131072;
		neededMask[1] |= 65536;
		neededMask[1] |= 0x4000;
		neededMask[1] |= 0x8000;
		neededMask[1] |= 0x2000;

		// Slots below 4 are never unloaded. Unneeded slots 4 to 111 are freed. Needed slots that
		// are already loaded are dropped from the request. More than 160 images would index past
		// the five mask words.
		if (force) {
			int mask = 0;
			for (int i = 0; i<Game.images.length;) {
				for (int j = 0; j<32; j++,i++) {
					if ((neededMask[mask]&(1<<j)) != 0) {
						if ((loadedMask[mask]&(1<<j)) != 0 && i>=4) {
							neededMask[mask]&=~(1<<j);
						}
					} else {
						if (i>=4 && i<112 && (loadedMask[mask]&(1<<j)) != 0) {
							Game.images[i] = null;
							loadedMask[mask]&=~(1<<j);
						}
					}
				}
				mask++;
			}
			System.gc();
		}
		
		
		int mask = 0;
		int i = 0;
		// Only slots 0 to 111 are loaded here, and only when the slot is still empty.
		while (i<112) {	
			for (int j = 0; j<32 && i<112; j++,i++) {
				if ((neededMask[mask]&(1<<j)) != 0) {
					if (Game.images[(mask * 32) + (j)] == null) {
						Game.images[(mask * 32) + (j)] = Game.imageLoader.load((mask * 32) + (j), 0);
						// While slots 22 to 24 load, the main canvas is repainted synchronously
						// with the loader flag set.
						if ((mask*32+j)>=22 && (mask*32+j)<=24) {
							Game.showingLoader = true;
							cMIDlet.canvas.repaint();
							cMIDlet.canvas.serviceRepaints();
							Game.showingLoader = false;
						}
						loadedMask[mask]|=1<<j;
					}
				}
			}
			mask++;
		}
		
		
		long elapsed = System.currentTimeMillis()-x;
		Game.addLoadTime(elapsed);
		Stats.loadTime += elapsed;

		
		
		Game.dirtyRect.union(Game.contentRect);
		
	}

}
