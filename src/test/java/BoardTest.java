/*
 * Checks the playfield through the started game: the outline test on hand-built span lists, which
 * side a closing cut closes and how it scores, how moving back or onto the trail is handled at
 * each difficulty, how balls move and bounce, and how walkers are placed and chase. Every test
 * after the first begins with Drive.toPlay. Several then stand the cursor 20 pixels down its side
 * with Drive.toSide(10). Cases are then set up by writing Ball and Walker statics directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The playfield's rules: the outline test, closing cuts, the cut's own rules, balls and walkers. */
@RunWith(InEmulator.class)
public class BoardTest {

    /**
     * Starts from a null head and merges each triple in through Span.mergeList in the given order,
     * so the list is whatever that merge builds from them.
     */
    private static Span outline(int[]... spans) {
        Span head = null;
        for (int[] s : spans) {
            head = Span.mergeList(head, Span.obtain(s[0], s[1], s[2]));
        }
        return head;
    }

    @Test
    public void crossesBoundaryIsTrueInsideTheOutlineOnly() {
        // As the assertions read them, each triple is a horizontal edge: row, first column, last
        // column. The box is rows 10 and 50 over columns 0 to 100, so (50, 30) is inside, and
        // points below, above or to the right of it are not.
        Span box = outline(new int[] { 10, 0, 100 }, new int[] { 50, 0, 100 });
        assertTrue(Board.crossesBoundary(50, 30, box));
        assertFalse(Board.crossesBoundary(50, 60, box));
        assertFalse(Board.crossesBoundary(50, 5, box));
        assertFalse(Board.crossesBoundary(150, 30, box));
        // An L: at x 50 a span ending and one starting meet, and count once.
        Span step = outline(new int[] { 10, 0, 50 }, new int[] { 30, 50, 100 }, new int[] { 50, 0, 100 });
        // The L covers columns 0 to 50 between rows 10 and 50, and columns 50 to 100 between rows
        // 30 and 50. So (75, 40) is inside and (75, 20) lies above the step.
        assertTrue(Board.crossesBoundary(50, 40, step));
        assertTrue(Board.crossesBoundary(75, 40, step));
        assertFalse(Board.crossesBoundary(75, 20, step));
    }

    @Test
    public void closingACutNearTheBottomKeepsTheLargerTopOpen() throws Exception {
        Drive.toPlay(0);
        int width = Board.marginRight - Board.marginLeft;
        // toSide moves 2 pixels a step, so half the field height less 10 steps leaves the cursor
        // 20 pixels above the bottom. The 20-row strip below it is the smaller part and is the one
        // closed, so openArea loses width * 20.
        Drive.cutAcross((Board.marginBottom - Board.marginTop) / 2 - 10);
        assertEquals(Game.fieldArea - width * 20, Board.openArea);
        assertEquals("10%", new String(Board.percentChars));
        int x = (Board.marginLeft + Board.marginRight) / 2;
        // Against the horizontal spans after the cut, a point 10 below the top is still inside,
        // and one 10 above the bottom no longer is.
        assertTrue(Board.crossesBoundary(x, Board.marginTop + 10, Board.segsHoriz));
        assertFalse(Board.crossesBoundary(x, Board.marginBottom - 10, Board.segsHoriz));
    }

