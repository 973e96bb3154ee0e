/*
 * Holds game-wide state (score, lives, level, settings) and the loaders that fill it. startGame
 * restores saved progress from a record store and loads the shared image strip. loadStage loads
 * one stage's sprites and sets the sizes Walker and Ball depend on. After Board.initLevel,
 * updateSpeeds derives the goal share, walker and ball counts and speeds from the level. Images
 * are stored without the bytes kept in pngHeader, which buildImage splices back around each one
 * before decoding. Text resources are read into ScreenRenderer.menuLines, either as a list or
 * wrapped to a pixel width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game{
	/**
	 * The first headerBytes (16) bytes go in front of each stored image and the remaining 12 after
	 * it.
	 */
	private static final byte[] pngHeader={
		(byte)0x89,(byte)0x50,(byte)0x4e,(byte)0x47,(byte)0x0d,(byte)0x0a,(byte)0x1a,(byte)0x0a,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x0d,(byte)0x49,(byte)0x48,(byte)0x44,(byte)0x52,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x49,(byte)0x45,(byte)0x4e,(byte)0x44,(byte)0xae,(byte)0x42,(byte)0x60,(byte)0x82};
	private static final int pngHeaderLength=pngHeader.length;
	
	private static final int headerBytes=16;
	private static final String storeName="GameState";
	private static final int maxLevelCount=3;
	
	static final int pageSize=10;
	/**
	 * Layout: byte 0 holds flags (bit 0 sound, bit 1 auto cut), then stage, difficulty and
	 * bestLevel, then bestScore big-endian in bytes 4-7.
	 */
	private static final int recordSize=8;
	
	
	static int score=0;
	static int level=0,lives=3;
	static byte stage=0,loadedStage=-1;
	static int goalShare=600,leaderDelay=-20;
	static int fieldArea;
	
	static boolean soundOn=true,autoCut=true;

	static int bestScore=0;
	static byte bestLevel=0;
	static byte difficulty=0;
	
	
	// loads saved progress and shared images, then sets the menu mode
	public static final void startGame(){
		// Loading time is measured so the finally block can add the ticks it would have covered;
		// for example, 1000 ms at 50 ms per tick adds 20 frames.
		long st=System.currentTimeMillis();
		try{
			loadProgress();
			ScreenRenderer.requestRepaint((byte)10);
			Span.clearPool();
			ScreenRenderer.requestRepaint((byte)20);
			// A full-screen image whose Graphics is kept in overlayGraphics, which drawWorld later
			// draws into.
			ScreenRenderer.backgroundImage=Image.createImage(ScreenRenderer.screenWidth,ScreenRenderer.screenHeight);
			ScreenRenderer.overlayGraphics=ScreenRenderer.backgroundImage.getGraphics();
			
			ScreenRenderer.requestRepaint((byte)30);
			MenuController.canvas.setMode((byte)0x28);
			
			//load background sprites
			ScreenRenderer.imageList=loadImageStrip("/i",(byte)0x7f);
			
			// A failed strip load returns null; an empty array keeps later length checks, such as
			// the one in loseLife, from failing.
			if(ScreenRenderer.imageList==null)
				ScreenRenderer.imageList=new Image[0];
			
		}finally{
			// This runs even when loading throws, so waiting is cleared and the layout is still
			// set up.
			ScreenRenderer.waiting=false;
			ScreenRenderer.setupLayout();
			
			st=(System.currentTimeMillis()-st);
			MenuController.frameCount+=st/GameLoop.tickMillis;
			GameStateMachine.transitionTicks++;
		}
	}
	static final boolean loadStage(){
		if(loadedStage==stage&&ScreenRenderer.spriteImages!=null)
			return true;

		try{
			GameStateMachine.loadingProgress=0;
			
			ScreenRenderer.spriteImages=Game.loadImageStrip("/"+stage,(byte)100);
			// The old overlay is dropped before garbage collection so its memory can be reclaimed
			// before the next one is decoded.
			ScreenRenderer.overlayImage=null;
			collectGarbage();
			
			try{
				// The overlay is optional: any failure leaves overlayImage null and the stage
				// still loads.
				ScreenRenderer.overlayImage=Image.createImage("/"+stage+".jpg");
			}catch(Exception e){
				ScreenRenderer.overlayImage=null;
			}
			ScreenRenderer.requestRepaint((byte)127);
			

			loadedStage=stage;
			
			
			// This needs at least 10 sprites. An index error, or a null strip, falls into the
			// catch, which unloads the stage again even though loadedStage was already set.
			Walker.tolerance=(ScreenRenderer.spriteImages[0].getHeight()+ScreenRenderer.spriteImages[8].getHeight())/3;
			Ball.margin=ScreenRenderer.spriteImages[9].getWidth()>>1;
			
			
			return true;
		}catch(Exception ner){}
		// Reached only after an exception; clearing loadedStage makes the next call retry.
		unloadStage();
		return false;
	}
	static final void unloadStage(){
		loadedStage=-1;
		ScreenRenderer.spriteImages=null;
		ScreenRenderer.mapImage=null;
		collectGarbage();
	}
	
	static final boolean checkNewBest(){
		// Only a strictly higher score counts. It records the current stage as bestLevel and saves
		// immediately.
		if(score>bestScore){
			bestScore=score;
			bestLevel=stage;
			saveProgress();
			return true;
		}
		return false;
	}
	
	/**
	 * takes away a life, redraws the map and resets the level
	 */
	static final void loseLife(){
		lives--;
		// The progress bar is drawn only when the shared list has more than 22 images.
		if(ScreenRenderer.imageList.length>0x16)
			ScreenRenderer.drawProgressBar();
					
		//Redraw map image anyway
		ScreenRenderer.drawWorld(ScreenRenderer.overlayGraphics);
		Board.resetLevel(false);
	}
	
	static final boolean isGameOver(){
		return lives<1;
	}
	static final boolean advanceLevel(){
		ScreenRenderer.drawWorld(ScreenRenderer.overlayGraphics);
	
		// Each advance adds 1 plus the difficulty, so difficulty 2 moves up three levels at a
		// time.
		level+=1+difficulty;
		
		Board.initLevel();
		
		updateSpeeds();
		return level>0;
	}
	
	
	//level reset
	static final void resetGame(){
		lives=3;
		score=0;
		// Adding zero only refreshes the score digits after the reset.
		addScore(0);
		
		// The starting level is 0, 6 or 12 for difficulty 0, 1 or 2.
		level=6*difficulty;
		Board.initLevel();
		
		updateSpeeds();
	}
	
	private static final void updateSpeeds(){
		final long t=Game.fieldArea;
		
		// goalShare is in 1/1024ths of fieldArea. Level 0 gives 750 and level 4 gives 550; level 5
		// gives 500 and level 35 gives 200. From level 36 it is 200-level, down to a floor of 40.
		Game.goalShare=(level<5?750-(level*50):550-(level*10));
		if(Game.goalShare<200)
			Game.goalShare=200-level;
		if(Game.goalShare<40)
			Game.goalShare=40;
		
		
		// The multiplication is done in long to avoid overflow; with goalShare 750 the threshold
		// is about 73% of the field.
		Board.threshold=(int)((t*Game.goalShare)>>10);
		
		
		// Shifting left by 7 then right by 4 multiplies by 8, so level 0 gives 32*moveStep.
		int baseSpeed=(((level+4)<<7)>>4)*Board.moveStep;

		// Level 0 gives -32, level 15 gives -17 and level 16 gives -16. From level 32 the cap
		// below holds it at -8.
		if(level<0x10)
			Game.leaderDelay=level-0x20;
		else
			Game.leaderDelay=((level-0x10)>>1)-0x10;
		
		if(Game.leaderDelay>-8)
			Game.leaderDelay=-8;
		
		// The first walker is 2*moveStep faster than base. Its step is split into a whole part and
		// a remainder of FIXED_ONE.
		Walker.walkers[0].step=baseSpeed+(Board.moveStep<<1);
		Walker.walkers[0].accumStep=(Walker.walkers[0].step%Board.FIXED_ONE);
		Walker.walkers[0].step/=Board.FIXED_ONE;
		// (level+3)/4 gives 0 walkers at level 0, 1 at levels 1 to 4, and 2 at level 5.
		Walker.walkerCount=(level+3)/4;

		// The inclusive bound resets walkers 0 through walkerCount, stopping at the end of the
		// array.
		for(int i=0;i<=Walker.walkerCount;i++){
			if(i>=Walker.walkers.length)
				break;
			Walker.walkers[i].state=-1;
			Walker.walkers[i].segment=null;
		}
		Walker.speed=(2*baseSpeed)/3;
		
		Walker.assignSegments();
		
		// (level+1)/3 gives no balls at levels 0 and 1, and one ball at level 2; resetAll grows
		// the pool if needed.
		Ball.count=(level+1)/3;
		//handle ball speed
		Ball.maxSpeed=baseSpeed;
		Ball.resetAll();
		
	}

	
	
	
	static final void addAreaScore(long area){
		// Scaled by 256, so clearing the whole field scores 256 and half of it scores 128.
		addScore((int)((area<<8)/Game.fieldArea));
	}
	//adds points, scaled by difficulty, and updates the score digits
	static final void addScore(int s){
		int i;
		score+=s;
	
		// Each difficulty step adds a quarter on top; s=100 at difficulty 2 adds another 50.
		score+=(s*difficulty)>>2;
		
		// Digits are stored least significant first, so 305 becomes 5,0,3 followed by -1 for each
		// unused position. Position 0 is always written, so a score of 0 shows a single 0.
		for(s=score,i=0;i<ScreenRenderer.digitValues.length;i++){
			if(s<1&&i>0){
				ScreenRenderer.digitValues[i]=-1;
			}else{
				ScreenRenderer.digitValues[i]=(byte)(s%10);
				s/=10;
			}
		}
	}

	static final boolean loadProgress(){
		byte[] r=readRecord(1);
		// A missing or short record counts as no save: the current defaults are written instead,
		// which creates the record.
		if(r!=null&&r.length>=recordSize){
			
			soundOn=(r[0]&1)!=0;
			autoCut=(r[0]&2)!=0;
			stage=r[1];
			
			//catch error
			if(stage<0||stage>=ScreenRenderer.mapNodes.length)
				stage=0;
			
			difficulty=r[2];
			bestLevel=r[3];
			
			bestScore=unpackInt(4,r);
			return true;
		}
		return saveProgress();
	}
	
	/////////////////////
	public static final boolean saveProgress(){
		byte[] bytes=new byte[recordSize];
		bytes[0]=(soundOn?(byte)1:(byte)0);
		if(autoCut)
			bytes[0]+=2;
		
		bytes[1]=stage;
		
		bytes[2]=difficulty;
		bytes[3]=bestLevel;
		packInt(4,bestScore,bytes);
		
		return writeRecord(1,bytes);
	}

	//reads one record of the saved game state
	///////////////////
	private static final byte[] readRecord(int id){
		RecordStore store=null;
		try{
			store=RecordStore.openRecordStore(storeName,false);
			return store.getRecord(id);
		}catch(Exception ex){
		}finally{
			
			try{
				// If opening failed, store is null and the resulting exception is swallowed here.
				store.closeRecordStore();
			}catch(Exception ex){
			}
		}
		return null;
	}
	private static final boolean writeRecord(int id,byte[] data){
		RecordStore store=null;
		try{
			store=RecordStore.openRecordStore(storeName,true);
			
			// Record-store ids start at 1; an id below the next id is overwritten in place,
			// otherwise the data is added as a new record.
			if(store.getNextRecordID()>id)
				store.setRecord(id,data,0,data.length);
			else
				store.addRecord(data,0,data.length);
			return true;
		}catch(Exception ex){
		}finally{
			try{
				store.closeRecordStore();
			}catch(Exception ex){
			}
		}
		return false;
	}
	
	////////////////////
	
	/**
	 * 
	 * @param offset position of integer in the array
	 * @param i data 
	 * @param p file data
	 * @see unpackInt
	 */
	public static final void packInt(int offset,int i,byte[] p){
		// Big-endian: 0x01020304 is stored as 01 02 03 04 starting at offset.
		p[offset+3]=(byte)i;
		i=(i>>8);
		p[offset+2]=(byte)i;
		i=(i>>8);
		p[offset+1]=(byte)i;
		i=(i>>8);
		p[offset]=(byte)i;
	}
	
	/**
	 * 
	 * @param offset position of integer inside array
	 * @param p file data
	 * @return int from file
	 * @see packInt
	 */
	static int unpackInt(int offset, byte[] p){
		// Masking with 0xff stops negative bytes from sign-extending over the higher bytes.
		return (p[offset++]&0xff)<<24|
		(p[offset++]&0xff)<<16|
		(p[offset++]&0xff)<<8|
		(p[offset]&0xff);
	}

	/////////////////////
	static void loadStrings(String file,int position)throws IOException{
		InputStream i=file.getClass().getResourceAsStream(file);
		if(i==null)
			return;
		try{
			int end;
			if(position>0)
			i.skip(position<<1);
			// The resource starts with a table of 2-byte offsets indexed by position; the chosen
			// offset is then skipped from the point just after that entry.
			i.skip(((end=i.read())<<8)|(i.read()));
			
			if((end=i.read())<0)
				return;
		
			ScreenRenderer.menuLines=new String[end];
			
			StringBuffer b=new StringBuffer();
			for(int n=0;n<ScreenRenderer.menuLines.length;n++){
				// Each string ends at a zero byte. An empty string leaves its entry null, and end
				// of stream stops the loop with the remaining entries null.
				while((end=i.read())>0)
					b.append((char)end);
				if(end<0)
					break;
				if((end=b.length())>0){
					ScreenRenderer.menuLines[n]=b.toString();
					b.delete(0,end);
				}
			}
		}finally{
			try{
				i.close();
			}catch(Throwable ig){
			}
		}
	}
	
	static void loadWrappedText(String file, int position,int maxW)throws IOException{
		InputStream i=file.getClass().getResourceAsStream(file);
		if(i==null)
			return;
		int c;

		try{
			if(position>0)
				i.skip(position<<1);
			i.skip(((c=i.read())<<8)|(i.read()));
			
			// The count byte is read only to detect end of stream, since the text here is a single
			// zero-terminated string.
			if((c=i.read())<0)
				return;
		
			StringBuffer b=new StringBuffer();
			
			while((c=i.read())>0)
				b.append((char)c);
			if(c<0)
				return;
			if((c=b.length())>0){

				
				
				Vector v=new Vector();
	/////////////////////////////////////////
				char[] text=new char[b.length()];
				b.getChars(0,text.length,text,0);
				b.delete(0,c);
				
				
				
				int token,mark,count;
				boolean open;
				
				open=true;
				mark=token=0;
				count=text.length;
				int w;
				
				
				// mark is where the current line starts and token is the last space seen. The loop
				// runs one past the end, treating it as a space, so the last word is also
				// width-checked.
				for(c=0;c<=count;c++){
					w=(c>=count?' ':text[c]);
					// A '|' right after another break adds null as an empty line, so "a||b" gives
					// "a", null, "b".
					if(w=='|'){//forced line break
						if(open)
							v.addElement(new String(text,mark,(c-mark)));
						else
							v.addElement(null);
						mark=token=c;
						open=false;
					}else if(w==' '){//character is space
						if(open){
							if(ScreenRenderer.menuFont.charsWidth(text,mark,(c-mark))>maxW){
								if(token==mark){
									//a single word wider than the line gets a line of its own
									v.addElement(new String(text,token,c-token));
									mark=c;
									open=false;
								}else{
									//break the line at the previous space
									v.addElement(new String(text,mark,token-mark));
									// The next line starts just after the space where the cut was
									// made.
									mark=token+1;
								}
							}
							token=c;
						}
					}else if(!open){//mark opening of word
						mark=token=c;
						open=true;
					}
				}
				if(open&&mark<text.length)
			    	v.addElement(new String(text,mark,text.length-mark));
				    
				
				int size=v.size();
				ScreenRenderer.menuLines=new String[size];
				for(int n=0;n<size;n++)
					ScreenRenderer.menuLines[n]=(String)v.elementAt(n);
	/////////////////////////////////////////
			}
		}finally{
			
			try{
				i.close();
			}catch(Exception ig){
			}
		}
	}
	
	///////////////////////////////
	static final void collectGarbage(){
		long ls=0;
		// System.gc is called up to four times, stopping as soon as free memory no longer
		// increases.
		for(byte k=4;k-->0&&ls<(ls=Runtime.getRuntime().freeMemory());)
        		System.gc();
	}
	
	///////////////////////////////
	static final Image buildImage(byte[] data,int length){
			try{
				// data needs 16 free bytes in front and room for the trailer after the image.
				// loadImageStrip reuses one buffer sized to the largest image plus
				// pngHeaderLength.
				System.arraycopy(pngHeader,0,(data),0,headerBytes);

				System.arraycopy(pngHeader,headerBytes,(data),headerBytes+length,pngHeaderLength-headerBytes);
				return Image.createImage(data,0,length+pngHeaderLength);
			}catch(Exception ignore){
			}
		return null;
	}

	/////////////////////////////
	static final Image[] loadImageStrip(String path,byte progressEnd){
		// Progress is spread linearly toward progressEnd: from a base of 0 to 100 with 4 images,
		// it reports 0, 25, 50 and 75.
		byte progressBase=GameStateMachine.loadingProgress;
		byte progressDelta=(byte)(progressEnd-progressBase);

		DataInputStream loader=null;
		try{
			int i=0;
			//format: data8 count; data16 max length; then per image data16 length and the image data
			loader=new DataInputStream(path.getClass().getResourceAsStream(path));
			
			Image[] buff=new Image[loader.readByte()];
			byte[] data=new byte[loader.readShort()+pngHeaderLength];
			short length;
			while(i<buff.length){
				loader.readFully((data),headerBytes,length=loader.readShort());

				buff[i]=buildImage((data),length);
				collectGarbage();
				ScreenRenderer.requestRepaint((byte)(progressBase+((progressDelta*(i++))/buff.length)));
			}
			return buff;
		}catch(Exception nsr){
		}finally{
			if(loader!=null)
				try{
					loader.close();
				}catch(Exception n){
					loader=null;
				}
		}
		return null;
	}
}
