import javax.microedition.lcdui.Graphics;

public class MenuController
{

	// =========================================================================
	// STATE
	// =========================================================================

	/** Global frame counter — incremented every update() and tick(). Used for timing. */
	static int frameCount = 0;

	/** Reference to the canvas for state commands. */
	static GameCanvas canvas;

	static int initialLimit = Integer.MAX_VALUE;

	/** State to transition to when user presses OK / idle timeout. */
	static byte confirmState = 0;

	// =========================================================================
	// MENU NAVIGATION STATE
	// =========================================================================

	/** Index of the last (bottom) menu item. Used for looping up/down. */
	static int lastIndex = 0;

	/** Currently selected menu item index. */
	static int selectedIndex = 0;

	/** Menu item target state IDs array (one byte per item). */
	static byte[] itemBytes = null;

	/**
	 * Animation timers for each menu item (0–256 range).
	 * Selected item grows toward 256. Deselected items shrink toward 0.
	 */
	static int[] itemTimers = new int[6];

	// =========================================================================
	// KEY CONSTANTS
	// =========================================================================

	static final int DIR_UP       = 0;
	static final int DIR_DOWN     = 1;
	static final int DIR_LEFT     = 2;
	static final int DIR_RIGHT    = 3;
	static final int ACTION_FIRE  = 4;
	static final int ACTION_BACK  = 5;

	/** Set when a key is pressed; cleared after every update(). */
	static boolean[] keyHeld = new boolean[6];

	/** Set when a key is pressed; cleared when it is released. */
	static boolean[] keyPressed = new boolean[6];

	// =========================================================================
	// INITIALIZATION
	// =========================================================================

	/**
	 * Set up menu items for the current screen.
	 *
	 * @param items  array of state IDs for each menu item
	 * @param limit  index of the last selectable item
	 * (negative = use items.length - 1)
	 */
	public static final void setItems(byte[] items, int limit)
	{
		// items must be non-null. The array is kept by reference, not copied, so later changes to
		// it show in the menu.
		itemBytes = items;
		// A negative limit means "all items"
		lastIndex = (limit < 0) ? (itemBytes.length - 1) : limit;

		// Reset item timers if array is already large enough, else allocate
		if (itemTimers == null || itemTimers.length < itemBytes.length) {
			// itemTimers only grows. A shorter menu keeps the longer array with every slot zeroed;
			// the seven-item row of state 0x12 replaces the initial six-slot array.
			itemTimers = new int[itemBytes.length];
		} else {
			for (int i = 0; i < itemTimers.length; i++) {
				itemTimers[i] = 0;
			}
		}
	}

	// =========================================================================
	// MAIN UPDATE — state dispatch
	// =========================================================================

	/**
	 * Handles input for the current state.
	 * Dispatches to state-specific handlers based on current state.
	 */
	public static final boolean update()
	{
		// frameCount is counted by both update() and tick(), and enterState() resets it to 0.
		// Frame thresholds below therefore count calls since the state was entered.
		frameCount++;

		// Branches test lower bounds from the highest range down. Reordering them would let a
		// lower >= test catch higher states. STATE_NONE and negative states match none and get no
		// input handling.
		if (GameStateMachine.currentState >= GameStateMachine.STATE_FULL_SCREENS) {
			// Full-screen states
			switch (GameStateMachine.currentState) {
				case GameStateMachine.STATE_SPLASH:
					// Timed splash before auto-advancing
					if (GameStateMachine.transitionTicks == Byte.MIN_VALUE) {
						Game.startGame();
					}
					// Auto-advance once frameCount passes 75 since entry, or earlier on fire or
					// back.
					confirmIfPressedOrAfter(75);
					break;

				case GameStateMachine.STATE_PLAY:
					Board.update();
					break;

				case GameStateMachine.STATE_MAP:
					handleMapInput();
					break;

				// Reached by STATE_LEVEL_DONE and STATE_LIFE_LOST.
				default:
					// Other full-screen states — confirm to continue
					confirmIfPressed();
					drawEffect();
					Board.updateShake();
					break;
			}
		} else if (GameStateMachine.currentState >= GameStateMachine.STATE_MESSAGES) {
			// Message screens: fire or back to continue
			confirmIfPressed();
		} else if (GameStateMachine.currentState >= GameStateMachine.STATE_LIST_MENUS) {
			// Vertical menu navigation
			navigateMenu();
		} else if (GameStateMachine.currentState >= GameStateMachine.STATE_TEXT_SCREENS) {
			// Text screens: adjust + confirm
			scrollText();
			confirmIfPressed();
		}

		// Clear held keys between frames — they are set again by pressKey()
		for (int i = 0; i < keyHeld.length; i++) {
			keyHeld[i] = false;
		}
		return true;
	}

