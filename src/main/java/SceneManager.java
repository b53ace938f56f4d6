/*
 * Builds and runs a menu system for a 240x320 MIDP canvas, where each screen is a two-element
 * Vector holding an int[] header and a Vector of item nodes, and items hold int[] state plus
 * drawable layers. Builder methods (createScreenHeader, the createTyped wrappers, createNode,
 * addImage and addEntry) assemble these structures, and addChild attaches them to a screen.
 * openScreen or setNextScreen queues a screen and a countdown; each frame updateScreen runs the
 * countdown, applyNextScreen swaps the screen in, and drawScreen paints it. handleKey routes input
 * to ScreenController or to moveSelection, which changes selectedIndex and item state that the
 * next drawItems pass animates. All state is static and shared with ScreenController, App and
 * GameCanvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every node is a Vector whose element 0 is an int[]. It is one of three things: a screen header
 * (kind 0 list or 1 background); a layer header marked -1 followed by int[9] draw entries; or an
 * item state whose indices 0..3 are type, id, flag bits and frame counter. Flag 0x1 means drawn,
 * 0x2 means selectable, and 0x4 means the cursor shows while the item is selected.
 */
public abstract class SceneManager
{
	
	// state array length per node type (0..5), followed by the default flags per type
	private static final int[] nodeSizes = {
		6, 9, 5, 5, 7, 4, 1, 1, 7, 7, 7, 3
	};
	/**
	 * Screen being shown; null until the first applyNextScreen or after setNextScreen(null).
	 */
	public static Vector currentScreen;
	/**
	 * Screen queued by setNextScreen; applyNextScreen consumes it and resets it to null.
	 */
	public static Vector nextScreen;
	/**
	 * Registry of screens, compared by identity to pick screen-specific behaviour for input and
	 * screen switching.
	 */
	public static Vector[] screens;
	/**
	 * Copy of the current header[0]. 0 draws items through drawItems and uses list navigation,
	 * while 1 draws only offset layers through drawBackground.
	 */
	public static int screenKind;
	/**
	 * Cached header of currentScreen, refreshed only in applyNextScreen.
	 */
	public static int[] currentHeader;
	public static Vector currentChildren;
	/**
	 * Id (state[1]) of the selected item, not its position in the child list; it is saved back
	 * into header[1] when leaving a list screen.
	 */
	public static int selectedIndex;
	/**
	 * Whether the selected item has flag 0x4, recomputed by cursor nodes during drawItems; it
	 * decides whether a moved cursor slides or jumps.
	 */
	public static boolean animating;
	/**
	 * True once the cursor node's frame reaches 0; FIRE handling and the forward growth of
	 * animated items wait for it.
	 */
	public static boolean cursorSettled;
	/**
	 * True while a mode 0 countdown is running, so animated items show frame 0 and cursor nodes
	 * skip drawing.
	 */
	public static boolean transitioning;
	/**
	 * Modes 0, 2 and 3 are timed switches set up in setNextScreen; mode 1 has no case there or in
	 * updateScreen.
	 */
	public static int transitionMode;
	/**
	 * Frames left before the queued screen is applied; 0 means a switch just finished, and -1
	 * means the follow-up event has been sent.
	 */
	public static int transitionTimer;

