/*
 * Drives GameStateMachine.requestState directly from the main menu and checks, tick by tick, when
 * the state changes and which requests are dropped. It also checks that a stage which fails to
 * load falls back through a text screen to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The transition rules that every screen change rests on. */
@RunWith(InEmulator.class)
public class GameStateMachineTest {

    @Test
    public void aRunningTransitionDropsFurtherRequestsAndSwitchesOnItsNinthTick() throws Exception {
        Drive.toMainMenu();
        // The second request arrives while the first is pending and is dropped. The switch to 0x11
        // lands on the ninth tick, and 0x12 is never reached.
        GameStateMachine.requestState((byte) 0x11, true, true);
        GameStateMachine.requestState((byte) 0x12, true, true);
        Drive.ticks(8);
        assertEquals(0x10, Drive.state());
        Drive.ticks(1);
        assertEquals(0x11, Drive.state());
        GameStateMachine.requestState((byte) 0x12, true, true);
        Drive.settle();
        assertEquals(0x11, Drive.state());
        // Asking for the state already current leaves no transition pending.
        GameStateMachine.requestState((byte) 0x11, true, true);
        assertFalse(GameStateMachine.transitionPending);
    }

    @Test
    public void aHeldRequestSwitchesOnTheNextTickAndEndsThere() throws Exception {
        Drive.toMainMenu();
        GameStateMachine.requestState((byte) 0x12, false, false);
        Drive.ticks(1);
        assertEquals(0x12, Drive.state());
        assertFalse(GameStateMachine.transitionPending);
    }

    @Test
    public void aNegativeTargetIsResolvedWhenTheTransitionRuns() throws Exception {
        Drive.toMainMenu();
        // With stage 2 set, target -7 is expected to come out as state 0x06.
        Game.stage = 2;
        GameStateMachine.requestState((byte) -7, false, false);
        Drive.ticks(1);
        assertEquals(0x06, Drive.state());
    }

    @Test
    public void aStageThatCannotLoadShowsItsTextAndReturnsToTheMap() throws Exception {
        Drive.toMainMenu();
        Drive.press(Drive.FIRE, Drive.FIRE);
        Game.stage = 4; // the map's last node has no sprite strip
        Drive.press(Drive.FIRE);
        assertEquals(0x08, Drive.state());
        assertEquals("Stage missing", ScreenRenderer.menuLines[0]);
        Drive.press(Drive.FIRE);
        assertEquals(0x62, Drive.state());
    }
}
