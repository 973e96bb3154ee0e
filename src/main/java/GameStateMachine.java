import javax.microedition.lcdui.Image;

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
    static final byte STATE_NONE             = 0x00;
    // -------------------------------------------------------------------------
    // TEXT SCREEN STATES  (0x01 – 0x0f)
    // -------------------------------------------------------------------------
    static final byte STATE_HOW_TO_PLAY      = 0x01;
	/**
	 * STATE_TEXT_SCREENS shares 0x01 with STATE_HOW_TO_PLAY and serves as the lower bound of the
	 * text-screen range in the >= tests.
	 */
	static final byte STATE_TEXT_SCREENS     = 0x01;
    static final byte STATE_ABOUT            = 0x02;

    static final byte STATE_SCORING          = 0x03;
    /**
     * STATE_STAGE_TEXT_1 to STATE_STAGE_TEXT_4 are the text screens of map nodes 0–3.
     */
    static final byte STATE_STAGE_TEXT_1     = 0x04;
    static final byte STATE_STAGE_TEXT_2     = 0x05;
    static final byte STATE_STAGE_TEXT_3     = 0x06;
    static final byte STATE_STAGE_TEXT_4     = 0x07;
    static final byte STATE_STAGE_MISSING    = 0x08;
    static final byte STATE_CONTROLS         = 0x09;

    // -------------------------------------------------------------------------
    // LIST-MENU STATES  (0x10 – 0x1f)
    // -------------------------------------------------------------------------
    static final byte STATE_MAIN_MENU        = 0x10;
    /**
     * Range-start aliases (STATE_LIST_MENUS, STATE_MESSAGES, STATE_FULL_SCREENS) equal another
     * constant. A switch can use only one name of each pair as a case label.
     */
    static final byte STATE_LIST_MENUS       = 0x10;
    static final byte STATE_INFO_MENU        = 0x11;
    static final byte STATE_HELP_MENU        = 0x12;
    static final byte STATE_DIFFICULTY_MENU  = 0x13;
    static final byte STATE_PAUSE_MENU       = 0x14;
    static final byte STATE_GAME_OVER_MENU   = 0x15;
    static final byte STATE_SETTINGS_MENU    = 0x16;
    // -------------------------------------------------------------------------
    // MESSAGE SCREEN STATES  (0x20 – 0x2f)
    // -------------------------------------------------------------------------
    static final byte STATE_GAME_WON         = 0x20;
	static final byte STATE_MESSAGES         = 0x20;
	static final byte STATE_GAME_WON_BEST    = 0x21;
	static final byte STATE_GAME_OVER_BEST   = 0x22;
	static final byte STATE_BEST_SCORE       = 0x23;

    // -------------------------------------------------------------------------
    // FULL-SCREEN STATES  (0x60 – 0x7f)
    // -------------------------------------------------------------------------
    static final byte STATE_FULL_SCREENS     = 0x60;
	static final byte STATE_SPLASH           = 0x60;  // Splash screen
	static final byte STATE_PLAY             = 0x61;
    static final byte STATE_MAP              = 0x62;  // Map screen
    static final byte STATE_LEVEL_DONE       = 0x63;
	static final byte STATE_LIFE_LOST        = 0x64;

    // -------------------------------------------------------------------------
    // EXIT
    // -------------------------------------------------------------------------
    static final byte STATE_EXIT             = 0x7F;  // Ends the MIDlet

    // -------------------------------------------------------------------------
    // SPECIAL ACTIONS  (negative values in state flow)
    //
    // Negative targets are resolved to real states by resolveAction()
    // when the transition runs.
    // -------------------------------------------------------------------------
    static final byte ACTION_START_STAGE     = -0x01;
    /**
     * Negative values pass requestState(), which rejects only STATE_NONE and the current state.
     * Each one used as a target needs a case in resolveAction(), else currentState becomes
     * negative and no handler runs.
     */
    static final byte ACTION_LEVEL_DONE      = -0x02;
    static final byte ACTION_LOSE_LIFE       = -0x03;
    static final byte ACTION_GAME_OVER       = -0x04;
    static final byte ACTION_TOGGLE_AUTO_CUT = -0x05;
    static final byte ACTION_TOGGLE_SOUND    = -0x06;
    static final byte ACTION_STAGE_TEXT      = -0x07;
    static final byte ACTION_MAP             = -0x08;

    // =========================================================================
    // MENU NAVIGATION TABLE
    // =========================================================================
    // One row per list-menu state (row = state - STATE_LIST_MENUS); each entry is
    // the target state of one menu item. Negative targets are special actions.
    // -------------------------------------------------------------------------
    private static final byte[][] menuTargets = {
        // 0x10
        { ACTION_MAP, STATE_INFO_MENU, STATE_HELP_MENU, STATE_EXIT },
        // 0x11
        { STATE_BEST_SCORE, STATE_HOW_TO_PLAY, STATE_ABOUT, STATE_MAIN_MENU },
        // 0x12
        { STATE_STAGE_TEXT_1, STATE_STAGE_TEXT_2, STATE_STAGE_TEXT_3, STATE_STAGE_TEXT_4, STATE_CONTROLS, STATE_SCORING, STATE_MAIN_MENU },
        // 0x13
        { ACTION_START_STAGE, ACTION_START_STAGE, ACTION_START_STAGE },
        // 0x14
        { STATE_PLAY, STATE_SETTINGS_MENU, STATE_HOW_TO_PLAY, ACTION_STAGE_TEXT, ACTION_LOSE_LIFE, ACTION_GAME_OVER },
        // 0x15
        { ACTION_START_STAGE, STATE_MAIN_MENU },
        // 0x16
        { ACTION_TOGGLE_AUTO_CUT, STATE_PAUSE_MENU, ACTION_TOGGLE_SOUND },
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
    static byte loadingProgress = -1;

	static final void resetToSplash()
	{
		// Not animated, so the splash is entered on the first tick.
		requestState(STATE_SPLASH, false, true);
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
        // Entry-relative timers, such as the 75-frame splash timeout and drawEffect(), count from
        // here.
        MenuController.frameCount = 0;

        loadingProgress = -1;
        // Presses made during the transition are dropped.
        MenuController.clearKeys();

        int uiMode = 0;

        // Any Throwable, such as a missing image resource, ends the routine silently. finally
        // still applies whatever uiMode was set before the failure; for STATE_MAP that is 3, set
        // before the map image load.
        try {


            if (currentState >= STATE_FULL_SCREENS) {
                // =============================================================
                // FULL-SCREEN STATE ENTER
                // =============================================================
                switch (currentState) {
                    case STATE_SPLASH: {
                        // Splash screen with auto-advance
                        ScreenRenderer.mapImage = Image.createImage("/splash.png");
                        MenuController.confirmState = STATE_MAIN_MENU;
                        break;
                    }

                    case STATE_PLAY: {
                        uiMode = 4;
                        Board.shakeTimer = -1;
                        Walker.assignSegments();
                        break;
                    }

                    case STATE_MAP: {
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
                        // screen keeps it, since exitState() spares it when STATE_MAP is the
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

                    case STATE_LEVEL_DONE:
                    case STATE_LIFE_LOST: {
                        uiMode = 6;
                        // ACTION_GAME_OVER resolves to STATE_GAME_OVER_BEST or STATE_GAME_OVER_MENU in
                        // resolveAction().
                        MenuController.confirmState = Game.isGameOver()
                                ? ACTION_GAME_OVER
                                : STATE_PLAY;
                        break;
                    }

                    default:
                        break;
                }
            } else if (currentState >= STATE_MESSAGES) {
                // =============================================================
                // MESSAGE SCREEN ENTER
                // =============================================================
                uiMode = 6;
                switch (currentState) {
                // STATE_MESSAGES shares this value, so it also continues to STATE_MAIN_MENU.
                case STATE_GAME_WON:
                    MenuController.confirmState = STATE_MAIN_MENU;
                    break;
                case STATE_GAME_WON_BEST:
                    MenuController.confirmState = STATE_GAME_WON;
                    break;
                case STATE_GAME_OVER_BEST:
                    MenuController.confirmState = STATE_GAME_OVER_MENU;
                    break;
                case STATE_BEST_SCORE:
                    MenuController.confirmState = STATE_INFO_MENU;
                    Game.score = Game.bestScore;
                    Game.addScore(0);
                    break;
                default:
                    break;
                }
            } else if (currentState >= STATE_LIST_MENUS) {
                // =============================================================
                // LIST-MENU STATE ENTER
                // =============================================================
                uiMode = 1;
                // Set up menu items
                MenuController.setItems(menuTargets[currentState - STATE_LIST_MENUS], -1);
                // Load menu item labels
                Game.loadStrings("/t", currentState - STATE_LIST_MENUS);
                // Preselect the second item
                if (currentState == STATE_SETTINGS_MENU) {
                    MenuController.selectedIndex = 1;
                }
            } else if (currentState >= STATE_TEXT_SCREENS) {
                // =============================================================
                // TEXT SCREEN ENTER
                // =============================================================
                uiMode = 2;
                ScreenRenderer.scrollOffset = 0;
                // Load the text for the screen
                Game.loadWrappedText("/t", currentState - STATE_TEXT_SCREENS + 7, ScreenRenderer.innerWidth);

                switch (currentState) {
				case STATE_ABOUT: {
                        String version = Ribbix.instance
                                .getAppProperty("MIDlet-Version");
                        // A missing MIDlet-Version attribute shows as "1.00".
                        if (version == null) version = "1.00";
                        // exitState() nulls menuLines on every leave. If it is still null
                        // here, the access throws and the catch ends the routine with uiMode 2.
                        ScreenRenderer.menuLines[ScreenRenderer.menuLines.length - 2] = version;
                        break;
                    }
				case STATE_STAGE_MISSING:
                    MenuController.confirmState = STATE_MAP;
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
        // state they came from, so text screen STATE_HOW_TO_PLAY picked from STATE_PAUSE_MENU returns
        // to STATE_PAUSE_MENU.
        MenuController.confirmState = currentState;
        ScreenRenderer.menuLines = null;

        // Free the map image unless leaving or entering STATE_MAP
        if (ScreenRenderer.mapImage != null
                && currentState != STATE_MAP
                && pendingState != STATE_MAP) {
            // This runs before resolveAction(), so a special-action target is still negative here.
            // ACTION_MAP resolves to STATE_MAP but still frees the image.
            ScreenRenderer.mapImage = null;
            Game.collectGarbage();
        }

        switch (currentState) {
            case STATE_STAGE_TEXT_1:
            case STATE_STAGE_TEXT_2:
            case STATE_STAGE_TEXT_3:
            case STATE_STAGE_TEXT_4:
                // Back to the map: select the node of this screen
                if (pendingState == STATE_MAP) {
                    // This is the inverse of the node-to-screen mapping in
                    // MenuController.handleMapInput().
                    MenuController.selectedIndex = currentState - STATE_STAGE_TEXT_1;
                }
                break;

            case STATE_MAIN_MENU:
            case STATE_GAME_OVER_MENU:
            case STATE_PAUSE_MENU:
            case STATE_PLAY:
                // Reset menu selection cursor
                MenuController.selectedIndex = 0;
                break;

            case STATE_SETTINGS_MENU:
                // Save unless the target is a special action
                if (pendingState > 0) {
                    // Negative here means a special action not yet resolved.
                    Game.saveProgress();
                }
                break;

            case STATE_DIFFICULTY_MENU:
                // Store the chosen index and save
                Game.difficulty = (byte) MenuController.selectedIndex;
                Game.saveProgress();
                break;

            case STATE_INFO_MENU:
                if (pendingState == STATE_MAIN_MENU) {
                    MenuController.selectedIndex = 1;
                }
                break;

            case STATE_HELP_MENU:
                if (pendingState == STATE_MAIN_MENU) {
                    MenuController.selectedIndex = 2;
                }
                break;

            case STATE_MAP: {
                if (pendingState == STATE_MAIN_MENU) {
                    ScreenRenderer.mapImage = null;
                    Game.collectGarbage();
                    MenuController.selectedIndex = 0;
                } else if (pendingState == STATE_DIFFICULTY_MENU) {
                    // Store the selected stage
                    ScreenRenderer.mapImage = null;
                    Game.collectGarbage();
                    Game.stage = (byte) MenuController.selectedIndex;
                    Game.loadStage();
                    // Preselects the stored difficulty in STATE_DIFFICULTY_MENU, since setItems()
                    // keeps the selection.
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
				resolveAction();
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
    private static final void resolveAction()
    {
        switch (pendingState) {

            case ACTION_MAP:
                pendingState = STATE_MAP;
                break;

            // Text screen of the current stage
            case ACTION_STAGE_TEXT:
                // Same node-to-screen mapping as the map's back key, with the current stage as the
                // node.
                pendingState = (byte) (STATE_STAGE_TEXT_1 + Game.stage);
                break;

            // Toggle sound (notes and vibration)
            case ACTION_TOGGLE_SOUND:
                Game.soundOn = !Game.soundOn;
                pendingState = STATE_SETTINGS_MENU;
                MenuController.selectedIndex = 2;
                break;

            // Toggle cutting without fire
            case ACTION_TOGGLE_AUTO_CUT:
                Game.autoCut = !Game.autoCut;
                Board.cutArmed = Game.autoCut;
                pendingState = STATE_SETTINGS_MENU;
                MenuController.selectedIndex = 2;
                break;

            case ACTION_GAME_OVER:
                pendingState = Game.checkNewBest()
                        ? STATE_GAME_OVER_BEST
                        : STATE_GAME_OVER_MENU;
                break;

            case ACTION_LOSE_LIFE:
                Game.loseLife();
                pendingState = STATE_LIFE_LOST;
                break;

            case ACTION_LEVEL_DONE:
                if (Game.advanceLevel()) {
                    pendingState = STATE_LEVEL_DONE;
                    break;
                }
                pendingState = Game.checkNewBest()
                        ? STATE_GAME_WON_BEST
                        : STATE_GAME_WON;
                break;

            case ACTION_START_STAGE:
                if (Game.loadStage()) {
                    Game.resetGame();
                    pendingState = STATE_PLAY;
                } else {
                    // A false result from loadStage() goes to STATE_STAGE_MISSING, whose confirm leads
                    // to STATE_MAP.
                    pendingState = STATE_STAGE_MISSING;
                }
                break;

        }
    }


}