	/**
	 * Called once per frame. With no switch pending it sends a one-time event when the timer has
	 * just reached 0, then ticks and paints unless a game is playing; otherwise it runs the
	 * transition for the current mode.
	 */
	public static void updateScreen(Graphics g)
			throws Exception
	{
		if (transitionTimer <= 0 && nextScreen == null)
		{
			// Decrementing to -1 makes the settle event fire exactly once per completed switch.
			if (transitionTimer == 0)
			{
				transitionTimer--;
				if (screenKind == 1)
				{
					ScreenController.onScreenEvent(5, currentScreen, -1);
				}
				else
				{
					ScreenController.onScreenEvent(6, currentScreen, -1);
				}
			}
			if (!App.playing)
			{
				ScreenController.tickScreen(currentScreen);
				drawScreen(g);
			}
			return;
		}
		switch (transitionMode)
		{
		// Mode 3 keeps painting the old screen for the whole countdown, 15 frames as set in
		// setNextScreen, and swaps on the last one.
		case 3:
			drawScreen(g);
			if (--transitionTimer == 0)
			{
				applyNextScreen();
			}
			break;
		// With a timer of 2, the first frame paints the old screen with transitioning set, and the
		// second frame swaps and paints the new one.
		case 0:
			transitioning = --transitionTimer > 0;
			if (!transitioning)
			{
				applyNextScreen();
			}
			drawScreen(g);
			break;
		// Swaps immediately; zeroing the timer lets the next call send the settle event.
		case 2:
			applyNextScreen();
			transitionTimer = 0;
			drawScreen(g);
		case 1:
		}
	}

	/**
	 * A null Graphics still runs drawItems, so item state updates without painting because
	 * drawLayer returns early on null.
	 */
	private static void drawScreen(Graphics g)
	{
		if (currentScreen == null)
		{
			return;
		}
		if (g != null)
		{
			g.setClip(0, 0, 240, 320);
		}
		switch (screenKind)
		{
		case 1:
			drawBackground(g);
			break;
		case 0:
			drawItems(g);
		}
	}

	/**
	 * Ignored while a switch countdown runs. Order matters: the text-entry screen takes most keys
	 * first, then game action 13 goes to ScreenController regardless of screen kind.
	 */
	public static void handleKey(int keyCode, int gameAction)
			throws Exception
	{
		if (transitionTimer > 0)
		{
			return;
		}
		// On screens[18] every key goes to the input field except FIRE from a key other than 5,
		// and the key codes -7 and -11.
		if ((currentScreen == screens[18]) && ((gameAction != Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5))
				&& (keyCode != -7) && (keyCode != -11))
		{
			App.inputField.handleKey(keyCode);
			return;
		}
		if (gameAction == 13)
		{
			ScreenController.onScreenEvent(3, currentScreen, selectedIndex);
			return;
		}
		switch (screenKind)
		{
		case 0:
			if (currentScreen == screens[11])
			{
				ScreenController.handleScreenKey(gameAction);
				return;
			}
			moveSelection(gameAction);
			break;
		case 1:
			if ((currentScreen == screens[9]) || (currentScreen == screens[12]))
			{
				ScreenController.handleScreenKey(gameAction);
				return;
			}
			// Background screens turn any other key into event 2.
			ScreenController.onScreenEvent(2, currentScreen, -1);
		}
	}

