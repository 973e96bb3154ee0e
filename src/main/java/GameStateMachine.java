import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game-state manager: handles state transitions and the enter/exit logic
 * of each state.
 */
public class GameStateMachine
{
    // =========================================================================
    // STATE IDENTIFICATION BYTES
    // =========================================================================
    // -------------------------------------------------------------------------
    // NO STATE
    // -------------------------------------------------------------------------
    static final byte STATE_NONE = 0x00;
    // -------------------------------------------------------------------------
    // TEXT SCREEN STATES  (0x01 – 0x0f)
    // -------------------------------------------------------------------------
    static final byte STATE_SPLASH       = 0x01;
	/**
	 * STATE_INIT shares 0x01 with STATE_SPLASH and serves as the lower bound of the text-screen
	 * range in the >= tests.
	 */
	static final byte STATE_INIT         = 0x01;
    static final byte STATE_LOADING         = 0x02;

    static final byte STATE_MENU_A       = 0x03;
    /**
     * STATE_MENU_B to STATE_MENU_E are the text screens of map nodes 0–3.
     */
    static final byte STATE_MENU_B       = 0x04;
    static final byte STATE_MENU_C       = 0x05;
    static final byte STATE_MENU_D       = 0x06;
    static final byte STATE_MENU_E       = 0x07;
    static final byte STATE_MENU_F       = 0x08;
    static final byte STATE_MENU_G       = 0x09;

    // -------------------------------------------------------------------------
    // LIST-MENU STATES  (0x10 – 0x1f)
    // -------------------------------------------------------------------------
    static final byte STATE_GAME         = 0x10;
    /**
     * Range-start aliases (STATE_GAME, STATE_SCREEN_A, STATE_INTRO) equal another constant. A
     * switch can use only one name of each pair as a case label.
     */
    static final byte STATE_GAME_START   = 0x10;
    static final byte STATE_PAUSE        = 0x11;
    static final byte STATE_RESUME       = 0x12;
    static final byte STATE_OPTIONS      = 0x13;
    static final byte STATE_HELP         = 0x14;
    static final byte STATE_ABOUT        = 0x15;
    static final byte STATE_SCORES       = 0x16;
    // -------------------------------------------------------------------------
    // MESSAGE SCREEN STATES  (0x20 – 0x2f)
    // -------------------------------------------------------------------------
    static final byte STATE_SCREEN_A     = 0x20;
	static final byte STATE_SCREEN_B     = 0x20;
	static final byte STATE_SCREEN_C     = 0x21;
	static final byte STATE_SCREEN_D     = 0x22;
	static final byte STATE_SCREEN_E     = 0x23;

    // -------------------------------------------------------------------------
    // FULL-SCREEN STATES  (0x60 – 0x7f)
    // -------------------------------------------------------------------------
    static final byte STATE_INTRO        = 0x60;
	static final byte STATE_INTRO_START        = 0x60;  // Splash screen
	static final byte STATE_CREDITS        = 0x61;
    static final byte STATE_LEVEL        = 0x62;  // Map screen
    static final byte STATE_LEVEL_SELECT = 0x63;
	static final byte STATE_LEVEL_START = 0x64;

    // -------------------------------------------------------------------------
    // EXIT
    // -------------------------------------------------------------------------
    static final byte STATE_EXIT         = 0x7F;  // Ends the MIDlet

    // -------------------------------------------------------------------------
    // SPECIAL ACTIONS  (negative values in state flow)
    //
    // Negative targets are resolved to real states by nextFromInput()
    // when the transition runs.
    // -------------------------------------------------------------------------
    static final byte KEY_SOFT_LEFT  = -0x01;
    /**
     * Negative values pass requestState(), which rejects only STATE_NONE and the current state.
     * Each one used as a target needs a case in nextFromInput(), else currentState becomes
     * negative and no handler runs.
     */
    static final byte KEY_SOFT_RIGHT = -0x02;
    static final byte KEY_UP         = -0x03;
    static final byte KEY_DOWN       = -0x04;
    static final byte KEY_LEFT       = -0x05;
    static final byte KEY_RIGHT      = -0x06;
    static final byte KEY_FIRE       = -0x07;
    static final byte KEY_BACK       = -0x08;

