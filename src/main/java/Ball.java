//disco ball!!!!
public class Ball{
	static final boolean debug=false; 
	
	//ball startup 
	static final int defaultSize=32;
	
	/**
	 * half the width of the disco ball
	 */
	static int  margin=defaultSize>>3; 
	
	/** 
	 *  pool of disco balls, grown when a level needs more of them
	 */
	static Ball[] balls=new Ball[1];
	
	/**
	 * current level discoball count
	 */
	static int count;
	/**
	 * maximum ball speed, in 1/128 steps
	 */
	static int maxSpeed;


	/** x position of the disco ball
	 */
	int x=0;
	
	/** y position of the disco ball
	 */
	int y=0;
	
	
	int speed=1,subSpeed=0;


	boolean flipX=false,flipY=false;
	int accumX=0,accumY=0;
	
	
	static{
		for(int i=0;i<balls.length;i++)
			balls[i]=new Ball();
		count=4;
		maxSpeed=defaultSize;
	};
	
	 static final void resetAll(){
		// The pool only grows, to count+4 slots, and existing Ball objects are kept.
		if(count>balls.length){
			final Ball[] d=Ball.balls;
			Ball.balls=new Ball[count+4];
			for(int i=0;i<balls.length;i++)
				balls[i]=(i<d.length&&d[i]!=null?d[i]:new Ball());
		}
		final int maxX=Board.marginRight-margin;
		final int maxY=Board.marginBottom-margin;
		final int minX=Board.marginLeft+margin;
		final int minY=Board.marginTop+margin;

		for(int i=0;i<balls.length;i++){
			Ball b=balls[i];
			if(i<count){
				//random ball position
				b.x=Board.randomInRange(minX,maxX);
				b.y=Board.randomInRange(minY,maxY);
				//random movement
				final int r=Board.randomInRange(0,3);
				// Two random bits pick one of four diagonal directions.
				b.flipY=(r&1)==0;
				b.flipX=(r&2)==0;
				b.speed=Board.randomInRange(maxSpeed>>1,maxSpeed);
				
				// Speed is in 1/128 pixel steps, so it is split into whole pixels and a remainder
				// the accumulators carry. For example, 300 gives speed 2 and subSpeed 44.
				b.subSpeed=b.speed%128;
				b.speed/=128;
			}else{
				b.flipY=false;
			}
		}
	}

	static final boolean moveAll(){
		if(count<1)
			return false;
		
		for(int i=0;i<count;i++){
			Ball b=balls[i];

			int step=b.speed;
			b.accumX+=b.subSpeed;
			if(b.accumX>128){
				step+=b.accumX/128;
				b.accumX%=128;
			}
			// A negative result from bounceOff marks a bounce, so negating it recovers the
			// position and the direction flag is reversed.
			if((b.x=Ball.bounceOff(b.y,b.x,step,b.flipX,Board.segsVert))<0){
				b.x=-b.x;
				b.flipX=!b.flipX;
			}
			step=b.speed;
			b.accumY+=b.subSpeed;
			if(b.accumY>128){
				step+=b.accumY/128;
				b.accumY%=128;
			}

			if((b.y=Ball.bounceOff(b.x,b.y,step,b.flipY,Board.segsHoriz))<0){
				b.y=-b.y;
				b.flipY=!b.flipY;
			}
		}
		
		// collision ///////////////////////////////////////////////////////////
		for(int i=0;i<count;i++){
			Ball b=balls[i];
			
			final int xl=b.x-margin;
			final int xh=b.x+margin;
			final int yl=b.y-margin;
			final int yh=b.y+margin;
			
			// Segment lists are sorted by coord, so the scan stops once coord passes the ball's
			// far edge. A hit needs coord inside the ball box and a span straddling one of its
			// edges.
			for(Span d=Board.pendingSegsB;d!=null&&d.coord<xh;d=d.next)
				if(d.coord>xl&&((d.hi>yl&&d.lo<yl)||(d.hi>yh&&d.lo<yh))){
					//ball kills hero
					MenuController.canvas.playNote(4,true);
					// The first hit ends the call, so the remaining balls are not tested this
					// tick.
					Board.sendCommand(b.x,b.y,4);
					return true;
				}
			
			for(Span c=Board.pendingSegsA;c!=null&&c.coord<yh;c=c.next)
				if(c.coord>yl&&((c.hi>xl&&c.lo<xl)||(c.hi>xh&&c.lo<xh))){
					//ball kills hero
					MenuController.canvas.playNote(4,true);
					Board.sendCommand(b.x,b.y,4);
					return true;
				}
		}
		
		
		return false;
	}
	
	/**
	 * moves a ball along one axis and bounces it off the first segment in its way.
	 * @param pos ball position on the other axis
	 * @param ball ball position on the moving axis
	 * @param move distance to move
	 * @param dir true when moving toward larger coordinates
	 * @param d sorted segment list to test against
	 * @return the new position, negated when the ball bounced
	 */
	private static final int bounceOff(final int pos,int ball,int move,final boolean dir,Span d){
		int l=ball,h=l;

		if(dir){
			// The tested interval runs from the ball's leading edge to that edge plus the move.
			// With ball 100, move 3 and margin 4, moving up gives l 104 and h 107.
			h+=move+margin;
			l+=margin;
		}else{
			l-=move+margin;
			h-=margin;
		}
		
		int			s=-1;
		final int	yl=pos+margin;
		final int	yh=pos-margin;

		while(d!=null&&d.coord<=h){
			if(	d.coord>=l&&
				((d.hi>yh&&d.lo<yh)||
				 (d.hi>yl&&d.lo<yl))
			){
				s=d.coord;
				// The list is sorted, so moving up the first hit is the nearest. Moving down, the
				// loop keeps the last hit at or below h instead.
				if(dir)
					break;
			}
			d=d.next;
		}
		
		if(s<0){
			if(dir)
				return move+ball;
			else
				return ball-move;
		}

		if(dir){
			// The position changes only if the reflected point lands beyond the leading edge.
			// Otherwise the ball stays put and only its direction flips.
			if((move=s-(move-(s-h)))>l)
				ball=move-margin;
		}else{
			if((move=s+(move-(l-s)))<h)
				ball=move+margin;
		}
		
		return -ball;
	}
	static final void removeOutOfBounds(){
		// i only advances when the ball stays. A removed ball is moved past count, and the order
		// of the rest is kept.
		for(int i=0;i<count;){
			if(Board.crossesBoundary(balls[i].x,balls[i].y,Board.segsHoriz)){
				i++;
				continue;
			}

			final Ball t=balls[i];
			for(int j=i+1;j<count;j++)
				balls[j-1]=balls[j];
			
			balls[--count]=t;
			Game.addScore(48);
			t.flipY=true;
		}
	}
}