	/**
	 * Backward and forward actions come from header[4] and header[5], so vertical screens use
	 * UP/DOWN and horizontal ones use LEFT/RIGHT.
	 */
	public static void moveSelection(int gameAction)
			throws Exception
	{
		int[] state = currentItemState();
		boolean backward = gameAction == currentHeader[4];
		if ((backward) || (gameAction == currentHeader[5]))
		{
			if ((selectedIndex == 0) || (selectedIndex == 1) || (selectedIndex == 2))
			{
				ScreenController.focusDelay = 20;
			}
			// A single pass over eligible items; first and previous remember ids so both
			// directions can wrap without a second scan. With eligible ids 4, 7, 9, forward from 9
			// sets takeNext, the loop ends, and the selection wraps to 4. Backward from 4 sets
			// wrapToLast, and previous ends as 9. If selectedIndex matches no eligible item,
			// nothing changes.
			int first = -1;
			int previous = -1;
			boolean takeNext = false;
			boolean wrapToLast = false;
			int k = -1;
			while (++k < currentChildren.size())
			{
				Vector item = (Vector) currentChildren.elementAt(k);
				int[] itemState = (int[]) item.elementAt(0);
				// only items that are both visible and selectable
				if ((itemState[2] & 0x3) == 3)
				{
					int id = itemState[1];
					if (first == -1)
					{
						first = id;
					}
					if (takeNext)
					{
						selectedIndex = id;
						return;
					}
					if (id == selectedIndex)
					{
						if (backward)
						{
							if (previous != -1)
							{
								selectedIndex = previous;
								return;
							}
							wrapToLast = true;
						}
						else
						{
							takeNext = true;
						}
					}
					previous = id;
				}
			}
			if ((wrapToLast) && (previous != -1))
			{
				selectedIndex = previous;
			}
			if ((takeNext) && (first != -1))
			{
				selectedIndex = first;
			}
			return;
		}
		switch (gameAction)
		{
		// Only sliders react: the value in state[4] stays within 0..state[5]-1, and event 1 is
		// sent only when the value actually moves.
		case Canvas.LEFT:
		case Canvas.RIGHT:
			switch (state[0])
			{
			case 4:
				int next;
				if (((next = state[4] + (gameAction == Canvas.LEFT ? -1 : 1)) >= 0) && (next < state[5]))
				{
					state[4] = next;
					ScreenController.onScreenEvent(1, currentScreen, selectedIndex);
				}
				break;
			}
			break;
		// FIRE acts only after the cursor has finished moving; switches flip state[4] between 0
		// and 1 before event 4.
		case Canvas.FIRE:
			if (cursorSettled)
			{
				switch (state[0])
				{
				case 3:
					state[4] ^= 1;
					ScreenController.onScreenEvent(4, currentScreen, selectedIndex);
					break;
				case 2:
				case 5:
					ScreenController.onScreenEvent(0, currentScreen, selectedIndex);
				}
			}
			break;
		}
	}

	/**
	 * Paints visible items in list order and stores each one's updated frame counter in
	 * itemState[3]. Row items (types 2, 3 and 4) are placed at a y that starts at header[2] and
	 * steps by header[3]. Offset nodes use their own x and y, and cursor and blinking nodes
	 * position themselves.
	 */
	private static void drawItems(Graphics g)
	{
		int y = currentHeader[2];
		int j = -1;
		while (++j < currentChildren.size())
		{
			Vector item = (Vector) currentChildren.elementAt(j);
			int[] itemState = (int[]) item.elementAt(0);
			if ((itemState[2] & 0x1) != 0)
			{
				int frame = itemState[3];
				switch (itemState[0])
				{
				// The frame background index is clamped to the last frame. The counter climbs
				// toward frames.length-1 while the item is selected and settled, and falls back
				// otherwise.
				case 2:
					Vector[] frames = (Vector[]) item.elementAt(2);
					drawLayer(g,
							frames[(transitioning ? 0 : frame < frames.length ? frame : frames.length - 1)], 0, y);
					drawLayer(g, (Vector) item.elementAt(1), 0, y);
					if (selectedIndex == itemState[1])
					{
						if (cursorSettled)
						{
							if (frame < itemState[4] - 1)
							{
								frame++;
							}
						}
						else if (frame > 0)
						{
							frame--;
						}
					}
					else if (frame > 0)
					{
						frame--;
					}
					y += currentHeader[3];
					break;
				case 0:
					drawLayer(g, (Vector) item.elementAt(1), itemState[4],
							itemState[5]);
					break;
				case 1:
					if (transitioning)
					{
						break;
					}
					// In a cursor node, state[5] is the target y, state[7] the start y and
					// state[8] the duration, and the frame counts down from duration to 0.
					// Position = target - (target - start) * frame / duration, so start 100,
					// target 140, duration 4 and frame 3 give 140 - 40*3/4 = 110. The duration
					// must not be 0.
					int target = measureOffset(currentScreen, selectedIndex);
					int position = itemState[5] - (itemState[5] - itemState[7]) * frame / itemState[8];
					// When the selection moves, the current interpolated position becomes the new
					// start. The slide restarts only if the previous selection showed the cursor;
					// otherwise the cursor jumps.
					if (itemState[5] != target)
					{
						frame = animating ? itemState[8] : 0;
						itemState[5] = target;
						itemState[7] = position;
						position = target - (target - position) * frame / itemState[8];
					}
					// Uses the newly selected item's 0x4 flag, after the check above used the
					// previous value.
					animating = (currentItemState()[2] & 0x4) != 0;
					if (animating)
					{
						drawLayer(g, (Vector) item.elementAt(1), 0, position);
					}
					cursorSettled = (frame == 0);
					if (frame > 0)
					{
						frame--;
					}
					break;
				case 3:
					boolean on = itemState[4] != 0;
					drawLayer(g, (Vector) item.elementAt(on ? 3 : 4), 0, y);
					drawLayer(g, (Vector) item.elementAt(on ? 1 : 2), 0, y);
					if (selectedIndex == itemState[1])
					{
						if (frame < itemState[4] - 1)
						{
							frame++;
						}
					}
					else if (frame > 0)
					{
						frame--;
					}
					y += currentHeader[3];
					break;
				case 4:
					int value = itemState[4];
					drawLayer(g, (Vector) item.elementAt(1), 0, y);
					// Knob x = value * width / (count - 1), so count 5, width 80 and value 2 give
					// 40; count must be at least 2.
					drawLayer(g, (Vector) item.elementAt(2), value
							* itemState[6] / (itemState[5] - 1), y);
					if (selectedIndex == itemState[1])
					{
						if (frame < itemState[4] - 1)
						{
							frame++;
						}
					}
					else if (frame > 0)
					{
						frame--;
					}
					y += currentHeader[3];
					break;
				case 5:
					Vector layer = (Vector) item.elementAt(1);
					// the selected item blinks
					if ((selectedIndex != itemState[1]) || ((frame & 0x2) == 0))
					{
						drawLayer(g, layer);
					}
					// The counter grows on every pass, so the selected item shows for two frames
					// and hides for two.
					frame++;
				}
				itemState[3] = frame;
			}
		}
	}