    // =========================================================================
    // MENU NAVIGATION TABLE
    // =========================================================================
    // One row per list-menu state (row = state - STATE_GAME); each entry is
    // the target state of one menu item. Negative targets are special actions.
    // -------------------------------------------------------------------------
    private static final byte[][] menuTargets = {
        // 0x10
        { KEY_BACK, STATE_PAUSE, STATE_RESUME, STATE_EXIT },
        // 0x11
        { STATE_SCREEN_E, STATE_SPLASH, STATE_LOADING, STATE_GAME },
        // 0x12
        { STATE_MENU_B, STATE_MENU_C, STATE_MENU_D, STATE_MENU_E, STATE_MENU_G, STATE_MENU_A, STATE_GAME },
        // 0x13
        { KEY_SOFT_LEFT, KEY_SOFT_LEFT, KEY_SOFT_LEFT },
        // 0x14
        { STATE_CREDITS, STATE_SCORES, STATE_SPLASH, KEY_FIRE, KEY_UP, KEY_DOWN },
        // 0x15
        { KEY_SOFT_LEFT, STATE_GAME },
        // 0x16
        { KEY_LEFT, STATE_HELP, KEY_RIGHT },
    };

    static final int ITEM_COUNT = 3;


    // =========================================================================
    // STATIC CONSTANTS
    // =========================================================================

    /** Number of ticks a state transition takes. */
    public static final int MAX_FRAMES = 8;

    /** State value that ends the MIDlet. */
    public static final byte EXIT_CODE = STATE_EXIT;

    // =========================================================================
    // STATE FIELDS
    // =========================================================================
    static byte    currentState     = STATE_NONE;
    static byte    pendingState     = STATE_NONE;
    /**
     * Counts from 0 up to MAX_FRAMES + 1 before the switch and back down to 0 after it.
     */
    static byte    transitionTicks  = 0;
    static boolean transitionPending = false;
    /**
     * When set, the count-down after the switch is skipped.
     */
    private static boolean holdTransition = false;
    // Reset to -1 on every state entry
    static byte scrollStep = -1;

	static final void resetToSplash()
	{
		// Not animated, so the splash is entered on the first tick.
		requestState(STATE_INTRO_START, false, true);
	}

    // =========================================================================
    // PUBLIC API
    // =========================================================================

