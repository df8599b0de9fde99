import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static ResourceArchive resources;
  private static ResourceArchive altTextTable;
  public static ResourceArchive metrics;
  public static Screen currentScreen = null;
  public static Screen nextLayer = null;
  public static final Rect screenRect = new Rect(0, 0, 176, 209);
  public static final Rect fullRect = new Rect(0, 0, 176, 220);
  public static Rect clipRect = new Rect(6, 15, 164, 178);
  public static Rect tempRect = new Rect();
  public static boolean busy2 = false;
  public static int[] layout;
  private static long lastTick;
  public static boolean altLabel;
  public static boolean dirty;
  public static boolean actionPending;
  public static boolean needsRedraw;
  public static boolean finished;
  public static boolean active;
  private static int[] counters = new int[8];
  private static boolean[] selected = new boolean[8];
  public static int frameCount2;
  public static byte[] bufferTemp;
  public static int activeIndex;
  public static int currentPage;
  public static int leftIndex;
  private static CameraCanvas currentMenu;
  public static int screenState;
  public static int currentTrack;
  private static final int[] auxValues = new int[3];
  private static int stepCount;
  public static int cursor;
  private static int dialogFocus;
  private static int mode;
  private static int pendingAction;
  public static byte dialogType = -1;
  public static byte stateCode = -1;
  private static Rect[] buttonRects = new Rect[21];
  private static int[] buttonIds = new int[21];
  private static int[] buttonStates = new int[21];
  private static int cacheCursor;
  public static int inputCursor;
  public static int gameState;
  public static boolean dialogVisible;
  private static int pendingKey;

  private static final void buildHomeScreen(Screen screen) {
    Rect newClip = new Rect(clipRect);
    newClip.setPosition(164, 123);
    newClip.clampTo(screenRect, 48);
    // The clamped viewport bounds are published in the shared tempRect.
    tempRect.copyFrom(newClip);
    Widget viewport = Widget.createGroup(screen, newClip, 32, -1);
    // Children are placed from their parent's origin.
    newClip.moveTo(0, 0);
    Widget playIcon = Widget.createIcon(screen, newClip, -1);
    playIcon.layers = new int[4];
    playIcon.layers[0] = 15;
    playIcon.layers[1] = packRgb(33554447, 82, 0);
    playIcon.layers[2] = packRgb(50331663, 82, 33);
    playIcon.layers[3] = packRgb(16777231, 0, 33);
    viewport.addChild(playIcon);
    screen.add(viewport);
    viewport.id = 801;
    newClip.setBounds(newClip.right() - 11, 88, 94, 29);
    Widget infoBtn = Widget.createIcon(screen, newClip, 57);
    screen.add(infoBtn);
    infoBtn.id = 804;
    newClip.copyFrom(viewport);
    Rect panelBound = newClip.inset(11, 11);
    Widget panel = Widget.createGroup(screen, panelBound, 256, -1);
    panel.id = 1243;
    panel.addChild(infoBtn);
    // Puts infoBtn in the panel's bottom-right corner.
    infoBtn.translate(panel.width - infoBtn.width, panel.height - infoBtn.height);
    infoBtn.refreshSelection();
    screen.add(panel);
    // The camera gets the panel's bounds as they stand after it was added to the screen.
    panelBound.copyFrom(panel);
    // Only one CameraCanvas is kept. The previous one is stopped, after a forced repaint, before
    // it is replaced.
    if (currentMenu != null) {
      forceRepaint();
      currentMenu.stopCamera();
    }
    currentMenu = new CameraCanvas(panelBound, cMIDlet.instance);
    panelBound.moveTo(0, 0);
    Widget label = Widget.createText(screen, panelBound, resources.readEntry(137), 12, 0);
    panel.addChild(label);
    label.id = 2255;
    label.visible = false;
  }

  private static final void buildSplashScreen(Screen screen) {
    screen.add(Widget.createIcon(screen, fullRect, 98));
    // altLabel uses 12000 instead of 3000 and sets screenState to -3. The return keeps the 3000
    // call from also running.
    if (altLabel) {
      screenState = -3;
      showPage(12000);
      return;
    }
    showPage(3000);
  }

  private static final void buildDialogScreen(Screen screen, boolean allowInput) {
    Rect rect = new Rect(0, 59, 176, 106);
    Widget root = Widget.createGroup(screen, rect, 256, actionPending ? 55 : 54);
    root.id = 601;
    root.clampTo(screenRect, 16);
    byte[] title = actionPending ? resources.readEntry(43) : resources.readEntry(44);
    rect.setBounds(5, 10, root.width - 10, 0);
    Widget titleWidget = Widget.createText(screen, rect, title, 4, 121);
    titleWidget.id = 2256;
    root.addChild(titleWidget);
    screen.add(root);
    rect.setBounds(0, root.y, 7, 106);
    rect.x = root.right() - rect.width;
    Widget okIcon = Widget.createIcon(screen, rect, 56);
    okIcon.id = 602;
    screen.add(okIcon);
    rect.setBounds(okIcon.width, root.y + titleWidget.bottom() + 5, root.width - 2 * okIcon.width,
        4 * fontHeight(121));
    Widget body;
    if (allowInput) {
      body = Widget.createGroup(screen, rect, 512, -1);
    } else {
      body = Widget.createGroup(screen, rect, 544, -1);
    }
    body.id = 603;
    rect.setBounds(0, 0, body.width, 0);
    byte[] content;
    if (allowInput) {
      content = bufferTemp;
    } else {
      // When finished, lastIndex is reset to -1 before the next entry is selected.
      if (finished) {
        ResourceArchive.lastIndex = -1;
      }
      content = actionPending ? ResourceArchive.selectNextEntry()
          : ResourceArchive.selectNextRangeEntry();
    }
    Widget contentWidget;
    if (allowInput) {
      contentWidget = Widget.createInput(screen, rect, content, 100, 199, 121, 16711935);
      // An empty input has height 0, so it is given one line of height.
      if (contentWidget.height == 0) {
        contentWidget.height = fontHeight(121);
      }
      contentWidget.id = 2257;
    } else {
      rect.height = 0;
      contentWidget = Widget.createText(screen, rect, content, 4, 121);
      // Only text that fits the four-line body set at 118 is clamped into it. Longer text keeps
      // its full height.
      if (contentWidget.lineCount <= 4) {
        contentWidget.clampTo(body, 32);
      }
      contentWidget.id = 2255;
    }
    body.state = 6;
    body.addChild(contentWidget);
    screen.add(body);
    screen.focus = body;
    if (allowInput) {
      contentWidget.index = contentWidget.length;
      contentWidget.position = (contentWidget.lineCount == 0) ? 0 : (contentWidget.lineCount - 1);
      // Scrolls the body so the caret line is visible. With font height 12, 6 lines and a body of
      // 48, position 5 gives 72 > 48, so the container moves up by 24.
      if ((contentWidget.position + 1) * fontHeight(contentWidget.fontId) > body.height) {
        body.container.translate(0,
            -((contentWidget.position + 1) * fontHeight(contentWidget.fontId) - body.height));
      }
      body.state = 6;
    }
    if (allowInput) {
      inputCursor = 0;
      byte[] tmp0 = resources.readEntry(27);
      // 100 matches the length passed to createInput, so the label shows how many characters
      // remain.
      byte[] tmp1 = loadFormatted(26, 100 - contentWidget.getText().length());

      // Centres both labels across the 176-pixel width: widths 40 and 30 give x = (176 - 70) >> 1
      // = 53. The labels sit 6 pixels above root's bottom edge.
      rect.setBounds((176 - textWidth(tmp0, 121) - textWidth(tmp1, 121)) >> 1, root.height,
          textWidth(tmp0, 121) + 1,
          fontHeight(121));

      rect.translate(0, -rect.height - 6);
      Widget label1 = Widget.createText(screen, rect, tmp0, 4, 121);
      root.addChild(label1);
      label1.id = 456;
      rect.translate(rect.width + 2, 0);
      rect.setPosition(textWidth(tmp1, 121) + textWidth("000".getBytes(), 121),
          fontHeight(121));

      Widget label2 = Widget.createText(screen, rect, tmp1, 4, 121);
      root.addChild(label2);
      label2.id = 457;
    }

    int keyCode;
    Widget keyWidget;
    // Without widget 5000 a new key icon gets code 74 + randomBelow(7). A 5000 left off-screen (x
    // < 0) is brought back and reuses cursor. Otherwise the code is read from widget 5002. cursor
    // keeps the code for buildResultScreen.
    if ((keyWidget = currentScreen.find(5000)) == null) {
      rect.setBounds(0, 155, 94, 29);
      keyWidget = Widget.createIcon(screen, rect, 33554489);
      keyCode = 74 + randomBelow(7);
    } else if (keyWidget.x < 0) {
      keyWidget.x = 0;
      keyWidget.y = 155;
      keyCode = cursor;
    } else {
      Widget keyIcon;
      keyCode = blue((keyIcon = currentScreen.find(5002)).layers[0]);
    }
    cursor = keyCode;

    Rect r0 = new Rect(75, 155, 25, 24);
    r0.height /= 2;
    Widget leftKey = Widget.createIcon(screen, r0, keyCode);
    screen.add(leftKey);
    r0.y += r0.height;
    // Puts the low byte of -height into bits 8 to 15. With height 12 (24 / 2) this adds 0xF400,
    // that is 244 << 8.
    Widget rightKey = Widget.createIcon(screen, r0,
        keyCode + ((-r0.height << 8) & 0xff00));
    screen.add(rightKey);
    screen.add(keyWidget);
    Rect delRect = new Rect(176, keyWidget.y - leftKey.height, 94, 29);
    Widget delKey = Widget.createIcon(screen, delRect, 57);
    screen.add(delKey);
    delKey.id = 5001;
    delRect.x = 176 - delRect.width + 1;
    // delKey moves in three 1000 ms steps starting at 0, 1000 and 2000 ms.
    startTween(delKey, delRect, 1, 0, 1000);
    delRect.y = root.y - delRect.height;
    startTween(delKey, delRect, 1, 1000, 1000);
    delRect.x += delRect.width + (leftKey.width >> 1);
    startTween(delKey, delRect, 1, 2000, 1000);

    rect.copyFrom(keyWidget);
    // With input, the keys start just below the 209-pixel screen and rise in. rightKey starts one
    // key height lower.
    if (allowInput) {
      keyWidget.y = 209;
      startTween(keyWidget, rect, 1, 0, 1000);
    }
    rect.x -= keyWidget.width;
    startTween(keyWidget, rect, 1, 2000, 1000);
    rect.copyFrom(leftKey);
    if (allowInput) {
      leftKey.y = 209;
      startTween(leftKey, rect, 1, 0, 1000);
    }
    rect.y = root.y - rect.height;
    startTween(leftKey, rect, 1, 1000, 1000);
    rect.x += delRect.width + (leftKey.width >> 1);
    startTween(leftKey, rect, 1, 2000, 1000);
    rect.copyFrom(rightKey);
    if (allowInput) {
      rightKey.y = 209 + leftKey.height;
      startTween(rightKey, rect, 1, 0, 1000);
    }
    rect.x = -rect.width;
    startTween(rightKey, rect, 1, 2000, 1000);
    // root is collapsed to zero height at its old bottom edge and width 1.5 × okIcon. It then
    // grows to full height at 1000 ms, to width minus half an icon at 2000 ms, and to its saved
    // width at 3000 ms.
    Rect savedRect = new Rect(root);
    root.x = 81;
    root.width = okIcon.width * 3 / 2;
    root.y = savedRect.bottom();
    root.height = 0;
    rect.copyFrom(root);
    rect.y = savedRect.y;
    rect.height = savedRect.height;
    startTween(root, rect, 1, 1000, 1000);
    savedRect.width -= okIcon.width / 2;
    startTween(root, savedRect, 1, 2000, 1000);
    savedRect.width += okIcon.width / 2;
    startTween(root, savedRect, 1, 3000, 1);
    Rect savedOk = new Rect(okIcon);
    okIcon.x = root.x + okIcon.width + 1;
    rect.copyFrom(okIcon);
    // okIcon likewise starts with zero height at its bottom edge.
    okIcon.y = okIcon.bottom();
    okIcon.height = 0;
    startTween(okIcon, rect, 1, 1000, 1000);
    startTween(okIcon, savedOk, 1, 2000, 1000);
    Rect easeRect;
    (easeRect = new Rect()).x = 8;
    startTween(easeRect, rect, 8, 2000, 1);
    rect.copyFrom(body);
    body.width = 0;
    body.x = root.x + okIcon.width;
    startTween(body, rect, 1, 2000, 1000);
  }

  private static final void buildResultScreen(Screen screen) {
    Rect rect = new Rect();
    screenState = 9;
    Rect group = currentScreen.find(601);
    // Takes back the 3 pixels layoutSlideIn adds after its 173-wide tween. Widgets 601 and 602
    // must exist here, while 603 and 1348 are optional.
    group.width -= 3;
    Rect oldGroup = new Rect(group);
    oldGroup.width = 10;
    oldGroup.x = 81;
    startTween(group, oldGroup, 1, 0, 1000);
    oldGroup.y = group.bottom();
    oldGroup.height = 0;
    startTween(group, oldGroup, 1, 1000, 1000);
    Rect okIcon = currentScreen.find(602);
    rect.copyFrom(okIcon);
    rect.x = oldGroup.x + okIcon.width + 1;
    startTween(okIcon, rect, 1, 0, 1000);
    rect.y = rect.bottom();
    rect.height = 0;
    startTween(okIcon, rect, 1, 1000, 1000);
    Widget body;
    if ((body = currentScreen.find(603)) != null) {
      rect.copyFrom(body);
      rect.width = 0;
      rect.clampTo(screenRect, 16);
      startTween(body, rect, 1, 0, 1000);
    }
    Widget altBody;
    if ((altBody = currentScreen.find(1348)) != null) {
      rect.copyFrom(altBody);
      rect.width = 0;
      rect.clampTo(screenRect, 16);
      startTween(altBody, rect, 1, 0, 1000);
    }
    rect.setBounds(0, 155, 94, 29);
    Widget keyWidget = Widget.createIcon(screen, rect, 33554489);
    keyWidget.x -= keyWidget.width;
    startTween(keyWidget, rect, 1, 0, 1000);
    rect.y = 209;
    startTween(keyWidget, rect, 1, 2000, 1000);
    int iconCode;
    // A cursor of -1 means no stored key code, so a random one is used.
    if (cursor != -1) {
      iconCode = cursor;
    } else {
      iconCode = 74 + randomBelow(7);
    }
    Rect r0 = new Rect(75, 155, 25, 24);
    r0.height /= 2;
    r0.x = -r0.width;
    Widget leftKey = Widget.createIcon(screen, r0, iconCode);
    screen.add(leftKey);
    r0.y += r0.height;
    Widget rightKey = Widget.createIcon(screen, r0, iconCode + ((-r0.height << 8) & 0xff00));
    screen.add(rightKey);
    screen.add(keyWidget);
    rect.copyFrom(rightKey);
    rect.x = 75;
    startTween(rightKey, rect, 1, 0, 1000);
    rect.y = 209 + rect.height;
    startTween(rightKey, rect, 1, 2000, 1000);
    Rect delRect = new Rect(176, group.y - 29, 94, 29);
    Widget delKey = Widget.createIcon(screen, delRect, 57);
    screen.add(delKey);
    delKey.id = 5001;
    delRect.x = 176 - delRect.width;
    startTween(delKey, delRect, 1, 0, 1000);
    delRect.y = keyWidget.y - leftKey.height;
    startTween(delKey, delRect, 1, 1000, 1000);
    delRect.x = 176 + (leftKey.width >> 1);
    startTween(delKey, delRect, 1, 2000, 1000);
    leftKey.moveTo(176, group.y - rect.height);
    rect.copyFrom(leftKey);
    rect.x = 75;
    startTween(leftKey, rect, 1, 0, 1000);
    rect.y = 155;
    startTween(leftKey, rect, 1, 1000, 1000);
    rect.y = 209;
    startTween(leftKey, rect, 1, 2000, 1000);
  }

  public static final void layoutResultPanels(Screen screen) {
    Rect group = screen.find(601);
    group.width -= 3;
    Rect copy = new Rect(group);
    copy.x = 81;
    copy.width = 10;
    startTween(group, copy, 1, 0, 1000);
    group = screen.find(602);
    Rect copy2 = new Rect(group);
    copy2.x = copy.x + copy2.width + 1;
    startTween(group, copy2, 1, 0, 1000);
    // Screens with this id keep their body in 1348 rather than 603, the same rule layoutSlideIn
    // follows.
    if (screen.screenId == 1073741827) {
      group = screen.find(1348);
    } else {
      group = screen.find(603);
    }
    copy2.copyFrom(group);
    copy2.x = 88;
    copy2.width = 0;
    startTween(group, copy2, 1, 0, 1000);
    screenState = 9;
  }

  public static final Widget layoutSlideIn(Screen screen) {
    Rect rect = screen.find(601);
    Rect copy = new Rect(0, rect.y, 173, 106);
    startTween(rect, copy, 1, 0, 1000);
    copy.width += 3;
    startTween(rect, copy, 1, 1000, 1);
    rect = currentScreen.find(602);
    Rect copy2 = new Rect(rect);
    copy2.x = copy.right() - rect.width;
    startTween(rect, copy2, 1, 0, 1000);
    Widget panel;
    if (screen.screenId == 1073741827) {
      panel = screen.find(1348);
    } else {
      panel = screen.find(603);
    }
    copy2.setBounds(7, panel.y, 162, panel.height);
    startTween(panel, copy2, 1, 0, 1000);
    screenState = 8;
    return panel;
  }

  private static final void handleKeyInput(Screen screen) {
    switch (screen.screenId) {
      case 14:
        currentPage = findUnmarked();
        break;
      case 19:
        int[] sorted = sortedSelection();
        int count = 1;
        // Counts how many leading entries share the counter of sorted[0]. With counters [3, 3, 5]
        // count is 2, and the pick is random among those tied entries. sorted must not be empty.
        while (count < sorted.length && counters[sorted[0]] == counters[sorted[count]]) {
          count++;
        }
        currentPage = sorted[randomBelow(count)];
        break;
      case 20:
        sorted = sortedSelection();
        count = 1;
        while (count < sorted.length
            && counters[sorted[sorted.length - 1]] == counters[sorted[sorted.length - 1
                - count]]) {
          count++;
        }
        int count0 = 0;
        // leftIndex must appear in sorted, or this scan runs past the end of the array.
        while (sorted[count0] != leftIndex) {
          count0++;
        }
        int r = sorted.length - randomBelow(count) - 1;
        // A pick that lands on leftIndex steps to the adjacent entry (backwards when it is the
        // last one), so the chosen page differs from leftIndex.
        if (r == count0) {
          if (count0 != sorted.length - 1) {
            r++;
          } else {
            r--;
          }
        }
        currentPage = sorted[r];
        break;
    }
    // currentPage must be a valid index into the root's children.
    Widget newScreen = currentScreen.getRoot().children[currentPage];
    Rect shakeRect = new Rect(-2, 0, 0, 0);
    Rect zeroRect = new Rect(0, 0, 0, 0);
    startTween(shakeRect, zeroRect, 8, 150, 0);
    startTween(newScreen, new Rect(0, 0, 0, 0), 2, 0, 2000);
  }

  private static final void buildMenuItems(Screen screen) {
    Rect rect = new Rect();
    int[] metrics = GameCanvas.metrics.readInts(12);
    int[] items = {packRgb(16, metrics[0] - clipRect.x,
        12), packRgb(17,
            metrics[1] - clipRect.x, 15),
        packRgb(18, metrics[2] - clipRect.x,
            13),
        packRgb(33554449,
            metrics[1] - clipRect.x + 20, 15),
        packRgb(33554448,
            metrics[0] - clipRect.x, 12)};
    Widget item;
    // Removing any existing parts 801 to 804 first keeps a rebuild from duplicating them.
    if ((item = screen.find(801)) != null) {
      screen.remove(item);
    }
    if ((item = screen.find(802)) != null) {
      screen.remove(item);
    }
    if ((item = screen.find(803)) != null) {
      screen.remove(item);
    }
    if ((item = screen.find(804)) != null) {
      screen.remove(item);
    }
    rect.copyFrom(clipRect);
    rect.moveTo(rect.x, 0);
    rect.setPosition(-1, 209);
    item = Widget.createDefaultSelector(screen, rect, 1, items, 100);
    item.id = 300;
    screen.add(item);
    screen.setOverlay(false);
    // Queued after all items: 5 × 100 = 500 ms.
    startTween(item, rect, Integer.MIN_VALUE, items.length * 100, 0);
    item.refreshSelection();
  }

  // The upper 16 bits of mask animate the current screen out, the lower 16 bits animate the new one in.
  private static final void handleKeyEvent(int id, int mask, int flags) {
    Animator.reset();
    if (currentScreen != null && currentScreen.screenId != id) {
      // The current screen is notified only when it has no outgoing animation and flag 2 is clear.
      // Flag 16 selects notify(6) over notify(2).
      if ((mask >> 16) == 0) {
        if ((flags & 2) == 0) {
          if ((flags & 16) != 0) {
            currentScreen.notify(6);
          } else {
            currentScreen.notify(2);
          }
        }
      }
    }
    // While an outgoing animation runs, the requested id and flags are only stored in dialogFocus
    // and pendingAction. Id 48 is never stored, because 48 is the id the outgoing screen is given
    // at the end of this method.
    if ((mask >> 16) != 0 && id != 48) {
      dialogFocus = id;
      pendingAction = flags;
    } else if (((mask >> 16) & 1 << 14) != 0 || ((mask >> 0) & 1 << 14) != 0) {
      // 0xbfffbfff clears bit 14 of each half (bits 14 and 30), so mode keeps every other flag but
      // not the switchScreen request itself. The early return skips all animation handling below.
      int maskField = mask & 0xbfffbfff;
      switchScreen(id, flags, 49);
      mode = maskField;
      return;
    } else if (nextLayer == null) {
      currentScreen = createScreen(id, mask, flags);
      if (dirty) {
        startSound();
      }
      if (gameState == 10) {
        resumeSound();
      }
    } else {
      if (dirty) {
        startSound();
      }
      handleAction(nextLayer);
      // Only a screen still marked 49, the id passed to switchScreen above, is replaced by the
      // pending layer. Any other current screen stays, and the layer is dropped either way.
      if (currentScreen.screenId == 49) {
        currentScreen = nextLayer;
      }
      nextLayer = null;
    }
    // Each bit handled below is cleared from mask as it is consumed, so the final mode = mask
    // holds only bits no branch acted on. The outgoing half uses bit n + 16: 0xfbffffff clears bit
    // 26 (upper bit 10) and 0xefffffff clears bit 28 (upper bit 12).
    if ((mask >> 16) != 0) {
      if (((mask >> 16) & 1 << 10) != 0) {
        screenState = 7;
        mask &= 0xfbffffff;
        Rect rect = new Rect(layout[2], 9, 77, 194);
        startTween(currentScreen.find(212), rect, 1, 0, 700);
        rect.setBounds(layout[3], 9, 112, 194);
        startTween(currentScreen.find(213), rect, 1, 0, 700);
      }
      if (((mask >> 16) & 1 << 4) != 0) {
        mask &= ~(1 << 20);
        Rect slideRect = new Rect();
        if (((mask >> 16) & 1 << 5) != 0) {
          mask &= ~(1 << 21);
          Widget leftArrow = currentScreen.find(210);
          slideRect.copyFrom(leftArrow);
          slideRect.x += slideRect.width;
          startTween(leftArrow, slideRect, 1, 0, 1000);
        }
        if (((mask >> 16) & 1 << 6) != 0) {
          mask &= ~(1 << 22);
          Widget rightArrow = currentScreen.find(211);
          slideRect.copyFrom(rightArrow);
          slideRect.x -= slideRect.width;
          startTween(rightArrow, slideRect, 1, 0, 1000);
        }
      }
      if (((mask >> 16) & 1 << 3) != 0) {
        mask &= ~(1 << 19);
        int offset = 0;
        Rect slideRect = new Rect();
        if (((mask >> 16) & 1 << 12) != 0) {
          mask &= 0xefffffff;
          buildMenuItems(currentScreen);
        } else {
          Widget menu = currentScreen.find(801);
          if (((mask >> 16) & 1 << 5) != 0) {
            mask &= ~(1 << 21);
            // Outgoing menu parts slide off by the clip width: with the default clip (x 6) this is
            // 176 - 6 = 170 to the right. Bit 6 uses -clipRect.right() to the left.
            offset = 176 - clipRect.x;
          } else if (((mask >> 16) & 1 << 6) != 0) {
            mask &= ~(1 << 22);
            offset = -clipRect.right();
          }
          if (menu != null) {
            Widget part;
            if ((part = currentScreen.find(803)) != null) {
              part.visible = false;
            }
            slideRect.copyFrom(menu);
            slideRect.translate(offset, 0);
            startTween(menu, slideRect, 1, 0, 700);
            // Queued at 700 ms, when the 700 ms slide has finished.
            startTween(menu, menu, Integer.MIN_VALUE, 700, 0);
            if ((part = currentScreen.find(804)) != null) {
              slideRect.copyFrom(part);
              slideRect.translate(offset, 0);
              startTween(part, slideRect, 1, 0, 700);
              startTween(part, slideRect, Integer.MIN_VALUE, 700, 0);
            }
            if ((part = currentScreen.find(1243)) != null) {
              slideRect.copyFrom(part);
              slideRect.translate(offset, 0);
              startTween(part, slideRect, 1, 0, 700);
              startTween(part, slideRect, Integer.MIN_VALUE, 700, 0);
            }
            if ((part = currentScreen.find(802)) != null) {
              slideRect.copyFrom(part);
              slideRect.translate(offset, 0);
              startTween(part, slideRect, 1, 0, 700);
              startTween(part, slideRect, Integer.MIN_VALUE, 700, 0);
            }
            screenState = 5;
          }
        }
      }
      // Marks the outgoing screen with id 48 until the stored dialogFocus request is acted on.
      currentScreen.screenId = 48;
    } else if ((mask >> 0) != 0) {
      resumeSound();
      if (((mask >> 0) & 1 << 9) != 0) {
        Widget leftPanel = currentScreen.find(212);
        Widget rightPanel = currentScreen.find(213);
        mask &= ~(1 << 9);
        int leftX = layout[0];
        int rightX = layout[1];
        // These screen ids park both side panels off-screen at -66 and 166 instead of using the
        // layout positions.
        if (id == 536870920 || id == 536870913|| id == 536870915|| id == 536870921|| id
            == 23|| id == 536870914|| id == 22) {
          leftX = -66;
          rightX = 166;
        }
        Rect panelRect = new Rect(leftX, 9, 77, 194);
        startTween(leftPanel, panelRect, 1, 0, 700);
        panelRect.setBounds(rightX, 9, 112, 194);
        startTween(rightPanel, panelRect, 1, 0, 700);
        startTween(new Rect(6, 0, 0, 0), panelRect, 8, 0, 1);
      }
      // Incoming slides copy the final bounds into targetRect first, then displace the widget and
      // tween it back. The outgoing half does the reverse and tweens toward the displaced copy.
      // Bits 5 and 6 pick the arrows in swapped order between the two halves.
      if (((mask >> 0) & 1 << 4) != 0) {
        mask &= ~(1 << 4);
        Rect targetRect = new Rect();
        if (((mask >> 0) & 1 << 6) != 0) {
          mask &= ~(1 << 6);
          Rect leftArrow = currentScreen.find(210);
          targetRect.copyFrom(leftArrow);
          leftArrow.x += leftArrow.width;
          startTween(leftArrow, targetRect, 1, 0, 1000);
        }
        if (((mask >> 0) & 1 << 5) != 0) {
          mask &= ~(1 << 5);
          Rect rightArrow = currentScreen.find(211);
          targetRect.copyFrom(rightArrow);
          rightArrow.x -= rightArrow.width;
          startTween(rightArrow, targetRect, 1, 0, 1000);
        }
      }
      if (((mask >> 0) & 1 << 3) != 0) {
        mask &= ~(1 << 3);
        Widget menu = currentScreen.find(801);
        int offset = 0;
        Rect targetRect = new Rect();
        if (((mask >> 0) & 1 << 6) != 0) {
          mask &= ~(1 << 6);
          offset = 176 - clipRect.x;
        } else if (((mask >> 0) & 1 << 5) != 0) {
          mask &= ~(1 << 5);
          offset = -clipRect.right();
        }
        if (menu != null) {
          Rect part;
          if ((part = currentScreen.find(803)) != null) {
            targetRect.copyFrom(part);
            part.translate(offset, 0);
            startTween(part, targetRect, 1, 700, 1);
          }
          targetRect.copyFrom(menu);
          menu.translate(offset, 0);
          startTween(menu, targetRect, 1, 0, 700);
          if ((part = currentScreen.find(804)) != null) {
            targetRect.copyFrom(part);
            part.translate(offset, 0);
            startTween(part, targetRect, 1, 0, 700);
          }
          if ((part = currentScreen.find(1243)) != null) {
            targetRect.copyFrom(part);
            part.translate(offset, 0);
            startTween(part, targetRect, 1, 0, 700);
          }
          Widget lastItem;
          if ((lastItem = currentScreen.find(802)) != null) {
            targetRect.copyFrom(lastItem);
            lastItem.translate(offset, 0);
            startTween(lastItem, targetRect, 1, 0, 700);
            // Focus goes to part 802 when it exists, otherwise to the menu.
            currentScreen.focus = lastItem;
          } else {
            currentScreen.focus = menu;
          }
          startTween(new Rect(4, 0, 0, 0), targetRect, 8, 0, 1);
        }
      }
      currentScreen.flags |= 0x30;
    }
    mode = mask;
  }
}