	/**
	 * Background screens draw only offset layers; other item types are ignored.
	 */
	private static void drawBackground(Graphics g)
	{
		int i = -1;
		while (++i < currentChildren.size())
		{
			Vector item = (Vector) currentChildren.elementAt(i);
			int[] itemState = (int[]) item.elementAt(0);
			if ((itemState[2] & 0x1) != 0)
			{
				switch (itemState[0])
				{
				case 0:
					drawLayer(g, (Vector) item.elementAt(1), itemState[4],
							itemState[5]);
				}
			}
		}
	}

	public static Vector createRootNode()
	{
		return createNode(0, 0);
	}

	/**
	 * Layer header: -1 marks a layer for addChild, indices 1 and 2 are an origin subtracted at
	 * draw time, and indices 3 and 4 hold the bounding size kept by addEntry.
	 */
	public static Vector createNode(int originX, int originY)
	{
		Vector node;
		int[] header;
		(node = new Vector(2)).addElement(header = new int[5]);
		header[0] = -1;
		header[1] = originX;
		header[2] = originY;
		header[3] = 0;
		header[4] = 0;
		return node;
	}

	/**
	 * Adds the entry as type 3 through addEntry, then turns it into type 4 with the color in
	 * entry[1].
	 */
	public static void addFillRect(Vector layer, int x, int y, int width, int height, int color)
	{
		int[] entry;
		(entry = addEntry(layer, null, -1, x, y, 0, width, 0, 0, width, height))[0] = 4;
		entry[1] = color;
	}

	public static void addComponent(Vector layer, int textId, int x, int y, int width, int height, int anchor)
	{
		// Label entry (type 3) whose entry[1] is a text id passed to ScreenController.drawLabel.
		addEntry(layer, null, -1, x, y, anchor, width, 0, 0, width, height)[1] = textId;
	}

