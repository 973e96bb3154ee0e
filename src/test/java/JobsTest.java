/*
 * Plays the game through its keys, one test per feature: main menu, map, difficulty, cutting,
 * losing a life, completing a level, pause, settings, info and help texts, saved state across a
 * restart, host pause, resume and destroy, and sound. Most tests take over the loop through Drive
 * and check results right after each press. The splash, restart and host tests instead let the
 * MIDlet's own loop run and poll with sleeps and deadlines. Saved fields are read through
 * Drive.savedRecord or, after a restart, by reflection through the new class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.MIDletResourceLoader;

/** One test for each job of the game, played through its keys as the player does. */
@RunWith(InEmulator.class)
public class JobsTest {

    @Test
    public void startShowsTheSplashThenTheMainMenuWithItsLabels() throws Exception {
        // Nothing has taken over the loop here, so the test waits up to 5 seconds for the splash
        // image to load on the MIDlet's own thread.
        long end = System.currentTimeMillis() + 5000;
        while (ScreenRenderer.mapImage == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(0x60, Drive.state());
        assertEquals(120, ScreenRenderer.mapImage.getWidth()); // the splash image
        awaitMainMenu();
        assertEquals(0x10, Drive.state());
        assertArrayEquals(new String[] { "Play", "Info", "Help", "Exit" }, ScreenRenderer.menuLines);
        assertEquals(3, ScreenRenderer.imageList.length);
    }

    /** Lets the MIDlet's own loop run until the main menu shows. */
    private static void awaitMainMenu() throws InterruptedException {
        // Polls every 50 ms for at most 15 seconds, leaving a timeout for the caller's asserts to
        // report.
        long end = System.currentTimeMillis() + 15000;
        while (Drive.state() != 0x10 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void mainMenuLeadsToMapInfoHelpAndExit() throws Exception {
        Drive.toMainMenu();
        Drive.press(Drive.FIRE);
        assertEquals(0x62, Drive.state());
        Drive.press(Drive.UP, Drive.RIGHT, Drive.FIRE); // the map's last node
        assertEquals(0x10, Drive.state());
        // The main menu keeps its selection on return, so each single DOWN reaches the next item
        // in turn: Info, then Help, then Exit.
        Drive.press(Drive.DOWN, Drive.FIRE);
        assertEquals(0x11, Drive.state());
        Drive.press(Drive.UP, Drive.FIRE);
        assertEquals(0x10, Drive.state());
        Drive.press(Drive.DOWN, Drive.FIRE);
        assertEquals(0x12, Drive.state());
        Drive.press(Drive.UP, Drive.FIRE);
        assertEquals(0x10, Drive.state());
        Drive.press(Drive.DOWN, Drive.FIRE);
        // Exit ends the loop, and the emulator no longer reports this MIDlet as current.
        assertFalse(Ribbix.gameThread.running);
        assertNotSame(Ribbix.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void mapMovesBetweenNodesShowsStageTextsAndPicksAStage() throws Exception {
        Drive.toMainMenu();
        Drive.press(Drive.FIRE);
        assertEquals(0, MenuController.selectedIndex);
        assertEquals("Meadow", ScreenRenderer.menuLines[1]);
        // RIGHT from the first node selects index 3. SOFT_RIGHT then opens that node's text, which
        // names it Stage 4, one more than the index.
        Drive.press(Drive.RIGHT);
        assertEquals(3, MenuController.selectedIndex);
        Drive.press(Drive.SOFT_RIGHT);
        assertEquals(0x07, Drive.state());
        assertEquals("Stage 4", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE);
        assertEquals(0x62, Drive.state());
        assertEquals(3, MenuController.selectedIndex);
        // Firing on node 3 starts it: Game.stage is 3, and its strip loads as 10 sprite images.
        Drive.press(Drive.FIRE);
        assertEquals(0x13, Drive.state());
        assertEquals(3, Game.stage);
        assertEquals(10, ScreenRenderer.spriteImages.length);
    }

    @Test
    public void difficultyIsSavedAndStartsAFreshGame() throws Exception {
        // Two DOWNs on the difficulty list give difficulty 2, saved at byte 2 of the record. A
        // fresh game has 3 lives and no score, and starts at level 12 at this difficulty.
        Drive.toPlay(2);
        assertEquals(0x61, Drive.state());
        assertEquals(2, Game.difficulty);
        assertEquals(2, Drive.savedRecord()[2]);
        assertEquals(3, Game.lives);
        assertEquals(0, Game.score);
        assertEquals(12, Game.level);
    }

    @Test
    public void playMovesAlongTheOutlineAndACutClosesTheSmallerSide() throws Exception {
        Drive.toPlay(0);
        int side = Board.cursorMain;
        int intoField = Drive.intoField();
        // Holding UP for 200 ticks stops at the side's top; 10 ticks down leave the cursor 20
        // pixels below marginTop on the same side.
        Drive.toSide(10);
        assertEquals(side, Board.cursorMain);
        assertEquals(Board.marginTop + 20, Board.cursorCross);
        Drive.hold(intoField, 10);
        assertTrue(Board.pendingSwap);
        assertEquals(20, Math.abs(Board.cursorMain - side));
        Drive.closeCut(intoField);
        assertFalse(Board.pendingSwap);
        int closed = (Board.marginRight - Board.marginLeft) * 20;
        assertEquals(Game.fieldArea - closed, Board.openArea);
        assertEquals("10%", new String(Board.percentChars));
        // The closed strip's area in 256ths of the field.
        assertEquals((closed << 8) / Game.fieldArea, Game.score);
        assertEquals(0x61, Drive.state());
    }

    @Test
    public void aBallOnTheCutCostsALifeAndUndoesTheCut() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        int side = Board.cursorMain;
        Drive.hold(Drive.intoField(), 10);
        Ball.count = 1;
        Ball ball = Ball.balls[0];
        // A still ball at the middle of the open cut's row.
        ball.x = (side + Board.cursorMain) / 2;
        ball.y = Board.cursorCross;
        ball.speed = ball.subSpeed = 0;
        Drive.ticks(1);
        Drive.settle();
        assertEquals(0x64, Drive.state());
        assertEquals(2, Game.lives);
        // After the lost life, fire resumes play with the cut gone and the cursor back on its
        // side.
        Drive.press(Drive.FIRE);
        assertEquals(0x61, Drive.state());
        assertFalse(Board.pendingSwap);
        assertEquals(side, Board.cursorMain);
    }

    @Test
    public void closingMostOfTheFieldCompletesTheLevel() throws Exception {
        Drive.toPlay(0);
        // 50 steps put the cut 100 pixels down, and closing there ends the level in state 0x63
        // with level 1. Fire then starts the next level on a fully open field with one walker and
        // goal share 700.
        Drive.cutAcross(50);
        assertEquals(0x63, Drive.state());
        assertEquals(1, Game.level);
        Drive.press(Drive.FIRE);
        assertEquals(0x61, Drive.state());
        assertEquals(Game.fieldArea, Board.openArea);
        assertEquals(1, Walker.walkerCount);
        assertEquals(700, Game.goalShare);
    }

    @Test
    public void losingTheLastLifeSavesTheNewBestAndOffersAnotherGame() throws Exception {
        Drive.toPlay(0);
        Drive.cutAcross(10);
        int score = Game.score;
        // With one life left, the restart's cost is the last life.
        Game.lives = 1;
        Drive.press(Drive.SOFT_RIGHT, Drive.UP, Drive.UP, Drive.FIRE); // restart the level
        assertEquals(0x64, Drive.state());
        Drive.press(Drive.FIRE);
        // The screen 0x22 has already stored the score as the best, in memory and at offset 4 of
        // the record. Two more fires pass through 0x15 to a fresh game.
        assertEquals(0x22, Drive.state());
        assertEquals(score, Game.bestScore);
        assertEquals(score, Game.unpackInt(4, Drive.savedRecord()));
        Drive.press(Drive.FIRE);
        assertEquals(0x15, Drive.state());
        Drive.press(Drive.FIRE);
        assertEquals(0x61, Drive.state());
        assertEquals(3, Game.lives);
        assertEquals(0, Game.score);
    }

    @Test
    public void pauseResumesShowsTheStageTextAndRestartsTheLevel() throws Exception {
        Drive.toPlay(0);
        Drive.press(Drive.SOFT_RIGHT);
        assertEquals(0x14, Drive.state());
        assertEquals("Resume", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE);
        assertEquals(0x61, Drive.state());
        // Three DOWNs and fire open the stage text 0x04. Fire returns to pause, where two UPs
        // select the restart, which costs a life.
        Drive.press(Drive.SOFT_RIGHT, Drive.DOWN, Drive.DOWN, Drive.DOWN, Drive.FIRE);
        assertEquals(0x04, Drive.state());
        Drive.press(Drive.FIRE);
        assertEquals(0x14, Drive.state());
        Drive.press(Drive.UP, Drive.UP, Drive.FIRE);
        assertEquals(0x64, Drive.state());
        assertEquals(2, Game.lives);
    }

    @Test
    public void settingsToggleAutoCutAndSoundAndSaveThemOnLeaving() throws Exception {
        Drive.toPlay(0);
        // DOWN and fire on the pause menu open settings 0x16. There, UP and fire turn auto cut
        // off, and DOWN and fire turn sound off.
        Drive.press(Drive.SOFT_RIGHT, Drive.DOWN, Drive.FIRE);
        assertEquals(0x16, Drive.state());
        Drive.press(Drive.UP, Drive.FIRE);
        assertFalse(Game.autoCut);
        Drive.press(Drive.DOWN, Drive.FIRE);
        assertFalse(Game.soundOn);
        assertEquals(0x16, Drive.state());
        // Leaving settings saves them; with both off, byte 0 of the record is 0.
        Drive.press(Drive.FIRE);
        assertEquals(0x14, Drive.state());
        assertEquals(0, Drive.savedRecord()[0]);
        Drive.press(Drive.UP, Drive.FIRE); // resume
        Drive.toSide(10);
        Drive.hold(Drive.intoField(), 3);
        assertFalse("with auto cut off a cut waits for fire", Board.pendingSwap);
        Drive.press(Drive.FIRE);
        // After a fire, the same 3 ticks do start a cut.
        Drive.hold(Drive.intoField(), 3);
        assertTrue(Board.pendingSwap);
    }

    @Test
    public void infoShowsTheSavedBestHowToPlayAndTheVersion() throws Exception {
        Drive.toMainMenu();
        Game.bestScore = 341;
        Game.difficulty = 1;
        Drive.press(Drive.DOWN, Drive.FIRE, Drive.FIRE);
        assertEquals(0x23, Drive.state());
        // 341 is shown digit by digit from the lowest, 1, 4, 3, with -1 in the unused places.
        assertArrayEquals(new byte[] { 1, 4, 3, -1, -1, -1, -1 }, ScreenRenderer.digitValues);
        // Each text screen is left with FIRE, DOWN, FIRE, which reaches the next screen in turn
        // and finally the main menu.
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.FIRE);
        assertEquals(0x01, Drive.state());
        assertEquals("How to play", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.FIRE);
        assertEquals(0x02, Drive.state());
        assertEquals("1.0.0", ScreenRenderer.menuLines[ScreenRenderer.menuLines.length - 2]);
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.FIRE);
        assertEquals(0x10, Drive.state());
    }

    @Test
    public void helpShowsTheStageControlsAndScoringTexts() throws Exception {
        Drive.toMainMenu();
        // Help is walked the same way: one screen per FIRE, DOWN, FIRE step, after four DOWNs the
        // first time.
        Drive.press(Drive.DOWN, Drive.DOWN, Drive.FIRE, Drive.FIRE);
        assertEquals(0x04, Drive.state());
        assertEquals("Stage 1", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.DOWN, Drive.DOWN, Drive.DOWN, Drive.FIRE);
        assertEquals(0x09, Drive.state());
        assertEquals("Controls", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.FIRE);
        assertEquals(0x03, Drive.state());
        assertEquals("Scoring", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.FIRE);
        assertEquals(0x10, Drive.state());
    }

    @Test
    public void savedStateOutlivesARestart() throws Exception {
        Drive.toMainMenu();
        Drive.press(Drive.FIRE, Drive.UP, Drive.FIRE, Drive.FIRE); // stage 3, easy
        Drive.cutAcross(10);
        int best = Game.score;
        Drive.press(Drive.SOFT_RIGHT, Drive.UP, Drive.FIRE); // quit: a new best
        Drive.press(Drive.FIRE, Drive.DOWN, Drive.FIRE); // main menu
        Drive.press(Drive.FIRE, Drive.FIRE, Drive.DOWN, Drive.FIRE); // stage 3, normal
        // Opens settings, turns auto cut and sound off, and leaves, which saves them.
        Drive.press(Drive.SOFT_RIGHT, Drive.DOWN, Drive.FIRE, Drive.UP, Drive.FIRE, Drive.DOWN, Drive.FIRE, Drive.FIRE);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restart brings a new class loader whose classes hold the reloaded statics, so those
        // are read by reflection through it rather than through this test's own classes.
        ClassLoader restarted = MIDletResourceLoader.classLoader;
        long end = System.currentTimeMillis() + 15000;
        while (!Byte.valueOf((byte) 0x10).equals(read(restarted, "GameStateMachine", "currentState"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(Boolean.FALSE, read(restarted, "Game", "soundOn"));
        assertEquals(Boolean.FALSE, read(restarted, "Game", "autoCut"));
        // The saved stage is the 0-based 2 of stage 3, the difficulty is the later game's 1, and
        // the best score is the one the first game's quit stored.
        assertEquals(Byte.valueOf((byte) 2), read(restarted, "Game", "stage"));
        assertEquals(Byte.valueOf((byte) 1), read(restarted, "Game", "difficulty"));
        assertEquals(Byte.valueOf((byte) 2), read(restarted, "Game", "bestLevel"));
        assertEquals(Integer.valueOf(best), read(restarted, "Game", "bestScore"));
    }

    /**
     * Reads a static field by name, private or not, from the class as the given loader holds it.
     */
    private static Object read(ClassLoader loader, String className, String name) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void hostPausesResumesAndStopsTheGameLoop() throws Exception {
        awaitMainMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess(Ribbix.instance);
        host.pauseApp();
        Thread.sleep(200);
        // The first 200 ms let the pause take effect. frameCount must then stay fixed for 300 ms,
        // grow after startApp, and stay fixed again once destroyApp has ended the loop.
        int paused = MenuController.frameCount;
        Thread.sleep(300);
        assertEquals(paused, MenuController.frameCount);
        host.startApp();
        Thread.sleep(300);
        assertTrue(MenuController.frameCount > paused);
        host.destroyApp(true);
        Thread.sleep(200);
        int stopped = MenuController.frameCount;
        Thread.sleep(300);
        assertFalse(Ribbix.gameThread.running);
        assertEquals(stopped, MenuController.frameCount);
        // A resume that comes after the loop saw itself paused, but before it waits, is not lost.
        final GameLoop loop = new GameLoop();
        loop.pauseLoop();
        loop.resumeLoop();
        final Method waitFor = GameLoop.class.getDeclaredMethod("waitFor", int.class);
        waitFor.setAccessible(true);
        // waitFor(-1) runs on its own thread, so a call that blocked would leave that thread
        // alive.
        Thread waiting = new Thread() {
            public void run() {
                try {
                    waitFor.invoke(loop, -1);
                } catch (Exception e) {
                }
            }
        };
        // As a daemon, the thread cannot keep the JVM alive if waitFor blocks, and join waits at
        // most 1 second before the check.
        waiting.setDaemon(true);
        waiting.start();
        waiting.join(1000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void notesReachTheBeeperOnlyWithSoundOn() throws Exception {
        Drive.toPlay(0);
        Game.soundOn = false;
        Drive.cutAcross(10);
        // While sound is off, the beeper's frequency field reads 523 after a cut. With sound on,
        // it reads 3520 after the cut at 60 steps.
        assertEquals(523, beeperFrequency());
        Game.soundOn = true;
        Drive.cutAcross(60);
        assertEquals(3520, beeperFrequency());
    }

    private static int beeperFrequency() throws Exception {
        // Reads the private static beeper of GameCanvas, then that object's own frequency field,
        // both by reflection.
        Field beeper = GameCanvas.class.getDeclaredField("beeper");
        beeper.setAccessible(true);
        Object sound = beeper.get(null);
        Field frequency = sound.getClass().getDeclaredField("frequency");
        frequency.setAccessible(true);
        return frequency.getInt(sound);
    }
}