	/**
	 * Tick the current state. Returns false once the exit state is reached.
	 */
	public static final boolean tick()
	{
		frameCount++;

		// The transition runs before keys are cleared. Any press not consumed by update() before
		// this tick is dropped.
		GameStateMachine.updateTransition();

		// Clear key state after transition update
		clearKeys();

		// This range covers message screens (0x20–0x5f) as well as list menus. List menus also run
		// updateItemTimers() from navigateMenu().
		if (GameStateMachine.currentState >= GameStateMachine.STATE_LIST_MENUS &&
			GameStateMachine.currentState < GameStateMachine.STATE_FULL_SCREENS) {
			updateItemTimers();
		} else if (GameStateMachine.currentState == GameStateMachine.STATE_LIFE_LOST
				|| GameStateMachine.currentState == GameStateMachine.STATE_LEVEL_DONE) {
			Board.updateShake();
			drawEffect();
		}

		// Check for exit state
		if (GameStateMachine.currentState == GameStateMachine.EXIT_CODE) {
			// updateTransition() skips enterState() for the exit state, so this is the only
			// handling it gets.
			Ribbix.gameThread.stopLoop();
			Ribbix.instance.notifyDestroyed();
			return false;
		}
		return true;
	}
	// =========================================================================
	// MENU INPUT HANDLERS
	// =========================================================================

	/**
	 * Handle input for the map screen node navigation.
	 * Called during STATE_MAP.
	 */
	private static final void handleMapInput()
	{
		// Fire: the last node leads to STATE_MAIN_MENU, the others to STATE_DIFFICULTY_MENU
		if (keyHeld[ACTION_FIRE]) {
			// Fire returns at once, so direction keys in the same frame are ignored. Back does not
			// return.
			if (selectedIndex == ScreenRenderer.mapNodes.length - 1) {
				GameStateMachine.requestState(GameStateMachine.STATE_MAIN_MENU, true, true);
			} else {
				GameStateMachine.requestState(GameStateMachine.STATE_DIFFICULTY_MENU, true, true);
			}
			return;
		}
		// Back: open the text screen of the selected node
		if (keyHeld[ACTION_BACK] && selectedIndex != ScreenRenderer.mapNodes.length - 1) {
			// Node i opens state STATE_STAGE_TEXT_1 + i, so node 2 gives 0x06. exitState() maps it
			// back with currentState - STATE_STAGE_TEXT_1.
			GameStateMachine.requestState((byte) (GameStateMachine.STATE_STAGE_TEXT_1 + selectedIndex), true, true);
		}

		// Process navigation key
		if (keyHeld[DIR_UP]) {
			// Columns 2–5 of a node row hold its up, down, left and right neighbours; columns 0
			// and 1 hold its x and y.
			moveTo((byte) 2);
		} else if (keyHeld[DIR_DOWN]) {
			moveTo((byte) 3);
		} else if (keyHeld[DIR_LEFT]) {
			moveTo((byte) 4);
		} else if (keyHeld[DIR_RIGHT]) {
			moveTo((byte) 5);
		}

		// Count down the move animation timer
		if (itemTimers[0] >= 0) {
			// itemTimers[0] doubles as the move countdown here. It is 31 after a move and stops at
			// -1.
			itemTimers[0]--;
		}
	}