	public static void addImage(int resourceId, Vector layer, int x, int y, int anchor)
	{
		// isEmpty is sampled before getObject, and only a slot that was empty then gets marked
		// with 2 afterwards.
		boolean pending = ResourceLoader.isEmpty(resourceId);
		Object resource;
		if ((resource = ResourceLoader.getObject(resourceId)) instanceof Image)
		{
			Image image = (Image) resource;
			int width = image.getWidth();
			addEntry(layer, resource, resourceId, x, y, anchor, width, 0, 0, width, image.getHeight());
		}
		else
		{
			// raw pixel data, the last element holds the row width
			int[] pixels = (int[]) resource;
			int width = pixels[(pixels.length - 1)];
			// Height is the remaining count over the width: 201 values ending in 20 give 200 / 20
			// = 10 rows.
			addEntry(layer, resource, resourceId, x, y, anchor, width, 0, 0, width, (pixels.length - 1) / width);
		}
		if (pending)
		{
			ResourceLoader.markSlot(resourceId, 2);
		}
	}

	/**
	 * Appends an int[9] entry: 0 type, 1 id, 2/3 anchored x/y, 4 stride, 5/6 source offset, 7/8
	 * size. Type 0 is a whole image, 1 an image region, 2 a pixel array and 3 a label; any other
	 * source throws.
	 */
	private static int[] addEntry(Vector layer, Object source, int id, int x, int y, int anchor, int stride, int srcX, int srcY, int width, int height)
	{
		int[] entry = new int[9];
		layer.addElement(entry);
		// Anchor bits follow Graphics: HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32. A width of 40 at
		// x 120 becomes 100 when centred and 81 when right-aligned.
		if ((anchor & 0x1) != 0)
		{
			x -= (width >> 1);
		}
		else if ((anchor & 0x8) != 0)
		{
			x -= (width - 1);
		}
		if ((anchor & 0x2) != 0)
		{
			y -= (height >> 1);
		}
		else if ((anchor & 0x20) != 0)
		{
			y -= (height - 1);
		}
		entry[2] = x;
		entry[3] = y;
		int type;
		if (source == null)
		{
			type = 3;
		}
		else if ((source instanceof Image))
		{
			Image image = (Image) source;
			type = (width == image.getWidth()) && (height == image.getHeight()) && ((srcX | srcY) == 0) ? 0 : 1;
		}
		else
		{
			if (!(source instanceof int[]))
			{
				throw new IllegalArgumentException();
			}
			type = 2;
		}
		entry[1] = id;
		entry[0] = type;
		entry[4] = stride;
		entry[5] = srcX;
		entry[6] = srcY;
		entry[7] = width;
		entry[8] = height;
		// Recomputes the bounding box over all entries; min and max start at 0, so the layer
		// origin is always inside. Entries at x -10 width 30 and x 5 width 10 give a width of 20 -
		// (-10) = 30.
		int maxY = 0;
		int minY = 0;
		int maxX = 0;
		int minX = 0;
		int index = layer.size();
		while (--index >= 1)
		{
			int[] other = (int[]) layer.elementAt(index);
			int otherX = other[2];
			int otherY = other[3];
			int otherWidth = other[7];
			int otherHeight = other[8];
			if (otherX < minX)
			{
				minX = otherX;
			}
			if (otherX + otherWidth > maxX)
			{
				maxX = otherX + otherWidth;
			}
			if (otherY < minY)
			{
				minY = otherY;
			}
			if (otherY + otherHeight > maxY)
			{
				maxY = otherY + otherHeight;
			}
		}
		int[] header;
		(header = (int[]) layer.elementAt(0))[3] = (maxX - minX);
		header[4] = (maxY - minY);
		return entry;
	}

	private static void drawLayer(Graphics g, Vector layer)
	{
		drawLayer(g, layer, 0, 0);
	}