    /**
	 * Requests a state transition to the target state.
	 * Ignored while another transition is running, or if the target is the
	 * current state or STATE_NONE.
	 * If animated=true, the transition counter starts at 0 and counts up.
	 * If animated=false, it starts at MAX_FRAMES and the switch happens on the next tick.
	 */
	public static final void requestState(byte cmd, boolean animated, boolean release)
	{

		// While a transition runs, every further request is dropped. The first request wins until
		// transitionPending clears.
		if (transitionPending) {
			return;
		}

		if (cmd == currentState || cmd == STATE_NONE) {
			return;
		}

		pendingState  = cmd;
		// A non-animated request starts at 8, so the next updateTransition() reaches 9 and
		// switches. An animated one takes nine calls to switch.
		transitionTicks = animated ? (byte) 0 : (byte) MAX_FRAMES;
		// release=false sets holdTransition, which ends the transition at the switch instead of
		// after a nine-tick count-down.
		holdTransition = !release;
		transitionPending = true;
	}
    /**
     * Run the enter routine for the current state.
     * Called immediately after state assignment in updateTransition().
     */
    private static final void enterState()
    {
        // Entry-relative timers, such as the 75-frame splash timeout and drawCursor(), count from
        // here.
        MenuController.frameCount = 0;

        scrollStep = -1;
        // Presses made during the transition are dropped.
        MenuController.clearKeys();

        int uiMode = 0;

        // Any Throwable, such as a missing image resource, ends the routine silently. finally
        // still applies whatever uiMode was set before the failure; for STATE_LEVEL that is 3, set
        // before the map image load.
        try {


            if (currentState >= STATE_INTRO) {
                // =============================================================
                // FULL-SCREEN STATE ENTER
                // =============================================================
                switch (currentState) {
                    case STATE_INTRO_START: {
                        // Splash screen with auto-advance
                        ScreenRenderer.mapImage = Image.createImage("/splash.png");
                        MenuController.pendingState = STATE_GAME;
                        break;
                    }

                    case STATE_CREDITS: {
                        uiMode = Game.musicOn ? 4 : 4;
                        Board.shakeTimer = -1;
                        Walker.assignSegments();
                        break;
                    }

                    case STATE_LEVEL: {
                        // Map screen — load stage data and map image
                        if(ScreenRenderer.mapImage == null) {
                        	ScreenRenderer.requestRepaint((byte) 10);
                        	// Start on the current stage; a return from a node's text screen keeps
                        	// the map image and the node that exitState() selected.
                        	MenuController.selectedIndex = Game.stage;
                        }
                        // A stage outside the map's node range starts on node 0.
                        if (MenuController.selectedIndex < 0 || MenuController.selectedIndex >= ScreenRenderer.mapNodes.length) {
                            MenuController.selectedIndex = 0;
                        }
                        uiMode = 3;
                        Game.unloadStage();
                        // The map image is loaded only when absent. Returning from a node's text
                        // screen keeps it, since exitState() spares it when STATE_LEVEL is the
                        // target.
                        if(ScreenRenderer.mapImage == null) {
                        	ScreenRenderer.requestRepaint((byte) 40);
	                        ScreenRenderer.mapImage = Image.createImage("/map.png");
	                        ScreenRenderer.requestRepaint((byte) 127);
                        }
                        // Entry 16 follows the text-screen entries 7–15.
                        Game.loadStrings("/t", 16);
                        break;
                    }

                    case STATE_LEVEL_SELECT:
                    case STATE_LEVEL_START: {
                        uiMode = 6;
                        // KEY_DOWN resolves to STATE_SCREEN_D or STATE_ABOUT in nextFromInput().
                        MenuController.pendingState = Game.isGameOver()
                                ? KEY_DOWN
                                : STATE_CREDITS;
                        break;
                    }

                    default:
                        break;
                }
            } else if (currentState >= STATE_SCREEN_A) {
                // =============================================================
                // MESSAGE SCREEN ENTER
                // =============================================================
                uiMode = 6;
                switch (currentState) {
                // STATE_SCREEN_B shares this value, so it also continues to STATE_GAME.
                case STATE_SCREEN_A:
                    MenuController.pendingState = STATE_GAME;
                    break;
                case STATE_SCREEN_C:
                    MenuController.pendingState = STATE_SCREEN_A;
                    break;
                case STATE_SCREEN_D:
                    MenuController.pendingState = STATE_ABOUT;
                    break;
                case STATE_SCREEN_E:
                    MenuController.pendingState = STATE_PAUSE;
                    Game.score = Game.bestScore;
                    Game.addScore(0);
                    break;
                default:
                    break;
                }
            } else if (currentState >= STATE_GAME) {
                // =============================================================
                // LIST-MENU STATE ENTER
                // =============================================================
                uiMode = 1;
                // Set up menu items
                MenuController.setItems(menuTargets[currentState - STATE_GAME], -1);
                // Load menu item labels
                Game.loadStrings("/t", currentState - STATE_GAME);
                // Preselect the second item
                if (currentState == STATE_SCORES) {
                    MenuController.selectedIndex = 1;
                }
            } else if (currentState >= STATE_INIT) {
                // =============================================================
                // TEXT SCREEN ENTER
                // =============================================================
                uiMode = 2;
                ScreenRenderer.scrollOffset = 0;
                // Load the text for the screen
                Game.loadWrappedText("/t", currentState - STATE_INIT + 7, ScreenRenderer.innerWidth);

                switch (currentState) {
				case STATE_LOADING: {
                        String version = ((MIDlet) Ribbix.instance)
                                .getAppProperty("MIDlet-Version");
                        // A missing MIDlet-Version attribute shows as "1.00".
                        if (version == null) version = "1.00";
                        // exitState() nulls menuLines on every leave. If it is still null
                        // here, the access throws and the catch ends the routine with uiMode 2.
                        ScreenRenderer.menuLines[ScreenRenderer.menuLines.length - 2] = version;
                        break;
                    }
				case STATE_MENU_F:
                    MenuController.pendingState = STATE_LEVEL;
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            return;
        } finally {
            MenuController.canvas.setState((byte) uiMode);
        }
    }

    /**
     * Run the leave routine for the current state.
     * Called before state assignment in updateTransition().
     */
    private static final void exitState()
    {
        // This is the default confirm target. Screens whose enter routine sets none return to the
        // state they came from, so text screen STATE_SPLASH picked from STATE_HELP returns to
        // STATE_HELP.
        MenuController.pendingState = currentState;
        ScreenRenderer.menuLines = null;

        // Free the map image unless leaving or entering STATE_LEVEL
        if (ScreenRenderer.mapImage != null
                && currentState != STATE_LEVEL
                && pendingState != STATE_LEVEL) {
            // This runs before nextFromInput(), so a special-action target is still negative here.
            // KEY_BACK resolves to STATE_LEVEL but still frees the image.
            ScreenRenderer.mapImage = null;
            Game.collectGarbage();
        }

        switch (currentState) {
            case STATE_MENU_B:
            case STATE_MENU_C:
            case STATE_MENU_D:
            case STATE_MENU_E:
                // Back to the map: select the node of this screen
                if (pendingState == STATE_LEVEL) {
                    // This is the inverse of the node-to-screen mapping in
                    // MenuController.handleMenuInput().
                    MenuController.selectedIndex = currentState - STATE_MENU_B;
                }
                break;

            case STATE_GAME:
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_CREDITS:
                // Reset menu selection cursor
                MenuController.selectedIndex = 0;
                break;

            case STATE_SCORES:
                // Save unless the target is a special action
                if (pendingState > 0) {
                    // Negative here means a special action not yet resolved.
                    Game.saveProgress();
                }
                break;

            case STATE_OPTIONS:
                // Store the chosen index and save
                Game.difficulty = (byte) MenuController.selectedIndex;
                Game.saveProgress();
                break;

            case STATE_PAUSE:
                if (pendingState == STATE_GAME) {
                    MenuController.selectedIndex = 1;
                }
                break;

            case STATE_RESUME:
                if (pendingState == STATE_GAME) {
                    MenuController.selectedIndex = 2;
                }
                break;

            case STATE_LEVEL: {
                if (pendingState == STATE_GAME) {
                    ScreenRenderer.mapImage = null;
                    Game.collectGarbage();
                    MenuController.selectedIndex = 0;
                } else if (pendingState == STATE_OPTIONS) {
                    // Store the selected stage
                    ScreenRenderer.mapImage = null;
                    Game.collectGarbage();
                    Game.stage = (byte) MenuController.selectedIndex;
                    Game.loadStage();
                    // Preselects the stored difficulty in STATE_OPTIONS, since setItems() keeps
                    // the selection.
                    MenuController.selectedIndex = Game.difficulty;
                }
                break;
            }

            default:
                break;
        }
    }

    // =========================================================================
    // TRANSITION ANIMATION
    // =========================================================================

    /**
     * Runs the transition counter.
     * Called from MenuController.tick() every frame.
     */
    static final void updateTransition()
    {
        // Counts up while a different state is pending and down once it has been entered. An
        // animated request switches on call 9 and counts back to 0 over calls 10–18.
        if (currentState == pendingState) {
            transitionTicks--;
        } else {
            transitionTicks++;
        }
        // Check if transition animation is complete (all frames elapsed)
		if (transitionTicks > MAX_FRAMES) {
			exitState();
			// Negative pending state means a special action — resolve it first
			if (pendingState < 0) {
				// Runs after exitState() and before the assignment, so currentState never takes a
				// negative value that has a case here.
				nextFromInput();
			}
			currentState = pendingState;
			// The exit state gets no enter routine and the transition stays pending.
			// MenuController.tick() ends the MIDlet.
			if (pendingState == EXIT_CODE) return;
			enterState();
			ScreenRenderer.layoutScreen();     // Re-layout for new state
			// Restarts the loop's timestamp after the enter routine, which may load images.
			Ribbix.gameThread.lastTick = System.currentTimeMillis();
			ScreenRenderer.waiting = false;
			// Zero lets the check below clear the request in this same call.
			if(holdTransition) transitionTicks = 0;
		}

        // Transition finished: clear the pending request
        if (transitionTicks <= 0) {
            pendingState = STATE_NONE;
            transitionPending = false;
        }
    }

    /**
     * Resolves negative special-action constants into actual target states.
     * Called during updateTransition() when the destination is negative.
     */
    private static final void nextFromInput()
    {
        switch (pendingState) {

            case KEY_BACK:
                pendingState = STATE_LEVEL;
                break;

            // Text screen of the current stage
            case KEY_FIRE:
                // Same node-to-screen mapping as the map's back key, with the current stage as the
                // node.
                pendingState = (byte) (STATE_MENU_B + Game.stage);
                break;

            // Toggle sound (notes and vibration)
            case KEY_RIGHT:
                Game.soundOn = !Game.soundOn;
                pendingState = STATE_SCORES;
                MenuController.selectedIndex = 2;
                break;

            // Toggle music
            case KEY_LEFT:
                Game.musicOn = !Game.musicOn;
                Board.redraw = Game.musicOn;
                pendingState = STATE_SCORES;
                MenuController.selectedIndex = 2;
                break;

            case KEY_DOWN:
                pendingState = Game.checkNewBest()
                        ? STATE_SCREEN_D
                        : STATE_ABOUT;
                break;

            case KEY_UP:
                Game.loseLife();
                pendingState = STATE_LEVEL_START;
                break;

            case KEY_SOFT_RIGHT:
                if (Game.advanceLevel()) {
                    pendingState = STATE_LEVEL_SELECT;
                    break;
                }
                pendingState = Game.checkNewBest()
                        ? STATE_SCREEN_C
                        : STATE_SCREEN_A;
                break;

            case KEY_SOFT_LEFT:
                if (Game.loadStage()) {
                    Game.resetGame();
                    pendingState = STATE_CREDITS;
                } else {
                    // A false result from loadStage() goes to STATE_MENU_F, whose confirm leads to
                    // STATE_LEVEL.
                    pendingState = STATE_MENU_F;
                }
                break;

        }
    }


}