	/**
	 * Move to an adjacent map node.
	 */
	private static final void moveTo(byte direction)
	{
		// Don't move if the edge leads back to the same node
		if (ScreenRenderer.mapNodes[selectedIndex][direction] == selectedIndex) return;
		// Blend the origin if the previous move is still animating
		if (itemTimers[0] > 0) {
			// A move started while the previous one is still counting down passes the old origin
			// through scaleCoord with the current node's coordinates, instead of taking them
			// directly.
			ScreenRenderer.originX = ScreenRenderer.scaleCoord(ScreenRenderer.originX, ScreenRenderer.mapNodes[selectedIndex][0]);
			ScreenRenderer.originY = ScreenRenderer.scaleCoord(ScreenRenderer.originY, ScreenRenderer.mapNodes[selectedIndex][1]);
		} else {
			ScreenRenderer.originX = ScreenRenderer.mapNodes[selectedIndex][0];
			ScreenRenderer.originY = ScreenRenderer.mapNodes[selectedIndex][1];
		}
		itemTimers[0] = 31;
		// Neighbour entries are node indexes and must be valid rows of mapNodes.
		selectedIndex = ScreenRenderer.mapNodes[selectedIndex][direction];
	}

	/**
	 * Draw the animated cursor ripple and crosshair lines.
	 */
	private static final void drawEffect()
	{
		boolean isGameMode = (GameStateMachine.currentState == GameStateMachine.STATE_LEVEL_DONE);
		Graphics gfx = ScreenRenderer.overlayGraphics;

		// Color intensity grows with elapsed time
		int elapsed = frameCount - (isGameMode ? 99 : 0);
		// In STATE_LEVEL_DONE the effect starts 99 frames after entry. alpha grows by 4 per
		// frame and is clamped to 255, so elapsed 40 gives 160.
		int alpha = elapsed << 2;
		if (alpha > 255) alpha = 255;

		int color = isGameMode
				? (alpha + ((alpha << 16) + 65280))
				: (255 - alpha << 16);
		gfx.setColor(color);

		// Ripple radius grows with elapsed time
		// The radius grows 2 pixels per frame on screens narrower than 140 pixels, else 4.
		int bitShift = (ScreenRenderer.screenWidth < 140) ? 1 : 2;
		int cursorRadius = elapsed << bitShift;
		// Returns before translate(), so no translation is left to undo. With shift 2 this happens
		// from elapsed 201.
		if (cursorRadius > 800) return;
		int cursorDiameter = cursorRadius << 1;
		int cursorOffset = -cursorRadius;
		// itemTimers[0] and [1] give the centre and itemTimers[2] the shape. Shape values outside
		// 0–4 draw nothing.
		gfx.translate(itemTimers[0], itemTimers[1]);

		switch (itemTimers[2]) {
			case 0:
				// Two rotating arcs
				if (frameCount < 100) break;
				gfx.drawArc(cursorOffset, cursorOffset,
						cursorDiameter, cursorDiameter,
						(Game.score - cursorOffset) % 360,
						cursorDiameter * 2 / 3);
				gfx.drawArc(cursorOffset, cursorOffset,
						cursorDiameter, cursorDiameter,
						(Game.score - cursorOffset + 180) % 360,
						cursorDiameter * 2 / 3);
				break;

			case 1:
				// Expanding rectangle
				gfx.drawRect(cursorOffset, cursorOffset, cursorDiameter, cursorDiameter);
				break;

			case 2: {
				// Four arcs around the center
				int halfSize = -cursorOffset;
				int angle = halfSize >> 1;
				gfx.drawArc(-halfSize, -halfSize, halfSize, halfSize, angle >> 1, angle << 1);
				gfx.drawArc(halfSize, -halfSize, halfSize, halfSize, angle >> 1, angle << 1);
				gfx.drawArc(halfSize, halfSize, halfSize, halfSize, angle >> 1, angle << 1);
				gfx.drawArc(-halfSize, halfSize, halfSize, halfSize, angle >> 1, angle << 1);
				break;
			}

			case 3:
				// 4-quadrant arc cross-hair
				gfx.drawArc(cursorOffset, cursorOffset, cursorDiameter, cursorDiameter, 35, cursorOffset >> 1);
				gfx.drawArc(cursorOffset, cursorOffset, cursorDiameter, cursorDiameter, 125, cursorOffset >> 1);
				gfx.drawArc(cursorOffset, cursorOffset, cursorDiameter, cursorDiameter, 215, cursorOffset >> 1);
				gfx.drawArc(cursorOffset, cursorOffset, cursorDiameter, cursorDiameter, 305, cursorOffset >> 1);
				break;

			case 4:
				// Diamond outline
				gfx.drawLine(cursorOffset, 0, 0, -cursorOffset);
				gfx.drawLine(0, -cursorOffset, -cursorOffset, 0);
				gfx.drawLine(-cursorOffset, 0, 0, cursorOffset);
				gfx.drawLine(0, cursorOffset, cursorOffset, 0);
				break;
		}
		// Resets translation to the origin outright rather than undoing only the translate above.
		gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
	}