	/**
	 * Draws entries in insertion order, offset by (x, y) minus the layer origin; type 1 entries
	 * have no case here.
	 */
	private static void drawLayer(Graphics g, Vector layer, int x, int y)
	{
		if (g == null)
		{
			return;
		}
		int[] header = (int[]) layer.elementAt(0);
		int left = x - header[1];
		int top = y - header[2];
		int k = 0;
		int count = layer.size();
		int[] entry;
		while (++k < count)
		{
			switch ((entry = (int[]) layer.elementAt(k))[0])
			{
			case 0:
				g.drawImage(ResourceLoader.getImage(entry[1]), left + entry[2], top + entry[3], 0);
				break;
			case 3:
				ScreenController.drawLabel(g, entry[1], left + entry[2], top + entry[3], entry[7], entry[8]);
				break;
			// Pixel rows are read with scan length equal to the width, starting at srcX + width *
			// srcY.
			case 2:
				g.drawRGB((int[]) ResourceLoader.getObject(entry[1]), entry[5] + entry[7]
						* entry[6], entry[7], left + entry[2], top + entry[3], entry[7], entry[8], true);
				break;
			case 4:
				g.setColor(entry[1]);
				g.fillRect(left + entry[2], top + entry[3], entry[7], entry[8]);
			}
		}
	}

	public static int[] currentItemState()
	{
		return findItemState(currentScreen, selectedIndex);
	}

	public static int[] findItemState(Vector screen, int id)
	{
		if ((screen = findItem(screen, id)) == null)
		{
			return null;
		}
		return (int[]) screen.elementAt(0);
	}

	/**
	 * Searches from the end, so with duplicate ids the last added item wins; returns null when
	 * nothing matches.
	 */
	public static Vector findItem(Vector screen, int id)
	{
		Vector items = (Vector) screen.elementAt(1);
		int i = items.size();
		while (--i >= 0)
		{
			if (((int[]) (screen = (Vector) items.elementAt(i)).elementAt(0))[1] == id)
			{
				return screen;
			}
		}
		return null;
	}

	/**
	 * Writes the remembered selection into header[1]; only the current screen also updates
	 * selectedIndex right away.
	 */
	public static void setSelection(Vector screen, int index)
	{
		((int[]) screen.elementAt(0))[1] = index;
		if (screen == currentScreen)
		{
			selectedIndex = index;
		}
	}

	/**
	 * Only animated (type 2) items match; other items with the same id are skipped, and a missing
	 * id is ignored.
	 */
	public static void setItemVisible(Vector screen, int id, boolean visible)
	{
		int[] itemState;
		Vector items = (Vector) screen.elementAt(1);
		int i = -1;
		do
		{
			if (++i >= items.size())
			{
				return;
			}
		}
		while (((itemState = (int[]) (screen = (Vector) items.elementAt(i)).elementAt(0))[0] != 2) || (itemState[1] != id));
		itemState[2] &= 0xFFFFFFFE;
		if (visible)
		{
			itemState[2] |= 0x1;
		}
	}

	/**
	 * Sets or clears mask bits in element 2 of the node's int[]; for item nodes that is the flag
	 * word.
	 */
	public static void setFlags(Vector screen, int mask, boolean set)
	{
		int[] header = (int[]) screen.elementAt(0);
		if (set)
		{
			header[2] |= mask;
		}
		else
		{
			header[2] &= (mask ^ 0xFFFFFFFF);
		}
	}

	/**
	 * The id must exist, since findItemState returns null otherwise.
	 */
	public static void setItemEnabled(Vector screen, int id, boolean enabled)
	{
		findItemState(screen, id)[4] = (enabled ? 1 : 0);
	}

	public static boolean isItemEnabled(Vector screen, int id)
	{
		return findItemState(screen, id)[4] != 0;
	}

