public class Walker {

	private static final boolean DEBUG_MODE = false;

	static int tolerance = 4,
			walkerCount,
			speed;

	/**
	 * Slot 0 holds the leader started by launch; slots 1..walkerCount hold the others, so the
	 * array needs at least walkerCount + 1 entries.
	 */
	static Walker[] walkers = new Walker[1];

	byte state = -1;
	boolean onHorizontal = true,
			towardsEnd = true;
	Span segment = null;
	
	int pos = 0,
			step = 1;
	int timer = 0;
	/**
	 * Fractional part of the per-call step in units of Board.FIXED_ONE (128); walk adds it to
	 * timer and takes one extra unit each time timer passes 128.
	 */
	int accumStep = Board.FIXED_ONE / 2;
	
	static {
		for( int i = 0; i < walkers.length; i++ ){
			walkers[i] = new Walker();
		}

		walkerCount = 4;
		speed = 32;
	} // end static
	
	// grows the walker array when the walker count exceeds it

	static final void assignSegments() {
		// Growth leaves two spare slots and keeps existing objects. Example: walkerCount 6 with
		// length 5 gives length 9.
		if( walkerCount > walkers.length - 1 ){
			Walker[] old = walkers;
			walkers = new Walker[walkerCount + 3];
			// keep the existing walkers, fill the remaining slots with new ones
			for( int i = 0; i < walkers.length; i++ )
				 walkers[i] = i < old.length && old[i] != null ? old[i] : new Walker();
		}

		boolean firstSide = Board.horizontal;

		Span firstSpan = firstSide ? Board.segsHoriz : Board.segsVert;

		// firstEdge is the end of the current segment nearer the cursor, with the hi end winning a
		// tie. Example: lo 10, hi 50, cursor 20 gives 10.
		int play = firstSide ? Board.cursorMain : Board.cursorCross,
				firstEdge = play - Board.currentSeg.lo < Board.currentSeg.hi - play ? Board.currentSeg.lo
						: Board.currentSeg.hi;

		// the perpendicular span touching the nearer end of the current segment
		Span otherSpan = firstSide ? Board.findEndpoint(firstEdge, Board.currentSeg.coord, Board.segsVert)
						: Board.findEndpoint(firstEdge, Board.currentSeg.coord, Board.segsHoriz);

		for( int idx = 1; idx <= walkerCount; idx++ ){
			// Only walkers with a state below 0 are placed again.
			if( walkers[idx].state > -1 ){
				continue;
			}

			int cnt = 0;
			// Steps through the list, restarting at a list head when it runs out and switching
			// lists only when otherSpan exists. It skips the current segment, the span at its
			// nearer end and about half the others at random. The count caps the search at 42
			// tries.
			do {
				if( firstSpan == null ){
					if( otherSpan != null ){
						firstSide = !firstSide;
					}
					firstSpan = firstSide ? Board.segsHoriz : Board.segsVert;
				}else{
					firstSpan = firstSpan.next;
				}
			}while( cnt++ <= 40
					&& (firstSpan == null || firstSpan == Board.currentSeg || firstSpan == otherSpan || Board.randomInRange(0,
							4) < 2) );

			Walker w = walkers[idx];
			w.state = 2;
			w.segment = firstSpan;
			w.pos = Board.randomInRange(firstSpan.lo, firstSpan.hi);
			w.onHorizontal = firstSide;
			w.towardsEnd = (w.pos & 1) == 0;
			// randomInRange excludes its upper bound, so speed 32 gives 16..31. Below FIXED_ONE
			// this means step 0, with the whole value kept as the fraction.
			w.accumStep = Board.randomInRange(speed >> 1, speed);
			w.step = w.accumStep / Board.FIXED_ONE;
			w.accumStep %= Board.FIXED_ONE;

		} // end for

	}

	/**
	 * Re-attaches all walkers to the current segment lists; walkers whose
	 * segment is gone are either dropped or parked.
	 */
	static final void reattachWalkers() {
		Span s;

		int idx = 1;
		while( idx <= Walker.walkerCount ){
			Walker w = Walker.walkers[idx];
			if( (s = Board.findSegmentAt(w.segment.coord, w.pos,
					w.onHorizontal ? Board.segsHoriz : Board.segsVert)) != null ){
				w.segment = s;
				idx++;
				continue;
			}

			// randomInRange(0, 3) is 0..2, so difficulty 0 always drops and 3 or more never does.
			if( Board.randomInRange(0, 3) >= Game.difficulty ){
				// the higher the difficulty, the fewer walkers are dropped
				for( int j = idx + 1; j <= Walker.walkerCount; j++ ){
					// idx is not advanced, so the walker shifted into idx is checked next. The
					// dropped object is parked just past the new count.
					Walker.walkers[j - 1] = Walker.walkers[j];
				}
				Walker.walkerCount--;
				Walker.walkers[Walker.walkerCount + 1] = w;
			}else{
				if( w.onHorizontal ){
					// A parked walker keeps its point as timer then pos, in the same order
					// sendCommand receives it.
					w.timer = w.pos;
					w.pos = w.segment.coord;
				}else{
					w.timer = w.segment.coord;
				}
				idx++;
			}

			w.segment = null;
			Game.addScore(16);
			// State -2 hands the walker to updateShake, which shifts pos until the shake ends and
			// then sets it back to -1.
			w.state = -2;
		} // end while
	}

