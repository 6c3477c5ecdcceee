/*
 * A scheduler thread that starts PlotRunner threads in rounds. Each round fills slots 1 to
 * numberOfParalelPlots, and a slot gets a new runner only after its previous runner has died.
 * Between starts it pauses for a fixed time or waits on the shared phase1Notifier lock. Main
 * controls it through the volatile shouldRunMore and forceStop flags: clearing shouldRunMore stops
 * new starts, while forceStop also makes the thread call stopPlotting on each listed runner once
 * the loops end.
 */
package core;

import java.io.File;
import java.util.ArrayList;

class PlotManager extends Thread {

		/**
		 * Both flags are written from Main's thread and read here between steps, hence volatile.
		 */
		public volatile boolean shouldRunMore = true;
		public volatile boolean forceStop = false;
		String pathToChia;
		String farmerKey;
		String poolKey;
		String tempFolder;
		String temp2Folder;
		String finalFolder;
		private int threads;
		private int ram;
		private int iterations;
		private int numberOfParalelPlots;
		private int delayBetweenPlots;
		private ArrayList<PlotRunner> runners;
		private boolean clearFolderBeforeStart;
		/**
		 * One remaining-round count per slot, decremented on each start in that slot.
		 */
		private int[] iterationsCounter;
        private final String TAG = "PlotManager";
        private int startedPlots;
        private long maxNumberOfPlots;
		private Integer phase1Notifier;
		
		public PlotManager(String pathToChia, String farmerKey, String poolKey, 
				String tempFolder, String temp2Folder, String finalFolder,
				int threads, int ram, int iterations, int numberOfParalelPlots,
				 int delayInSeconds, boolean clearFolderBeforeStart, Integer phase1Notifier) {
			this.pathToChia = pathToChia;
			this.tempFolder = tempFolder;
			this.temp2Folder = temp2Folder;
			this.finalFolder = finalFolder;
			// Only the final folder is quoted; the temp folders are passed on unchanged.
			if (finalFolder.contains(" ")) this.finalFolder = "\""+finalFolder+"\"";
			this.threads = threads;
			this.farmerKey = farmerKey;
			this.poolKey = poolKey;
			this.ram = ram;
			this.iterations = iterations;
			// Infinite mode becomes a bounded 9999 rounds.
			if (iterations == Main.INFINITE_ITERATIONS) this.iterations = 9999;
			this.numberOfParalelPlots = numberOfParalelPlots;
			this.delayBetweenPlots = delayInSeconds;
			// Seconds become milliseconds, e.g. 600 becomes 600000; the -1 sentinel is kept so run
			// can detect phase-1 mode.
			if (delayInSeconds != Main.DELAY_BETWEEN_PLOTS_BASED_ON_PHASE1) delayBetweenPlots *= 1000;
			shouldRunMore = true;
			forceStop = false;
			this.clearFolderBeforeStart = clearFolderBeforeStart;
			startedPlots = 0;
			// Computed from the arguments as passed in, e.g. 5 rounds × 2 slots = 10.
			maxNumberOfPlots =  iterations * numberOfParalelPlots;
			this.phase1Notifier = phase1Notifier;
		}
		
		public void setShouldRunMore(boolean shouldRunMore) {
		    Logger.logIt(TAG, "setShouldRunMore "+shouldRunMore);
		    this.shouldRunMore = shouldRunMore;
		}
		