	/**
	 * Gives the y of an item's row: header[2] plus header[3] for each visible and selectable item
	 * before it. Top 60, row height 30 and two such items before give 120; an unknown id counts
	 * all of them.
	 */
	public static int measureOffset(Vector screen, int id)
	{
		Vector items = (Vector) screen.elementAt(1);
		int[] header = (int[]) screen.elementAt(0);
		int offset =
				header[2];
		int j = -1;
		while (++j < items.size())
		{
			int[] itemState;
			if ((itemState = (int[]) ((Vector) items.elementAt(j)).elementAt(0))[1] == id)
			{
				break;
			}
			if ((itemState[2] & 0x3) == 3)
			{
				offset += header[3];
			}
		}
		return offset;
	}

	/**
	 * The mode is stored first because setNextScreen reads it to size the countdown.
	 */
	public static void openScreen(Vector screen, int mode)
	{
		transitionMode = mode;
		ScreenController.beforeScreenChange();
		setNextScreen(screen);
	}

	public static void setNextScreen(Vector screen)
	{
		if (currentScreen != null)
		{
			int[] header = (int[]) currentScreen.elementAt(0);
			// Saving the selection into header[1] lets applyNextScreen restore it when the screen
			// is shown again.
			if (screenKind == 0)
			{
				header[1] = selectedIndex;
			}
		}
		nextScreen = screen;
		if (screen == null)
		{
			currentScreen = null;
			return;
		}
		GameCanvas.targetState = (-2);
		switch (transitionMode)
		{
		case 3:
			transitionTimer = 15;
			break;
		case 0:
			// Two frames when actually changing screens, one for a first screen or when reopening
			// the same one.
			transitionTimer = ((currentScreen != null) && (screen != currentScreen) ? 2 : 1);
			break;
		case 2:
			transitionTimer = 1;
		}
	}

	/**
	 * Runs when the countdown ends. Deactivation and state restore happen before onScreenEnter,
	 * and the flags about the old screen are read before currentScreen is overwritten.
	 */
	public static void applyNextScreen()
			throws Exception
	{
		if (App.active)
		{
			ScreenController.onDeactivate();
			App.active = false;
			if (nextScreen == screens[11])
			{
				ScreenController.applyState(ScreenController.savedState);
			}
		}
		ScreenController.onScreenEnter(nextScreen);
		boolean resetSelection = false;
		if ((currentScreen == screens[2]) && (nextScreen == screens[14]))
		{
			resetSelection = true;
		}
		boolean resumeGame = false;
		if (currentScreen == screens[17])
		{
			resumeGame = true;
		}
		int[] header = (int[]) (currentScreen = nextScreen).elementAt(0);
		currentHeader = header;
		nextScreen = null;
		screenKind = header[0];
		switch (screenKind)
		{
		case 0:
			selectedIndex = (resetSelection ? 0 : header[1]);
			break;
		}
		currentChildren = (Vector) currentScreen.elementAt(1);

		// The null-Graphics pass points cursor nodes at the restored selection; zeroing the frames
		// afterwards makes them start settled there instead of sliding.
		drawScreen(null);
		int i = -1;
		while (++i < currentChildren.size())
		{
			((int[]) ((Vector) currentChildren.elementAt(i)).elementAt(0))[3] = 0;
		}
		// Entering screens[13] either runs GameCanvas.processState or, when coming from
		// screens[17], just resumes play.
		if (currentScreen == screens[13])
		{
			GameCanvas.targetState = (-3);
			if (!resumeGame)
			{
				GameCanvas.processState();
			}
			else
			{
				App.playing = true;
			}
			GameCanvas.currentState = (-2);
			GameCanvas.targetState = (-2);
		}
		if (App.suspended)
		{
			ScreenController.applyState(ScreenController.savedState);
			App.suspended = false;
		}
		if ((currentScreen == screens[11]) || (currentScreen == screens[9]))
		{
			App.loaded = true;
			App.queueTrack(0);
		}
	}

	/**
	 * Vertical list screen whose rows start at top and step by rowHeight.
	 */
	public static Vector createPanel(int top, int rowHeight)
	{
		Vector screen;
		int[] header = (int[]) (screen = createScreenHeader(true)).elementAt(0);
		header[2] = top;
		header[3] = rowHeight;
		return screen;
	}