    @Test
    public void closingACutRemovesTheBallsAndWalkersCaughtInTheClosedPart() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        int x = (Board.marginLeft + Board.marginRight) / 2;
        // Two balls are made active and pinned with zero speed. One sits 8 pixels below the top,
        // inside the 20-row strip the cut will close. The other sits 30 pixels above the bottom,
        // in the part that stays open.
        Ball.count = 2;
        Ball.resetAll();
        Ball caught = place(Ball.balls[0], x, Board.marginTop + 8);
        Ball free = place(Ball.balls[1], x, Board.marginBottom - 30);
        walkerOnTheOtherSide(Board.marginTop + 8, 0);
        int closed = (Board.marginRight - Board.marginLeft) * 20;
        Drive.closeCut(Drive.intoField());
        // The free ball moves to slot 0 and the caught one to slot 1, past the new Ball.count of
        // 1. The single walker, also in the strip, is gone.
        assertEquals(1, Ball.count);
        assertEquals(free, Ball.balls[0]);
        assertEquals(caught, Ball.balls[1]);
        assertTrue(caught.flipY); // shows its bonus label
        assertEquals(0, Walker.walkerCount);
        // The closed strip's share of the field in 256ths, as for a plain cut, plus 48 and 16 on
        // top.
        assertEquals((closed << 8) / Game.fieldArea + 48 + 16, Game.score);
    }

    /** One walker, standing on the side across the field from the cursor's. */
    private static Walker walkerOnTheOtherSide(int pos, int step) {
        // Walkers are read from index 1 up to walkerCount, so slot 1 is the one set here, after
        // assignSegments has run for a count of one.
        Walker.walkerCount = 1;
        Walker.assignSegments();
        Walker walker = Walker.walkers[1];
        // Picks whichever of the first two vertical spans is not the cursor's, judged by whether
        // the cursor stands on marginLeft.
        walker.segment = Board.cursorMain == Board.marginLeft ? Board.segsVert.next : Board.segsVert;
        walker.onHorizontal = false;
        walker.pos = pos;
        walker.step = step;
        walker.accumStep = 0;
        return walker;
    }

    private static Ball place(Ball ball, int x, int y) {
        ball.x = x;
        ball.y = y;
        // Zeroing both speed parts keeps a placed ball still until the caller gives it a speed.
        ball.speed = ball.subSpeed = 0;
        return ball;
    }

    @Test
    public void movingBackAlongTheCutShortensItBelowHardAndCostsALifeOnHard() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        int side = Board.cursorMain;
        int into = Drive.intoField();
        int back = into == Drive.RIGHT ? Drive.LEFT : Drive.RIGHT;
        // Ten held ticks take the cut 20 pixels into the field. One tick back on difficulty 1
        // takes 2 pixels off it and keeps the cut open, so 18 remain; the same move on difficulty
        // 2 ends in state 0x64.
        Drive.hold(into, 10);
        Game.difficulty = 1;
        Drive.hold(back, 1);
        assertTrue(Board.pendingSwap);
        assertEquals(18, Math.abs(Board.cursorMain - side));
        Game.difficulty = 2;
        Drive.hold(back, 1);
        assertEquals(0x64, Drive.state());
    }

    @Test
    public void touchingTheOwnTrailIsRefusedOnEasyAndCostsALifeAbove() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        int into = Drive.intoField();
        int back = into == Drive.RIGHT ? Drive.LEFT : Drive.RIGHT;
        int trail = Board.cursorCross;
        // The cut goes 20 in, 10 down, 10 back towards the side, then 10 up, which would reach the
        // starting row. On difficulty 0 it stops one 2-pixel step short, with the cut still open.
        Drive.hold(into, 10);
        Drive.hold(Drive.DOWN, 5);
        Drive.hold(back, 5);
        Drive.hold(Drive.UP, 5);
        assertEquals(trail + 2, Board.cursorCross);
        assertTrue(Board.pendingSwap);
        Game.difficulty = 1;
        Drive.hold(Drive.UP, 1);
        assertEquals(0x64, Drive.state());
    }

    @Test
    public void ballsBounceOffTheOutline() throws Exception {
        Drive.toPlay(0);
        Ball.count = 1;
        // One pixel inside the right limit and moving right, since flipX true grows x as the next
        // test shows, a 3-pixel step would carry the ball past the limit.
        Ball ball = place(Ball.balls[0], Board.marginRight - Ball.margin - 1, (Board.marginTop + Board.marginBottom) / 2);
        ball.speed = 3;
        ball.flipX = true;
        Drive.ticks(1);
        assertFalse(ball.flipX);
        // The first tick only reverses flipX. The second moves the ball its full 3 pixels to the
        // left.
        assertEquals(Board.marginRight - Ball.margin - 1, ball.x);
        Drive.ticks(1);
        assertEquals(Board.marginRight - Ball.margin - 4, ball.x);
    }

    @Test
    public void aBallMovesItsWholeSpeedPlusTheCarriedFraction() throws Exception {
        Drive.toPlay(0);
        Ball.count = 1;
        int x = (Board.marginLeft + Board.marginRight) / 2, y = (Board.marginTop + Board.marginBottom) / 2;
        Ball ball = place(Ball.balls[0], x, y);
        ball.speed = 1;
        ball.subSpeed = 100;
        ball.accumX = ball.accumY = 0;
        ball.flipX = ball.flipY = true;
        // The comment's 228 is the speed of 1 in 128ths plus subSpeed 100. Ten ticks give 2280 /
        // 128 = 17 whole pixels, gained on both axes since both flips are set.
        Drive.ticks(10);
        assertEquals(x + 17, ball.x); // 10 * 228 / 128
        assertEquals(y + 17, ball.y);
    }

    @Test
    public void walkersArePlacedOnBothListsButNotOnTheCursorsSpanOrTheOneAtItsNearerEnd() throws Exception {
        Drive.toPlay(2);
        // near is the horizontal span findEndpoint returns for the cursor's position. Like
        // currentSeg, it must never receive a walker.
        Span near = Board.findEndpoint(Board.cursorCross, Board.cursorMain, Board.segsHoriz);
        boolean onAHorizontalSide = false;
        // Twenty rounds of reassignment, each after setting every walker's state to -1, give the
        // placement many chances to break the rule and to land at least once on a horizontal side.
        for (int round = 0; round < 20; round++) {
            for (int i = 1; i <= Walker.walkerCount; i++) {
                Walker.walkers[i].state = -1;
            }
            Walker.assignSegments();
            for (int i = 1; i <= Walker.walkerCount; i++) {
                Walker walker = Walker.walkers[i];
                assertTrue(walker.segment != Board.currentSeg && walker.segment != near);
                onAHorizontalSide |= walker.onHorizontal;
            }
        }
        assertTrue(onAHorizontalSide);
    }

    @Test
    public void aWalkerReachingTheCursorOnItsSideCostsALife() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        // Placed 20 pixels from the cursor's row on the opposite side with step 2 and towardsEnd
        // false, the walker leaves play in 0x61 for twelve ticks. Moved onto currentSeg at the
        // same distance, the same ticks end in 0x64.
        Walker walker = walkerOnTheOtherSide(Board.cursorCross + 20, 2);
        walker.towardsEnd = false;
        Drive.ticks(12);
        assertEquals("the other side", 0x61, Drive.state());
        walker.segment = Board.currentSeg;
        walker.pos = Board.cursorCross + 20;
        Drive.ticks(12);
        Drive.settle();
        assertEquals(0x64, Drive.state());
    }

    @Test
    public void theLeaderChasesAlongTheCutToTheCursor() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        Drive.hold(Drive.intoField(), 10);
        // Gives the chase up to 400 ticks, stopping at the first tick that leaves state 0x61.
        for (int i = 0; i < 400 && Drive.state() == 0x61; i++) {
            Drive.ticks(1);
        }
        Drive.settle();
        assertEquals(0x64, Drive.state());
        assertEquals(2, MenuController.itemTimers[2]); // the leader's command
    }
}