	// =========================================================================
	// SHARED INPUT HELPERS
	// =========================================================================

	/**
	 * Requests the pending state if fire or back was pressed this frame.
	 */
	private static final void confirmIfPressed()
	{
		if (keyHeld[ACTION_FIRE] || keyHeld[ACTION_BACK]) {
			// requestState ignores the request if confirmState equals the current state or
			// STATE_NONE.
			GameStateMachine.requestState(confirmState, true, true);
		}
	}

	/**
	 * Requests the pending state if fire or back was pressed OR if the timeout was exceeded.
	 * Used by the splash screen for auto-advance + skip capability.
	 */
	private static final void confirmIfPressedOrAfter(int thresholdFrames)
	{
		if (keyHeld[ACTION_FIRE] || keyHeld[ACTION_BACK]
				|| frameCount > thresholdFrames) {
			GameStateMachine.requestState(confirmState, true, true);
		}
	}

	/**
	 * Scrolls the text screen with the up/down keys.
	 */
	private static final void scrollText()
	{
		if (keyHeld[DIR_UP]) {
			// Up lowers the value. No range is enforced here.
			ScreenRenderer.scrollOffset -= ScreenRenderer.textScrollStep;
		}
		if (keyHeld[DIR_DOWN]) {
			ScreenRenderer.scrollOffset += ScreenRenderer.textScrollStep;
		}
	}

	/**
	 * Handles vertical navigation (up/down) in the item menu.
	 * Selects the item and starts the selection animation timer.
	 */
	private static final void navigateMenu()
	{
		if (keyHeld[DIR_UP]) {
			selectedIndex--;
		}
		if (keyHeld[DIR_DOWN]) {
			selectedIndex++;
		}

		// Loop menu selection (wrap around)
		if (selectedIndex > lastIndex) {
			selectedIndex = 0;
		} else if (selectedIndex < 0) {
			selectedIndex = lastIndex;
		}

		// Update the animation timers (selected grows, others shrink)
		updateItemTimers();

		// Select menu item and trigger state transition
		if ((keyHeld[ACTION_FIRE] || keyHeld[ACTION_BACK]) && selectedIndex < itemBytes.length) {
			GameStateMachine.requestState(itemBytes[selectedIndex], true, true);
		}
	}

	private static final void updateItemTimers()
	{
		if (itemTimers == null) return;

		for (int i = 0; i < itemTimers.length; i++) {
			if (selectedIndex == i) {
				// Grow selected item
				if (itemTimers[i] < 256) {
					// From 0, eight steps of 32 land on 256 exactly. An overshoot is set back to
					// 256 on the next call.
					itemTimers[i] += 32;
				} else {
					itemTimers[i] = 256;
				}
			} else if (itemTimers[i] > 0) {
				// Shrink unselected items
				itemTimers[i] -= 16;
			} else {
				// Unselected timers drop 16 per call, taking 16 calls from 256 to 0. A value that
				// dips below 0 is reset here on the next call.
				itemTimers[i] = 0;
			}
		}
	}

	// =========================================================================
	// KEY HANDLING
	// =========================================================================

	/** Mark a key as pressed. Also sets the held state. */
	static final void pressKey(int key)
	{
		// Clear directional keys (so only one direction at a time)
		for (int i = 0; i < 4; i++) keyPressed[i] = false;
		// Only directional pressed flags are cleared first, so one direction is marked pressed at
		// a time. key must be 0–5.
		keyHeld[key] = true;
		keyPressed[key] = true;
	}

	/** Clear the pressed state for a key (the held state is cleared by update()). */
	static final void releaseKey(int key)
	{
		keyPressed[key] = false;
	}

	/** Clear all key states. */
	static final void clearKeys()
	{
		for (int i = 0; i < keyPressed.length; i++) {
			keyPressed[i] = false;
			keyHeld[i]    = false;
		}
	}
}
