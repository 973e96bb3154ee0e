/**
 * Runs game ticks on its own thread, each tick 50 ms, catching up on missed time up to five ticks
 * per pass. Under tickLock it calls MenuController.tick while a transition is pending and update
 * otherwise, then repaints. pauseLoop blocks the thread until resumeLoop or stopLoop notifies it.
 * While the canvas is hidden, it checks again once a second.
 */
class GameLoop extends Thread{
	private static final int maxTicks=5;
	static final int tickMillis=50;
	
	static final Boolean tickLock=new Boolean(true);
	
	boolean running=true;
	private boolean active=true;
	
	public long lastTick=System.currentTimeMillis();
	
	public void run(){
		int toProcess;
		long currentTime;
		boolean goodTick;
		
		while(running){
			if(active){
				if(!ScreenRenderer.canvas.isShown()){
					waitFor(1000);
					continue;
				}
				
				if((currentTime=System.currentTimeMillis())>lastTick){
					// This rounds elapsed time up to whole ticks: 120 ms gives 3. At 250 ms or
					// more it caps at 5 and drops the remaining lag.
					if((toProcess=1+(((int)(currentTime-lastTick))-1)/tickMillis)>=maxTicks){
						toProcess=maxTicks;
						lastTick=currentTime;
					}else{
						lastTick+=(tickMillis*toProcess);
					}

					goodTick=true;
					synchronized(tickLock){

						while(goodTick&&toProcess>0){
							if(GameStateMachine.transitionPending){
								goodTick=MenuController.tick();
							}else{
								goodTick=MenuController.update();
							}
							toProcess--;
						}
					}
				}
				ScreenRenderer.canvas.repaint();
				ScreenRenderer.canvas.serviceRepaints();
			}else{
				waitFor(-1);
			}
		}
	}
	
	private final synchronized void waitFor(int millis){
		try{
			// A value below 1 waits until resumeLoop or stopLoop calls notify; active is read under
			// the lock, so a notify sent before this wait is not lost.
			if(millis<1){
				if(!active)
					wait();
			}else{
				wait(millis);
			}
		}catch(Exception e){}
	}
	
	public final synchronized void resumeLoop(){
		running=true;
		active=true;
		notify();
	}
	
	public void pauseLoop(){
		active=false;
	}
	
	public synchronized void stopLoop(){
		active=true;
		running=false;
		notify();
	}
}
