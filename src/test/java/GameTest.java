/*
 * Calls Game's static helpers directly: advanceLevel at chosen levels, the big-endian int packing
 * used by the saved record, loadProgress against a deleted, a short and an out-of-range record,
 * and the string loaders on the /strings resource.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Game's rules: speeds per level, the saved record, the string table. */
@RunWith(InEmulator.class)
public class GameTest {

    @Test
    public void eachLevelIsFasterWithMoreBallsAndWalkers() throws Exception {
        Drive.toPlay(0);
        Game.level = 4;
        Game.advanceLevel();
        assertEquals(500, Game.goalShare);
        // goalShare is in 1024ths of the field, so 500 gives a threshold of fieldArea * 500 >> 10,
        // just under half.
        assertEquals(Game.fieldArea * 500 >> 10, Board.threshold);
        assertEquals(-27, Game.leaderDelay);
        assertEquals(2, Walker.walkerCount);
        assertEquals(2, Ball.count);
        Game.level = 35;
        Game.advanceLevel();
        assertEquals(164, Game.goalShare);
        assertEquals(-8, Game.leaderDelay);
        Game.level = 199;
        Game.advanceLevel();
        // By level 199 the share has fallen to 40/1024, while walkers reach 50 and balls 67.
        assertEquals(40, Game.goalShare);
        assertEquals(50, Walker.walkerCount);
        assertEquals(67, Ball.count);
    }

    @Test
    public void packIntWritesBigEndianAndUnpackIntReadsItBack() {
        byte[] record = new byte[8];
        Game.packInt(4, 0x01020384, record);
        // 0x84 is stored as the signed byte (byte) 0x84, and -2 reads back as -2, so the sign
        // survives the round trip.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 2, 3, (byte) 0x84 }, record);
        assertEquals(0x01020384, Game.unpackInt(4, record));
        Game.packInt(0, -2, record);
        assertEquals(-2, Game.unpackInt(0, record));
    }

    @Test
    public void loadProgressReplacesAMissingOrShortRecordAndRejectsAStageOffTheMap() throws Exception {
        Drive.toMainMenu();
        // With the store deleted, loadProgress writes a new record: first byte 2 with sound off,
        // and best score 77 at offset 4.
        RecordStore.deleteRecordStore("GameState");
        Game.soundOn = false;
        Game.bestScore = 77;
        assertTrue(Game.loadProgress());
        assertEquals(2, Drive.savedRecord()[0]);
        assertEquals(77, Game.unpackInt(4, Drive.savedRecord()));
        // A 3-byte record is too short and is replaced by an 8-byte one, leaving the stage as set.
        write(new byte[] { 3, 1, 2 });
        Game.stage = 1;
        assertTrue(Game.loadProgress());
        assertEquals(8, Drive.savedRecord().length);
        assertEquals(1, Game.stage);
        // Byte 1 holds stage 9, which is off the map and becomes 0. Byte 2 holds the difficulty,
        // and first byte 3 turns on both sound and auto cut. Bytes 4 to 7, 0 0 1 0, read
        // big-endian as 256.
        write(new byte[] { 3, 9, 1, 3, 0, 0, 1, 0 });
        assertTrue(Game.loadProgress());
        assertEquals(0, Game.stage);
        assertEquals(1, Game.difficulty);
        assertTrue(Game.soundOn && Game.autoCut);
        assertEquals(256, Game.bestScore);
    }

    private static void write(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameState", true);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }

    @Test
    public void loadStringsReadsTheEntryAtItsOffsetAndLeavesEmptyStringsNull() throws Exception {
        Drive.takeOver();
        Game.loadStrings("/strings", 0);
        // Entry 0 has three parts, and its empty middle part becomes null. Entry 1 comes back as
        // one unsplit string, bars included.
        assertArrayEquals(new String[] { "One", null, "Three" }, ScreenRenderer.menuLines);
        Game.loadStrings("/strings", 1);
        assertArrayEquals(new String[] { "Title|One||aaa bbb ccc" }, ScreenRenderer.menuLines);
    }

    @Test
    public void loadWrappedTextBreaksAtBarsAndWrapsAtTheWidth() throws Exception {
        Drive.toMainMenu();
        int width = ScreenRenderer.menuFont.stringWidth("aaa bbb");
        // Wrapping to the width of "aaa bbb" splits entry 1 at each bar, keeps the empty part as
        // null, and moves ccc to a line of its own.
        Game.loadWrappedText("/strings", 1, width);
        assertArrayEquals(new String[] { "Title", "One", null, "aaa bbb", "ccc" }, ScreenRenderer.menuLines);
        Game.loadWrappedText("/strings", 2, width);
        assertArrayEquals(new String[] { "Title", "abcdefghijklmnopqr", "z" }, ScreenRenderer.menuLines);
    }
}