		@Override
		public void run() {
			Logger.logIt(TAG, "Run");
			
			runners = new ArrayList<PlotRunner>(numberOfParalelPlots);

			// Runners write their logs here, and Main.getPlotsHistory later reads them.
			File theDir = new File("."+File.separator+"logs"+File.separator);
		    if (!theDir.exists()) theDir.mkdirs();
			
			iterationsCounter = new int[numberOfParalelPlots];
			for (int i =0; i< numberOfParalelPlots; i++)
				iterationsCounter[i] = iterations;
			
			// The flags are checked at the start of each round and slot, after waiting, and at the
			// end of the round, so a stop takes effect at the next check; a long sleep ends early
			// only on interrupt.
			for (int currentIteration = 1; currentIteration <= iterations; currentIteration++) {
				if (forceStop || !shouldRunMore)
					break;
				
				for (int currentRunnerNumber = 1; currentRunnerNumber <= numberOfParalelPlots; currentRunnerNumber++) {
					if (forceStop || !shouldRunMore)
						break;
					// first check if already runing plotter of required runnernumber
					if (runners.size() >= currentRunnerNumber) {
						// A slot already in the list holds last round's runner, polled every 10
						// seconds until it dies; an interrupt only logs and keeps polling.
						while (runners.get(currentRunnerNumber-1).isAlive()) {
    						if (forceStop || !shouldRunMore)
                                break;
							Logger.logIt(TAG, "Cannot start next iteration, plotter #"+currentRunnerNumber+
								" still running its #"+(currentIteration-1)+ " iteration");
							 try {
          						Thread.sleep(10000);
        					} catch (InterruptedException ex) {
        		     		   Logger.logIt("Main", "PlotManager interrupted 2");
        					}
						}
					}
					if (forceStop || !shouldRunMore)
						break;

					String temp2Dir = null;
					// A second temp folder is used only when it is set and differs from the first,
					// ignoring case. Each slot gets its own numbered subfolder of both.
					if (temp2Folder != null && temp2Folder.length()>0 && !tempFolder.equalsIgnoreCase(temp2Folder))
						temp2Dir = temp2Folder + File.separator + currentRunnerNumber;
					
					// Each runner's log file is named from the current time in milliseconds.
					PlotRunner runner = new PlotRunner(currentRunnerNumber, currentIteration,
							 pathToChia, farmerKey, poolKey, 
							tempFolder + File.separator + currentRunnerNumber,
							temp2Dir, 
							finalFolder,
							threads, ram,  "."+File.separator+"logs" + File.separator + 
							"plot_" + System.currentTimeMillis()+".txt",  clearFolderBeforeStart, phase1Notifier);
					Logger.logIt(TAG, "starting plot runner #"+currentRunnerNumber+"/"+numberOfParalelPlots+ " of iteration "+currentIteration+"/" + iterations);
					runner.start();
					startedPlots++;
					// Slot n's entry is replaced, so the next round waits on this runner. Counting
					// and cleanup walk the whole list.
					if (runners.size() >= currentRunnerNumber) runners.set(currentRunnerNumber-1, runner);
					else runners.add(runner);
					// Nothing else reads these counts; rounds are driven by the outer loop.
					iterationsCounter[currentRunnerNumber-1]--;
					
			        // A single slot needs no stagger, because the next round already waits for
			        // that slot's runner to die. The pause also follows the last slot of each
			        // round.
			        if (numberOfParalelPlots != 1) {
						try {
        		     		if (delayBetweenPlots != Main.DELAY_BETWEEN_PLOTS_BASED_ON_PHASE1) {
								Logger.logIt(TAG, "Sleeping until next paralel plot ("+delayBetweenPlots+" ms)");
								Thread.sleep(delayBetweenPlots);
            				} else {
        		     		    if (phase1Notifier != null) {
            		     		    synchronized(phase1Notifier) {
            		     		        try {
            		     		             Logger.logIt(TAG, "Waiting until this runner (#"+currentRunnerNumber+") is finished with phase 1! ("+System.currentTimeMillis()+")");   
            		     		            // Up to 14,400,000 ms (4 hours); ends earlier when
            		     		            // notified, as stopPlottingForce does, or on
            		     		            // interrupt.
            		     		            phase1Notifier.wait(4*60*60*1000); // wait at most 4 hours
            		     		        } catch (InterruptedException e ) {
            		     		            Logger.logIt(TAG, e.getMessage());
            		     		        }
                 		     		   Logger.logIt(TAG, "Notification about phase 1 received ("+System.currentTimeMillis()+")");
            		     		    }
        		     		    } else {
            		     		   Logger.logIt(TAG, "Phase notifier is not present, forcing sleep thread for 2hours");
            		     		  // 7,200,000 ms, also cut short by an interrupt.
            		     		  Thread.sleep(2*60*60*1000);	
        		     		    }
            				}
        					} catch (InterruptedException ex) {
        		     		   Logger.logIt(TAG, "PlotManager interrupted 1");
        					}
						}
				}
				if (forceStop || !shouldRunMore)
					break;

		}
		Logger.logIt(TAG, "ended plot scheduler");
		// After a safe stop, the maximum shrinks to what was started, so Main's status shows a
		// total that will be reached.
		if (!shouldRunMore)
		    maxNumberOfPlots = (startedPlots);
		
		// if force stop is requested, tell all current runners to stop their plottings
		if (forceStop) {
			int plotterNumber = 1;
			// Each slot's latest runner gets stopPlotting whether or not its thread is still
			// alive.
			for (int i=0; i< runners.size(); i++ ) {
			    PlotRunner runner = runners.get(i);
				if (runner != null) {
				    Logger.logIt(TAG, "Cleaning up plotter # "+plotterNumber+", sending stop cmd");
					runner.stopPlotting();
					runner = null;
				} else {
					Logger.logIt(TAG, "plotter # "+plotterNumber+" not running");
				}
				plotterNumber++;	
			}
		}
	}
	
	public int getIterations() {
	    return iterations;
	}
	
    /**
     * Called from Main's thread; returns 0 before run has created the list.
     */
    int getNumberOfRunners() {
        int runnersRunning = 0;
        if (runners != null && runners.size() >=1) {
            for (int i=0; i< runners.size(); i++ ) {
                PlotRunner runner = runners.get(i);
                if (runner != null) {
                    if (runner.isAlive()) {
                        runnersRunning++;
                    }
                }
            }
        }
        return runnersRunning;
    }
	
    int getNumberOfParalelPlots() {
        return numberOfParalelPlots;
    }
    
    int getStartedPlotsCounter() {
        return startedPlots;
    }
    
    long getMaxNumberOfPlots() {
        return maxNumberOfPlots;
    }
    
}