	public static Vector createScreenHeader(boolean vertical)
	{
		Vector screen;
		(screen = new Vector(2)).setSize(2);
		int[] header;
		(header = new int[6])[0] = 0;
		// game actions that move the selection backward and forward
		header[4] =
				(vertical ? Canvas.UP : Canvas.LEFT);
		header[5] = (vertical ? Canvas.DOWN : Canvas.RIGHT);
		screen.setElementAt(header, 0);
		screen.setElementAt(new Vector(), 1);
		return screen;
	}

	/**
	 * Kind 1 screen; its header holds only the kind, since kind 1 paths in this class read nothing
	 * else.
	 */
	public static Vector createSpacer()
	{
		Vector screen;
		(screen = new Vector()).setSize(2);
		int[] header;
		(header = new int[1])[0] = 1;
		screen.setElementAt(header, 0);
		screen.setElementAt(new Vector(), 1);
		return screen;
	}

	/**
	 * A raw layer (header -1) is wrapped in an offset node at 0,0 so that every child has item
	 * state.
	 */
	public static void addChild(Vector screen, Vector child)
	{
		((Vector) screen.elementAt(1))
				.addElement(((int[]) child.elementAt(0))[0] == -1 ? createOffsetNode(child, 0, 0)
																	 : child);
	}

	/**
	 * State length and default flags come from nodeSizes at type and type + 6; for example, type 4
	 * gets 7 ints and flags 7.
	 */
	private static Vector createTyped(int type, int id)
	{
		Vector node;
		int[] state;
		(node = new Vector(2)).addElement(state = new int[nodeSizes[type]]);
		state[0] = type;
		state[1] = id;
		state[2] = nodeSizes[(type + 6)];
		return node;
	}

	public static Vector createOffsetNode(Vector layer, int x, int y)
	{
		Vector node;
		int[] state = (int[]) (node = createTyped(0, -1)).elementAt(0);
		state[4] = x;
		state[5] = y;
		node.addElement(layer);
		return node;
	}

	/**
	 * state[4] stores the frame count that caps the animation counter.
	 */
	public static Vector createAnimated(int id, Vector layer, Vector[] frames)
	{
		Vector node;
		((int[]) (node = createTyped(2, id)).elementAt(0))[4] = frames.length;
		node.addElement(layer);
		node.addElement(frames);
		return node;
	}

	/**
	 * Starts switched on (state[4] = 1); drawItems picks elements 1..4 in pairs depending on that
	 * value.
	 */
	public static Vector createSwitch(int id, Vector onLabel, Vector offLabel, Vector onBackground, Vector offBackground)
	{
		Vector node;
		((int[]) (node = createTyped(3, id)).elementAt(0))[4] = 1;
		node.addElement(onLabel);
		node.addElement(offLabel);
		node.addElement(onBackground);
		node.addElement(offBackground);
		return node;
	}

	/**
	 * Cursor node whose duration in state[8] is the divisor of its slide, so it must be nonzero.
	 */
	public static Vector createScaled(Vector layer, int duration)
	{
		Vector node;
		((int[]) (node = createTyped(1, -1)).elementAt(0))[8] = duration;
		node.addElement(layer);
		return node;
	}

	/**
	 * count goes to state[5] and width to state[6]; the value in state[4] starts at 0.
	 */
	public static Vector createSlider(int id, Vector bar, Vector knob, int count, int width)
	{
		Vector node;
		int[] state = (int[]) (node = createTyped(4, id)).elementAt(0);
		state[5] = count;
		state[6] = width;
		node.addElement(bar);
		node.addElement(knob);
		return node;
	}

	/**
	 * Wraps a layer as a type 5 item, drawn at its own coordinates and blinking while selected.
	 */
	public static Vector createWrapper(Vector layer, int id)
	{
		Vector node;
		(node = createTyped(5, id)).addElement(layer);
		return node;
	}
}
