import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Board {

	static final boolean SHOW_DEBUG = false;
	static final boolean VERBOSE = true;

	/**
	 * FIXED_ONE is the fixed-point unit walkers use for sub-unit steps.
	 */
	static final int
		FIXED_ONE = 128, SHAKE_FRAMES = 16;

	private final static Random rng = new Random();

	static final byte
			FACING_UP = 0,
			FACING_DOWN = 1,
			FACING_LEFT = 2,
			FACING_RIGHT = 3,
			MODE_LAND = 4,
			MODE_HOLD = 5,
			MODE_FALL = 6;

	public static int marginTop, marginBottom, marginLeft, marginRight;

	static int
		moveCount = 0, cursorCross = 0, cursorMain = 0, moveDir = 0;

	static boolean horizontal = true, cutArmed = false;

	static Span currentSeg, segsVert = null, segsHoriz = null;

	static int openArea = 0,
			textX = 0,
			textY = 0,
			moveStep = 1,
			shakeTimer = -1; // 0 .. SHAKE_FRAMES, then -1

	/**
	 * Two percentage digits written by commitSegments, then the percent sign.
	 */
	static char[] percentChars = {'0','0','%'};

	static boolean pendingSwap = false;
			/**
			 * Spans of the cut in progress, one list per orientation. commitSegments swaps them in
			 * for the field lists.
			 */
			static Span pendingSegsA, pendingSegsB;
	static Span savedSeg;
	/**
	 * pivot is where the pending cut leaves savedSeg; resetLevel uses it with pivotSide to put the
	 * cursor back.
	 */
	static int pivot;
	static boolean pivotSide = true; // horizontal state to restore when a pending cut is reset
	/**
	 * True when the pending segment grows at its hi end.
	 */
	static boolean atEnd = true;
	
	static int threshold = 0;
	
	final static void initLevel ()
	{
		
		resetLevel( true );

		segsHoriz = Span.mergeList( segsHoriz, Span.obtain(marginBottom, marginLeft, marginRight) );
		segsHoriz = Span.mergeList( segsHoriz, Span.obtain(marginTop, marginLeft, marginRight) );
		segsVert = Span.mergeList( segsVert, Span.obtain(marginRight, marginTop, marginBottom) );
		segsVert = Span.mergeList( segsVert, Span.obtain(marginLeft, marginTop, marginBottom) );

		// r is 0..7. Bit 0 picks which border span starts current and also sets moveDir; bit 1
		// picks the end the cursor starts at.
		int r = Board.randomInRange( 0, 8 );
		currentSeg = (r & 1) == 0 ? segsVert : segsVert.next; 
		cursorCross = (r & 2) == 0 ? currentSeg.lo : currentSeg.hi;
		cursorMain = Board.currentSeg.coord;
		
		moveDir = (r & 1) == 0 ? FACING_DOWN : FACING_UP;
		horizontal = false;

		// openArea holds the area still open, and Game.fieldArea is the full area that percentages
		// are measured against.
		openArea = Game.fieldArea;

	} // end initLevel

	final static void resetLevel( boolean clearAll )
	{

		if( clearAll ){
			for( int i = 0; i < Walker.walkers.length; i++ ){
				Walker.walkers[ i ].segment = null;
				Walker.walkers[i].state = -1;
			}

			Span.recycle( Board.segsHoriz );
			Span.recycle( Board.segsVert );
			segsHoriz = null;
			segsVert = null;
			currentSeg = null;
		}else if( pendingSwap ){
				currentSeg = savedSeg;
				cursorMain = pivotSide ? pivot : currentSeg.coord;
				cursorCross = pivotSide ? currentSeg.coord : pivot;
				horizontal = pivotSide;

				pendingSwap = false;
		}

		savedSeg = null;
		// Pending spans are dropped in every case.
		Span.recycle( pendingSegsA );
		Span.recycle( pendingSegsB );
		pendingSegsA = pendingSegsB = null;

		moveDir = horizontal ? FACING_LEFT : FACING_UP;

		Walker.resetLeader();

		cutArmed = Game.autoCut;

	} // end resetLevel

	final static void drawSegments ( Span a, Span b, Graphics g )
	{

		while( a != null ){
			g.drawLine( a.lo, a.coord, a.hi, a.coord );
			a = a.next;
		}

		while( b != null ){
			g.drawLine( b.coord, b.lo, b.coord, b.hi );
			b = b.next;
		}

	} // end drawSegments

	final static void update()
	{

		// If balls or walkers report an event, the player's input is not read this frame.
		if( Ball.moveAll() )
			return;

		if( Walker.moveReadyWalker() )
			return;

		if( MenuController.keyPressed[MenuController.ACTION_FIRE] ){
			cutArmed = true;
		}

		if( MenuController.keyPressed[MenuController.ACTION_BACK] ){
			GameStateMachine.requestState( GameStateMachine.STATE_PAUSE_MENU, false, true );
			return;
		}

		updateShake();

		// keys 0..3: up, down, left, right
		int cx = 0, cy = 0;
		if( MenuController.keyPressed[MenuController.DIR_UP] ){
			cy -= moveStep;
		}
		if( MenuController.keyPressed[MenuController.DIR_DOWN] ){
			cy += moveStep;
		}
		if( MenuController.keyPressed[MenuController.DIR_LEFT] ){
			cx -= moveStep;
		}
		if( MenuController.keyPressed[MenuController.DIR_RIGHT] ){
			cx += moveStep;
		}

		// The key along the current axis is tried first; the perpendicular key is tried only if
		// that fails.
		if( horizontal ? cx != 0 && moveCursor( cx, false ) : cy != 0 && moveCursor( cy, false ) ){
			return;
		}

		//=============== FALLING TO SECOND PLANE ===============//

		if( horizontal ? cy != 0 && !moveCursor( cy, true ) : cx != 0 && !moveCursor( cx, true ) ){
			MenuController.canvas.playNote( 6, true );
		}

	} // end update

	static void updateShake ()
	{

		// Advances every second frame, so a shake lasts about 34 frames. At the end flipped balls
		// and parked walkers are released and idle walkers are placed again.
		if( shakeTimer > -1 && (MenuController.frameCount & 1) == 0 ){
			shakeTimer++;
			if( shakeTimer > SHAKE_FRAMES ){
				shakeTimer = -1;
			}
			textY -= moveStep;

			for( int i = Ball.count; i < Ball.balls.length; i++ ){
				if( Ball.balls[i].flipY ){
					if( shakeTimer < 0 ){
						Ball.balls[i].flipY = false;
					}else{
						Ball.balls[i].y -= moveStep;
					}
				}
			} // end for

			for( int i = 1; i < Walker.walkers.length; i++ ){
				if( Walker.walkers[i].state < -1 ){
					if( shakeTimer < 0 ){
						Walker.walkers[i].state = -1;
					}else{
						Walker.walkers[i].pos -= moveStep;
					}
				}
			} // end for

			if( shakeTimer < 0 ){
				Walker.assignSegments();
			}
		}

	} // end updateShake

	private final static boolean moveCursor( int positionDelta, boolean moSwap )
	{

		if( moSwap ){
			// The axis is flipped for the probe and flipped back on failure, so a turn sticks only
			// when the move succeeds.
			horizontal = !horizontal;
		}
		int np =( horizontal ? cursorMain : cursorCross) + positionDelta;

		if( pendingSwap ? tryExtend( np, moSwap )
				:( horizontal ? probeSegment( cursorCross, cursorMain, np, moSwap, segsHoriz, segsVert ) : probeSegment( cursorMain, cursorCross, np, moSwap, segsVert, segsHoriz )) ){

			if( horizontal ){
				cursorMain = np;
				moveDir = positionDelta < 0 ? FACING_LEFT : FACING_RIGHT;
			}else{
				cursorCross = np;
				moveDir = positionDelta < 0 ? FACING_UP : FACING_DOWN;
			}

			if( ++moveCount > 7 ){
				moveCount = 0;
			}

			cutArmed = Game.autoCut;

			return true;
		}

		if( moSwap ){
			horizontal = !horizontal;
		}

		return false;

	} // end moveCursor

	private final static boolean tryExtend( int nTarget, boolean swapComplete )
	{

		if( !swapComplete ){
			// At difficulty 2 or more, moving back along the pending segment sends command 1
			// instead of shortening it.
			if( Game.difficulty > 1 && ( atEnd ? nTarget < currentSeg.hi : nTarget > currentSeg.lo) ){
				// moving back along the pending segment
				MenuController.canvas.playNote( 1, true );
				sendCommand( cursorMain, cursorCross, 1 );

				return true;
			}

			// Moving onto the start end of the pending segment is refused.
			if( nTarget == ( atEnd ? currentSeg.lo : currentSeg.hi) ){
				return false;
			}
		}

		Span se;
		if( horizontal ){
			// Touching the cut's own trail refuses the move at difficulty 0 and sends command 1 at
			// higher difficulties.
			if( findSegmentAt( nTarget, cursorCross, pendingSegsB) != null ){
				MenuController.canvas.playNote( 1, true );
				if( Game.difficulty > 0 ){
					sendCommand( cursorMain, cursorCross, 1 );
					return true;
				}
				return false;
			}

			se = findSegmentAt( nTarget, cursorCross, segsVert );
		}else{
			if( findSegmentAt( nTarget, cursorMain, pendingSegsA) != null ){
				MenuController.canvas.playNote( 1, true );
				if( Game.difficulty > 0 ){
					sendCommand( cursorMain, cursorCross, 1 );
					return true;
				}
				return false;
			}

			se = findSegmentAt( nTarget, cursorMain, segsHoriz );
		}

		// A turn starts a new pending span; a straight move stretches the growing end of the
		// current one.
		if( swapComplete ){
			if( horizontal ){
				pendingSegsA = selectSegment( cursorCross, cursorMain, nTarget, pendingSegsA );
			}else{
				pendingSegsB = selectSegment( cursorMain, cursorCross, nTarget, pendingSegsB );
			}
		}else{
			if( atEnd )
				currentSeg.hi = nTarget;
			else
				currentSeg.lo = nTarget;
		}

		if( se != null ){
			commitSegments( se );
		}

		return true;

	} // end tryExtend

	private final static boolean probeSegment( int anp, int target, int datum,
			boolean swapPending, Span spanA, Span spanB )
	{

		if( swapPending ){
			Span se = null;

			// at an end of the current segment, try to turn onto a connecting span
			if( currentSeg.hi == anp || currentSeg.lo == anp ){
				if( (se = findEndpoint( anp, target, spanA)) == null ){
					return false;
				}
				if( datum >= se.lo && datum <= se.hi ){
					currentSeg = se;
					return true;
				}
			}

			return tryCut( anp, target, datum, spanB, !horizontal );
		}

		if( datum >= currentSeg.lo && datum <= currentSeg.hi ){
			return true;
		}

		return tryCut( anp, target, datum, spanB, horizontal );

	} // end probeSegment

	private static boolean tryCut( int anp, int target, int datum, Span seg, boolean alt )
	{

		// Cuts start only while cutArmed is set and crossesBoundary returns true.
		if( !cutArmed )
			return false;

		if( !crossesBoundary( anp, datum, seg ) ){
			return false;
		}

		MenuController.canvas.playNote( 2, false );
		pendingSwap = true;
		savedSeg = currentSeg;
		pivotSide = alt;
		
		// pivot is the cursor coordinate matching pivotSide, so resetLevel can rebuild the cursor
		// from savedSeg.
		pivot = alt == horizontal ? target : anp;
		selectSegment( anp, target, datum, null );

		// add it already and see what it links up to
		if( horizontal ){
			pendingSegsA = currentSeg;
		}else{
			pendingSegsB = currentSeg;
		}

		// A cut that already touches the outline commits at once; otherwise the leader is launched
		// along it.
		Span s = findSegmentAt( datum, anp, seg);
		if( s != null )
			Board.commitSegments( s );
		else
			Walker.launch( horizontal, target == currentSeg.lo );

		return true;

	} // end tryCut

	static boolean crossesBoundary ( int startCoord, int endCoord, Span first )
	{

		// counts the spans covering startCoord up to endCoord; two span ends
		// meeting from opposite sides count once
		boolean up = true;
		// prev is -1 after a lo end at startCoord and 1 after a hi end. A lo and a hi meeting flip
		// the bit once, while two lo ends flip it twice. The bit is returned at the first span at
		// or beyond endCoord.
		int prev = 0;
		for( ; first != null; first = first.next ){
			if( startCoord < first.lo || startCoord > first.hi )
				continue;

			if( startCoord == first.lo ){
				switch( prev ){
				case -1:
					prev = 0;
					break;
				case 1:
					prev = Integer.MAX_VALUE;
					break;
				default:
					prev = -1;
				}
			}else if( startCoord == first.hi ){
				switch( prev ){
				case -1:
					prev = Integer.MAX_VALUE;
					break;
				case 1:
					prev = 0;
					break;
				default:
					prev = 1;
				}
			}

			if( prev != Integer.MAX_VALUE ){
				up = !up;
			}else{
				prev = 0;
			}

			if( first.coord >= endCoord ){
				return up;
			}
		}

		return false;

	} // crossesBoundary

	private final static Span selectSegment( int anp, int target, int datum,
			Span bisector )
	{

		currentSeg = Span.obtain( anp, target, datum );
		// atEnd records whether datum became hi, i.e. whether the new span grows at its hi end.
		atEnd = datum == currentSeg.hi;

		return Span.mergeList( bisector, currentSeg );

	} // end selectSegment

	/**
	 * vSpans must not be null. Each strip between consecutive vSpans coordinates is bounded by
	 * pairs of hSpans covering it whole. Example: a strip 10..20 bounded at 5 and 45 adds 10 × 40
	 * = 400.
	 */
	final static int paintFilled ( Span hSpans, Span vSpans, Graphics g )
	{
		int newScore = 0;
		
		// Without sprite 10, tileSz is -1 and rectangles are filled instead of tiled.
		int tileSz = ScreenRenderer.spriteImages.length > 10 ? ScreenRenderer.spriteImages[ 10 ].getWidth() : -1;

		Span hBegin;
		for( ; vSpans.next != null; vSpans = vSpans.next ){
			int x1 = vSpans.coord;
			int x2 = vSpans.next.coord;
			hBegin = null;

			for( Span hSpan = hSpans; hSpan != null; hSpan = hSpan.next ){
				// segment in vertical list is within range...
				if( hSpan.lo <= x1 && hSpan.hi >= x2 ){
					// we have a starter
					if( hBegin == null ){
						hBegin = hSpan;
					}else{
						// we have a match
						int w = x2 - x1;
						newScore += w * (hSpan.coord - hBegin.coord);
						if( g != null ){
							if( tileSz > 0 ){
								int xa = x1 / tileSz, xb = x2 / tileSz;
								int ya = hBegin.coord / tileSz;
								int yb = hSpan.coord / tileSz;

								// XOR swaps put the tile indices in ascending order.
								if( xa > xb ){
									xa ^= xb;
									xb ^= xa;
									xa ^= xb;
								}
								if( ya > yb ){
									ya ^= yb;
									yb ^= ya;
									ya ^= yb;
								}

								// Tiles are clipped to the rectangle, and the clip is reset to the
								// full screen afterwards.
								g.setClip( x1, hBegin.coord, x2 - x1, hSpan.coord - hBegin.coord );

								for( int x = xa; x <= xb; x++ ){
									for( int y = ya; y <= yb; y++ ){
										g.drawImage( ScreenRenderer.spriteImages[ 10 ], x * tileSz, y * tileSz, Graphics.TOP | Graphics.LEFT );
									}
								} // end for each row

								g.setClip( 0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight );
							}else{
								g.fillRect( x1, hBegin.coord, x2 - x1, hSpan.coord - hBegin.coord );
							}

						} // end if graphics...

						hBegin = null;

						continue;
					}

				}

			} // end for
		} // end for each half

		return newScore;
	}

	private final static void commitSegments ( Span connector )
	{

		int internalArea, externalArea;

		// copies for splitting towards the other side
		Span altEdgesA = Span.copyChain( pendingSegsB ), altEdgesB = Span.copyChain( pendingSegsA );

		Board.splitSegments( true, connector, savedSeg );
		internalArea = Board.paintFilled( pendingSegsA, pendingSegsB, null );

		// The larger part stays open. If the computed side is under half of openArea, the lists are
		// rebuilt for the other side. Example: openArea 10000 with internal 3000 keeps 7000.
		if( internalArea < openArea - internalArea ){
			// the larger area stays as the field, so split the other way
			Span.recycle( pendingSegsB );
			Span.recycle( pendingSegsA );

			pendingSegsB = altEdgesA;
			pendingSegsA = altEdgesB;

			splitSegments( false, connector, savedSeg );
			
			externalArea = openArea - internalArea;
		}else{
		Span.recycle( altEdgesB );
		Span.recycle( altEdgesA );

			externalArea = internalArea;
		} // end externalArea determination

		pendingSwap = false;

		Span.recycle( segsHoriz );
		Span.recycle( segsVert );

		segsHoriz = pendingSegsA;
		segsVert = pendingSegsB;

		pendingSegsA = pendingSegsB = null;

		shakeTimer = 0;

		textX = cursorMain;
		textY = cursorCross - (ScreenRenderer.spriteImages[ 0 ].getHeight() >> 1);
		// Percent of Game.fieldArea just closed: 3000 of 10000 gives 30. Only two digits are
		// shown, so 100 shows as 00.
		long percent = ( openArea - externalArea ) * 100 / Game.fieldArea;
		
		percentChars[ 1 ] = (char) ( '0' + (percent % 10) );
		percentChars[ 0 ] = (char) ( '0' + ((percent / 10) % 10) );
		
		Game.addAreaScore( openArea - externalArea );
		openArea = externalArea;

		// Falling below threshold also adds the shortfall to the score and sends command 0.
		if( openArea < threshold ){
			Game.addAreaScore( threshold - openArea );
			sendCommand( cursorMain, cursorCross, 0 );
			MenuController.canvas.playNote( 5, false );
		}else{
			MenuController.canvas.playNote( 0, false );
		}

		// prepare the current segment now
		currentSeg = mergeInto( currentSeg, horizontal ? segsHoriz : segsVert );

		// Walkers are re-attached only after the lists are replaced.
		Walker.resetLeader();

		Ball.removeOutOfBounds();
		Walker.reattachWalkers();
		
		ScreenRenderer.drawProgressBar();

	} // end commitSegments

	// builds the pending lists for one side of the cut by walking the outline
	// from the connector back to the segment the cut started on
	private final static void splitSegments( boolean bottomFalse, Span cBase, Span cSpan )
	{

		Span ds;
		
		// left picks the list for the first copied span; the lists alternate after that.
		boolean left =
			!horizontal ? true : false,
			extreme =
			(bottomFalse && currentSeg.coord > pivot) || (!bottomFalse && currentSeg.coord < pivot);
			
		if( cBase == cSpan && extreme ){
				// the cut starts and ends on the same span
				ds = Span.obtain( cBase.coord, pivot, currentSeg.coord);
				if( left ){
					pendingSegsA = Span.mergeList( pendingSegsA, ds );
				}else{
					pendingSegsB = Span.mergeList( pendingSegsB, ds );
				}

			return;
		}

		Span endSeg = mergeInto( cSpan, pivotSide ? segsHoriz : segsVert );

		int b = bottomFalse ? cBase.lo : cBase.hi;

		Span chBr = Span.obtain( cBase.coord, currentSeg.coord, b );
		ds = chBr;

		int toLast = currentSeg.coord;

		// while the converging limb isn't reached
		while( ds != endSeg ){
			int triIncr = ds.coord;
			if( left ){
				pendingSegsA = Span.mergeList( pendingSegsA, Span.obtain( ds.coord, ds.lo, ds.hi ) );
				ds = findEndpoint( ds.lo == toLast ? ds.hi : ds.lo, ds.coord,
						segsVert);
			}else{
				pendingSegsB = Span.mergeList( pendingSegsB, Span.obtain( ds.coord, ds.lo, ds.hi ) );
				ds = findEndpoint( ds.lo == toLast ? ds.hi : ds.lo, ds.coord,
						segsHoriz);
			}

			toLast = triIncr;
			left = !left;
		} // end while not reached end of path

		// A closing span runs from the last corner to pivot and is skipped when it would be empty.
		if( toLast != pivot ){
			ds = Span.obtain( endSeg.coord, toLast, pivot );
			if( left ){
				pendingSegsA = Span.mergeList( pendingSegsA, ds );
			}else{
				pendingSegsB = Span.mergeList( pendingSegsB, ds );
			}
		} // end if termination line

		// Joins touching spans on the same coordinate left by the walk.
		pendingSegsA.mergeAdjacent();
		pendingSegsB.mergeAdjacent();

		Span.recycle( chBr );

	} // end splitSegments

	/**
	 * Needs an exact coordinate and an inclusive range match; findEndpoint instead needs
	 * currentPos to equal an end.
	 */
	final static Span findSegmentAt ( int targetCoord, int currentPos, Span series )
	{

		while( series != null ){
			if( targetCoord == series.coord && currentPos >= series.lo && currentPos <= series.hi ){
				return series;
			}

			series = series.next;
		}

		return null;

	} // end findSegmentAt

	final static Span findEndpoint ( int currentCoord, int currentPos, Span series )
	{

		while( series != null ){
			if( currentCoord == series.coord && (series.lo == currentPos || series.hi == currentPos) ){
				return series;
			}

			series = series.next;
		}

		return null;

	} // end findEndpoint

	/**
	 * Searches the sorted list for the given span itself, or a span on the same
	 * coordinate that contains it or lies inside it.
	 * @param givenSeg the span to check
	 * @param checkSpan the sorted list to search
	 * @return the matching span from the list, else the given span
	 */
	private final static Span mergeInto( Span givenSeg, Span checkSpan )
	{

		while( checkSpan != null ){
			if( checkSpan == givenSeg ){
				return givenSeg;
			}

			if( checkSpan.coord == givenSeg.coord ){
				if( givenSeg.lo >= checkSpan.lo && givenSeg.hi <= checkSpan.hi ){
					// segment is within range
					return checkSpan;
				}

				if( checkSpan.lo >= givenSeg.lo && checkSpan.hi <= givenSeg.hi ){
					// series span is inside the given segment
					return checkSpan;
				}
				// otherwise, it must be someplace else on the same line -- keep searching
			} // end if segment coordinates are equal

			if( checkSpan.coord > givenSeg.coord ){
				// the list is sorted, so it's not here
				break;
			}

			checkSpan = checkSpan.next;

		} // end for search loop

		return givenSeg;
		
	} // end mergeInto
	
	/**
	 * For max > min the result is min..max-1, e.g. (0, 4) gives 0..3.
	 */
	final static int randomInRange ( int min, int max )
	{

		int r = rng.nextInt();
		if( r < 0 ){
			r = -r; // abs()
		}
		return r % (max - min) + min;

	}

	final static void sendCommand ( int datum, int target, int cmd )
	{

		// Parameters pass through itemTimers 0..2; command 0 requests state -2, any other -3.
		MenuController.itemTimers[ 0 ] = datum;
		MenuController.itemTimers[ 1 ] = target;
		MenuController.itemTimers[ 2 ] = cmd;

		byte state = cmd == 0 ? GameStateMachine.ACTION_LEVEL_DONE : GameStateMachine.ACTION_LOSE_LIFE;
		GameStateMachine.requestState( state, false, true );

	} // end sendCommand
	
} // end Board
