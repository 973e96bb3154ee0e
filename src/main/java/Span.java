/**
 * A span at one coordinate covering lo..hi, also used as a node of a singly
 * linked list sorted by coordinate, then lo.
 */

public class Span {

	private final static int POOL_LIMIT = 150;
	private static int
			allocCount = 0,
			freeCount = 0,
			peakCount = 0;

	int coord;
	int lo, hi;
	Span next = null;

	/**
	 * lo <= hi whatever the argument order.
	 */
	private Span( int value, int bottomRange, int topRange ){
		coord = value;
		if( bottomRange > topRange ){
			lo = topRange;
			hi = bottomRange;
		}else{
			lo = bottomRange;
			hi = topRange;
		}
	} // end ctor

	/**
	 * Needs a sorted list. It joins the next span on the same coordinate touching at either end,
	 * then rechecks the same node. Example: 3:0>5 and 3:5>9 become 3:0>9.
	 */
	final void mergeAdjacent(){
		Span top = this;
		while( top.next != null ){
			if( top.coord == top.next.coord ){
				if( top.lo == top.next.hi ){
					top.lo = top.next.lo;
					top.next = detachHead( top.next );
					continue;
				}else if( top.hi == top.next.lo ){
					top.hi = top.next.hi;
					top.next = detachHead( top.next );
					continue;
				}
			} // end if
			top = top.next;
		} // end while
	} // end mergeAdjacent

	final static void clearPool(){
	} // end clearPool

	/**
	 * No pooling happens: obtain and recycle only count. allocCount - freeCount is the live count,
	 * and peakCount is its maximum.
	 */
	final static Span obtain( int coord, int lo, int hi ){
		allocCount++;
		if( allocCount - freeCount > peakCount ){
			peakCount = allocCount - freeCount;
		}
		
		return new Span( coord, lo, hi );
	} // end obtain

	final static Span detachHead( Span starter ){

		if( starter == null )
			return null;

		Span tail = starter.next;
		starter.next = null;
		recycle( starter ); // recycles one at a time

		return tail;

	} // end detachHead 

	/**
	 * Counts the whole chain from span onward.
	 */
	final static void recycle( Span span ){

		if( span == null )
			return;

		int s = 0;
		while( span != null ){
			s++;
			span = span.next;
		}

		freeCount += s;

	} // end recycle

	void dump(){
		Span ds = this;
		System.out.print( "       " );
		while( ds != null ){
			System.out.print( ds + "; " );
			ds = ds.next;
		}
		System.out.print( "\n" );
	} // end dump

	@Override
	public String toString(){
		return new StringBuffer().append( coord ).append( ':' ).append( lo )
				.append( '>' ).append( hi ).toString();
	} // end toString

	@Override
	public boolean equals( Object o ){
		Span s = (Span) o;
		return s.coord == coord && s.lo == lo && s.hi == hi;
	} // end equals


	/**
	 * Copies are re-inserted through mergeList, so the result is sorted and zero-length spans are
	 * left out.
	 */
	static Span copyChain( Span head ){
		if( head == null ){
			return null;
		}

		Span neu = mergeList( null, obtain( head.coord, head.lo, head.hi ) );
		while( ( head = head.next) != null ){
			neu = mergeList( neu, obtain( head.coord, head.lo, head.hi ) );
		}

		return neu;

	} // end copyChain

	/**
	 * Inserts a single span into the sorted list; a zero-length span is
	 * dropped and anything chained after the inserted span is released.
	 * 
	 * @param arg the list head
	 * @param preSort the span to insert
	 * @return the new list head
	 */
	public static Span mergeList( Span arg, Span preSort ){

		if( preSort == null ){
			return arg;
		}else if( preSort.lo == preSort.hi ){
			recycle( preSort );
			return arg;
		}

		// When arg is null, preSort is returned with its chain intact.
		if( arg == null ){
			return preSort;
		}

		// valid call ... single segment to sort

		if( preSort.next != null ){
			recycle( preSort.next );
			preSort.next = null;
		}

		Span n = arg;
		Span prev = null;

		while( n != null ){
			// A span equal in coord and lo goes after the existing one.
			if( preSort.coord < n.coord || preSort.coord == n.coord
					&& preSort.lo < n.lo ){

				preSort.next = n;
				if( prev == null ){
					arg = preSort;
				}else{
					prev.next = preSort;
				}

				break;
			}

			if( n.next == null ){
				// line under test is terminal
				n.next = preSort;
				break;
			}

			prev = n;
			n = n.next;

		} // end while

		return arg;

	} // end mergeList

	
} // end Span
