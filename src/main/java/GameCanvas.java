/*
 * Full-screen canvas that hands all painting to ScreenRenderer and turns device key codes into six
 * logical keys (four directions and two actions). Each press, repeat and release is forwarded to
 * MenuController. It also plays short beeps from a fixed frequency table, with optional vibration,
 * but only while Game.soundOn is set.
 */
import com.nokia.mid.sound.Sound;

class GameCanvas extends com.nokia.mid.ui.FullCanvas
{
    static final byte KEY_UP = 0;
    static final byte KEY_DOWN = 1;
    static final byte KEY_LEFT = 2;
    static final byte KEY_RIGHT = 3;

    static final byte ACTION_A = 4;
    static final byte ACTION_B = 5;
    static final byte KEY_COUNT = 6;

    static final String IMAGE_EXTENSION = ".jpg";

    static final boolean DEBUG = false;
    static final boolean ENABLED = true;

    /////////////////////////////////////////////////////////////////////////////
     private static final int SOUND_DURATION_MS = 50;
     /**
      * One Sound object is shared; playNote re-initialises it with a new frequency on each call.
      */
     private static final Sound beeper = new Sound(523, SOUND_DURATION_MS);
     // tone frequencies in Hz; -1 marks a silent slot
     private static final int[] NOTE_FREQUENCIES = new int[] {
	 3520, 1047, -1, -1, 2349, 3520, 1760
     };

    /////////////////////////////////////////////////////////////////////////////

    boolean paused = false;

    /////////////////////////////////////////////////////////////////////////////
    protected final void paint( javax.microedition.lcdui.Graphics g )
    {
	// The renderer draws through this shared field, so it must be set before paintView.
	ScreenRenderer.graphics = g;
	ScreenRenderer.paintView();
    }

    /////////////////////////////////////////////////////////////////////////////
    protected final void keyPressed( final int keyCode )
    {
	final int key = mapKeyToAction( keyCode );

	// Unmapped keys come back as -1 and are ignored.
	if ( key > -1 )
	{
	    MenuController.pressKey( key );
	}
    }

    /////////////////////////////////////////////////////////////////////////////
    protected final void keyRepeated( final int keyCode )
    {
	final int key = mapKeyToAction( keyCode );

	if ( key > -1 )
	{
	    // A held key is forwarded as repeated presses, so MenuController cannot tell a repeat from
	    // a new press.
	    MenuController.pressKey( key );
	}	
    }

    /////////////////////////////////////////////////////////////////////////////
    protected void keyReleased(final int keyCode)
    {
	final int key = mapKeyToAction( keyCode );
	
	if ( key > -1 )
	{
	    MenuController.releaseKey( key );

	}
    }

    /////////////////////////////////////////////////////////////////////////////
    private final int mapKeyToAction( final int keyCode )
    {

	// Soft keys are matched by raw code before the game-action lookup, so -6 and -7 win even if
	// the device also gives them a game action.
	switch ( keyCode )
	{
	case -7: // right soft key
	{
	    return ACTION_B;
	}
	case -6: // left soft key
	{
	    return ACTION_A;
	}
	}
	
	switch ( getGameAction( keyCode ) )
	{

	case javax.microedition.lcdui.Canvas.UP:
	{
	    return KEY_UP;
	}
	case javax.microedition.lcdui.Canvas.DOWN:
	{
	    return KEY_DOWN;
	}
	case javax.microedition.lcdui.Canvas.LEFT:
	{
	    return KEY_LEFT;
	}
	case javax.microedition.lcdui.Canvas.RIGHT:
	{
	    return KEY_RIGHT;
	}
	// FIRE and GAME_A both give ACTION_A, and GAME_B and GAME_C both give ACTION_B; any other game
	// action falls through to -1.
	case javax.microedition.lcdui.Canvas.FIRE:
	case javax.microedition.lcdui.Canvas.GAME_A:
	{
	    return ACTION_A;
	}
	case javax.microedition.lcdui.Canvas.GAME_B:
	case javax.microedition.lcdui.Canvas.GAME_C:
	{
	    return ACTION_B;
	}
	}
	return -1;
    }

    /////////////////////////////////////////////////////////////////////////////

    public final void setMode( byte mode )
    {
    }

    public final void playNote( int index, boolean vibra )
    {
	if ( !Game.soundOn )
	{
	    return;
	}

	if ( vibra )
	{
	try
	{
	    // A failed vibration is swallowed so the beep below still plays.
	    com.nokia.mid.ui.DeviceControl.startVibra( 90, 10 );
	}
	catch ( Exception ex )
	{}
	}

	try
	{
	    // For example, index 0 gives 3520 Hz for 50 ms. An index outside 0..6 throws here, is
	    // caught, and no sound plays.
	    beeper.init( NOTE_FREQUENCIES[ index ], SOUND_DURATION_MS );
	    beeper.play( 1 );
	}
	catch ( Exception ex )
	{}

    }

    /////////////////////////////////////////////////////////////////////////////

    public void setActive( final boolean active )
    {
			   
    }	   

    void setState( byte state )
    {

    }
}
