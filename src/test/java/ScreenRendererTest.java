/*
 * Tests that drive the emulator into play and check what the play screen draws. One renders the
 * world into an offscreen image and reads back a single pixel beside the cursor. The other checks
 * where the progress bar starts on a 176-pixel-wide screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Where the play screen draws the cursor and the progress bar. */
@RunWith(InEmulator.class)
public class ScreenRendererTest {

    @Test
    public void theCursorIsDrawnAtTheHeadOfTheCut() throws Exception {
        Drive.toPlay(0);
        Drive.toSide(10);
        Drive.hold(Drive.intoField(), 5);
        // The world is drawn into an offscreen image so that its pixels can be read back with
        // getRGB.
        Image frame = Image.createImage(ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
        ScreenRenderer.drawWorld(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, Board.cursorMain, Board.cursorCross + 2, 1, 1); // beside the cut's line
        // getRGB returns ARGB, so the mask drops the alpha byte before comparing.
        assertEquals(0xffff00, pixel[0] & 0xffffff); // stage 1's cursor sprite
    }

    @Test
    public void theProgressBarIs128WideOnScreensOf140OrMore() throws Exception {
        Drive.toPlay(0);
        assertEquals(176, ScreenRenderer.screenWidth);
        // On a 176-wide screen the bar starts at (176 - 128) >> 1 = 24, leaving 24 pixels on each
        // side.
        assertEquals((176 - 128) >> 1, ScreenRenderer.originX);
    }
}
