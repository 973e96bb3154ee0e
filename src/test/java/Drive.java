import javax.microedition.rms.RecordStore;

/** Drives the started MIDlet tick by tick, as its game loop does, and presses its keys. */
class Drive {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Runs ticks as the game loop does; like it, stops once the loop is ended. */
    static void ticks(int n) {
        for (int i = 0; i < n && Ribbix.gameThread.running; i++) {
            synchronized (GameLoop.tickLock) {
                if (GameStateMachine.transitionPending) {
                    MenuController.tick();
                } else {
                    MenuController.update();
                }
            }
            if (!Ribbix.gameThread.running) {
                return; // the MIDlet has ended, and its display with it
            }
            ScreenRenderer.canvas.repaint();
            ScreenRenderer.canvas.serviceRepaints();
        }
    }

    /** Ticks until no transition runs. */
    static void settle() {
        for (int i = 0; i < 100 && GameStateMachine.transitionPending; i++) {
            ticks(1);
        }
    }

    /** Holds a key down for the given ticks, then lets any transition it started run out. */
    static void hold(int keyCode, int ticks) {
        settle();
        GameCanvas canvas = (GameCanvas) ScreenRenderer.canvas;
        canvas.keyPressed(keyCode);
        ticks(ticks);
        canvas.keyReleased(keyCode);
        settle();
    }

    static byte state() {
        return GameStateMachine.currentState;
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            hold(keyCode, 1);
        }
    }

    /** Holds the MIDlet's own loop, so that the test runs the ticks. */
    static void takeOver() throws InterruptedException {
        Ribbix.gameThread.pauseLoop();
        while (Ribbix.gameThread.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
    }

    /** Ticks from the start to the main menu. */
    static void toMainMenu() throws InterruptedException {
        takeOver();
        for (int i = 0; i < 200 && GameStateMachine.currentState != 0x10; i++) {
            ticks(1);
        }
        settle();
    }

    /** From the start to play on stage 1 at the given difficulty. */
    static void toPlay(int difficulty) throws InterruptedException {
        toMainMenu();
        press(FIRE, FIRE);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Moves the cursor to the top of the side it stands on, then down that side. */
    static void toSide(int steps) {
        hold(UP, 200);
        hold(DOWN, steps);
    }

    /** The key that leads from the cursor's side into the field. */
    static int intoField() {
        return Board.cursorMain == Board.marginLeft ? RIGHT : LEFT;
    }

    /** Cuts straight across the field, starting the given steps down the cursor's side. */
    static void cutAcross(int steps) {
        toSide(steps);
        closeCut(intoField());
    }

    /** Holds the key until the cut reaches the outline. */
    static void closeCut(int keyCode) {
        hold(keyCode, 1);
        for (int i = 0; i < 200 && Board.pendingSwap; i++) {
            hold(keyCode, 1);
        }
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameState", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