	final static boolean moveReadyWalker() {
		// The leader goes first; if it reaches the cursor, no other walker moves in this call.
		if( walkers[0].state > -1 ){
			if( walkers[0].advanceLeader() ){
				Board.sendCommand(Board.cursorMain, Board.cursorCross, 2);
				return true;
			}
		}

		boolean paintedConfirmation = false;

		for( int idx = 1; idx <= walkerCount; idx++ ){
			if( walkers[idx].state > -1 ){
				if( walkers[idx].walk(Board.segsHoriz, Board.segsVert) ){
					Walker w = walkers[idx];
					int sourceCoord = w.segment.coord;
					int sourcePos = w.pos;

					if( w.towardsEnd ){
						// Reports a point half the tolerance ahead in the walking direction;
						// tolerance 4 moves it by 2.
						sourcePos += tolerance >> 1;
					}else{
						sourcePos -= tolerance >> 1;
					}

					// note that a segment's coordinate is the perpendicular
					// index of that segment (remember, segments are one coord
					// and a range), so each of these is transposed like so...
					Board.sendCommand(w.onHorizontal ? sourcePos : sourceCoord, w.onHorizontal ? sourceCoord : sourcePos,
							3);
					paintedConfirmation = true;
					w.state = -1;
					break;
				}
			}
		} // end for

		return paintedConfirmation;
	}

	final static void launch(boolean horizontal, boolean towardsUpper) {
		Walker w = walkers[0];
		w.onHorizontal = horizontal;
		w.towardsEnd = towardsUpper;
		// advanceLeader counts timer up until it reaches -1, so a lower value delays the next
		// state change.
		w.timer = Board.randomInRange(Game.leaderDelay * 2, Game.leaderDelay);
		w.segment = Board.currentSeg;
		w.pos = w.towardsEnd ? w.segment.lo : w.segment.hi;
		w.state = 0;
	}

	final static void resetLeader() {
		walkers[0].segment = null;
		walkers[0].timer = 0;
		walkers[0].state = -1;
	}

	final boolean advanceLeader() {
		// States 0 and 1 only wait. The second expiry sets state 2, and from then on the leader
		// walks the pending lists.
		if( state < 2 ){
			timer++;

			if( timer >= -1 ){
				state++;
				if( state > 1 ){
					timer = 0;
					MenuController.canvas.playNote(3, false);
				}else{
					timer = Board.randomInRange(Game.leaderDelay * 2, Game.leaderDelay);
				}
			}
			return false;
		}

		return walk(Board.pendingSegsA, Board.pendingSegsB);
	}

	// moves the walker along the outline; returns true once it reaches the
	// cursor on the current segment
	final boolean walk(Span altSpanA, Span altSpanB) {
		int remaining = step;
		// Example: with accumStep 40, the fourth call brings timer to 160, takes one extra unit
		// and carries 32.
		timer += accumStep;
		if( timer > Board.FIXED_ONE ){
			remaining++;
			timer %= Board.FIXED_ONE;
		}

		while( remaining > 0 ){
			// Arrival is checked only on the current segment, within tolerance of the cursor along
			// the board's active axis.
			if( segment == Board.currentSeg ){
				int diff =
						Board.horizontal ? pos - Board.cursorMain : pos - Board.cursorCross;
				if( diff < 0 )
					diff = -diff;
				if( diff <= tolerance ){
					MenuController.canvas.playNote(4, true);
					return true;
				}
			}

			int walkDist = towardsEnd ? segment.hi - pos : pos - segment.lo;
			if( walkDist > remaining ){
				if( towardsEnd ){
					pos += remaining;
				}else{
					pos -= remaining;
				}
				remaining = 0;
				break;
			}

			// At a corner pos becomes the segment's coordinate. The other list is then searched
			// for a span on the reached end that has an end at pos.
			pos = segment.coord;
			// it is now in a position to check the other side
			onHorizontal = !onHorizontal;
			if( (segment = Board.findEndpoint(towardsEnd ? segment.hi : segment.lo, pos, onHorizontal ? altSpanA : altSpanB)) == null ){
				return false;
			}
			// Entering a span at lo means walking towards hi.
			towardsEnd = pos == segment.lo;

			remaining -= walkDist;

		}

		return false;
	}

}
