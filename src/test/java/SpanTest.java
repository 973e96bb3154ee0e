/*
 * Tests that build Span lists with mergeList, print them with list and compare the text. A span
 * prints as coordinate:low>high, and obtain puts the smaller end first, so obtain(10, 9, 3) prints
 * as 10:3>9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Span's sorted list, on which every outline and cut rests. */
public class SpanTest {

    /**
     * Follows the next links and joins each span's text with spaces. trim removes the trailing
     * space, and an empty list gives an empty string.
     */
    private static String list(Span head) {
        StringBuffer b = new StringBuffer();
        for (; head != null; head = head.next) {
            b.append(head).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void mergeListKeepsTheListSortedByCoordinateThenLow() {
        Span head = Span.mergeList(null, Span.obtain(20, 0, 5));
        head = Span.mergeList(head, Span.obtain(10, 9, 3));
        head = Span.mergeList(head, Span.obtain(20, 7, 6));
        head = Span.mergeList(head, Span.obtain(30, 1, 2));
        head = Span.mergeList(head, Span.obtain(10, 1, 2));
        // Both spans on coordinate 10 come first and are ordered by their low ends, 1 before 3.
        assertEquals("10:1>2 10:3>9 20:0>5 20:6>7 30:1>2", list(head));
    }

    @Test
    public void mergeListDropsEmptySpansAndWhatHangsOnTheInsertedOne() {
        // A span whose two ends are equal, as with 15:4>4, is empty and is not added.
        Span head = Span.mergeList(Span.obtain(10, 0, 5), Span.obtain(15, 4, 4));
        assertEquals("10:0>5", list(head));
        Span inserted = Span.obtain(20, 0, 1);
        inserted.next = Span.obtain(5, 0, 1);
        head = Span.mergeList(head, inserted);
        // Only the inserted span goes into the list: 5:0>1, which hung from its next link, is
        // gone.
        assertEquals("10:0>5 20:0>1", list(head));
    }

    @Test
    public void mergeAdjacentJoinsTouchingSpansOnOneCoordinateOnly() {
        Span head = Span.mergeList(Span.obtain(3, 0, 5), Span.obtain(3, 5, 9));
        head = Span.mergeList(head, Span.obtain(3, 12, 15));
        head = Span.mergeList(head, Span.obtain(4, 15, 20));
        head.mergeAdjacent();
        // 3:0>5 and 3:5>9 meet at 5 and become 3:0>9. 3:12>15 and 4:15>20 also meet at 15 but lie
        // on different coordinates, so they stay apart.
        assertEquals("3:0>9 3:12>15 4:15>20", list(head));
    }

    @Test
    public void copyChainCopiesEverySpanIntoANewSortedList() {
        Span head = Span.mergeList(Span.obtain(8, 0, 5), Span.obtain(2, 1, 3));
        Span copy = Span.copyChain(head);
        assertEquals(list(head), list(copy));
        assertNotSame(head, copy);
        assertNotSame(head.next, copy.next);
        copy.lo = 0;
        // Changing the copy leaves the original's low end at 1.
        assertEquals(1, head.lo);
        assertNull(Span.copyChain(null));
        // Merging null into a list returns the same head.
        assertSame(head, Span.mergeList(head, null));
    }
}
