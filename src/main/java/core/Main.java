/*
 * A console front end for a plot scheduler. main reads commands from standard input and routes
 * them to one Main object, which owns the Settings and at most one PlotManager thread at a time.
 * startPlotting builds that manager from Settings values and a shared phase1Notifier lock.
 * setSafeStopPlot and stopPlottingForce end it gently or at once, and the status getters report 0
 * while no manager exists. getPlotsHistory turns each plot log in the logs folder into a Plot
 * through getPlotFromLogFile, which infers phase, timings and progress from marker text.
 */
package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class Main {
	
    /**
     * Sentinel for the number of plot iterations; PlotManager turns it into 9999 rounds.
     */
    public final static int INFINITE_ITERATIONS = -1;
    /**
     * Sentinel delay: instead of a fixed pause, PlotManager waits on phase1Notifier after starting
     * each parallel plot.
     */
    public final static int DELAY_BETWEEN_PLOTS_BASED_ON_PHASE1 = -1;
    
	private final String logFolder = "."+File.pathSeparator+"plotLogs";
	
	private Settings settings;

	private boolean safeStopPlot = false;
    
    /**
     * Lock object handed to each PlotManager and passed on to every PlotRunner it creates; the
     * manager waits on it between parallel starts, and stopPlottingForce notifies it.
     */
    private Integer phase1Notifier = 0;
	
	/**
	 * Null means no plotter is running. isPlotterRunning and every status getter rely on that, and
	 * startPlotting refuses to build a second manager while this is set.
	 */
	PlotManager plotManager = null;
	
	public Main() {
	    settings = new Settings();
	    // new Integer gives a distinct object, unlike an autoboxed 0, which is the shared cached
	    // instance, so no unrelated code holds this same monitor.
	    phase1Notifier = new Integer(0);
	}
	
	public void writeSettings() {
		settings.writeSettings();
	}
	
	public Settings getSettings() {
		return settings;
	}
	
	public boolean isSafeStopPlot() {
        return safeStopPlot;
    }
	
	private final String TAG = "Main";

	/**
	 * Sends one HTTP GET with the default Apache client and returns the response body as text. Any
	 * exception, including a connection or read failure, yields null, which main prints as a
	 * failed check. Both the client and the response are closed by try-with-resources.
	 */
	public String checkIfVersionLatest() {
		try {
			HttpGet request = new HttpGet("http://www.plotter-updates.example/chia/versionCheck.php?version=131");
		    try (CloseableHttpClient client = HttpClients.createDefault();
		         CloseableHttpResponse response = client.execute(request)) {
		
		    return EntityUtils.toString(response.getEntity());
		    }
		} catch (Exception e){
		}
	    
	   return null;
	}
	
	/**
	 * A safe stop only prevents new plots: the manager leaves its scheduling loops, but runners
	 * already started are not told to stop. With no manager, the flag is only stored, and
	 * startPlotting does not pass it to a manager made later.
	 */
	public void setSafeStopPlot(boolean safeStopPlot) {
	    this.safeStopPlot = safeStopPlot;
	    Logger.logIt(TAG, "setSafeStopPlot "+safeStopPlot);
	    if (plotManager != null)
	        plotManager.setShouldRunMore(!safeStopPlot);
	}
	
	/**
	 * Counts only runners whose threads are still alive, so it can be lower than the parallel
	 * setting while slots wait or after plots end.
	 */
	public int getNumberOfRunningPlots() {
	    if (plotManager != null)
	        return plotManager.getNumberOfRunners();
	    return 0;
	}
	
	public int getNumberOfParalelPlots() {
         if (plotManager != null)
              return plotManager.getNumberOfParalelPlots();
        return 0;
	}
	
	public boolean isPlotterRunning() {
	    return plotManager != null;
	}
	
    /**
     * Starts as iterations × parallel plots as given to the manager, e.g. 4 × 3 = 12, until a safe
     * stop shrinks it to the number actually started.
     */
    public long getMaxNumberOfPlots() {
        if (plotManager != null)
            return plotManager.getMaxNumberOfPlots();
       return 0;
    }
    
	
    public int getStartedPlotsCounter() {
        if (plotManager != null)
            return plotManager.getStartedPlotsCounter();
        return 0;
    }
    
    public int getIterations() {
        if (plotManager != null)
            return plotManager.getIterations();
        return 0;
    }
    
	
	/**
	 * Reads all plot parameters from Settings once, so later settings changes reach the plotter
	 * only after a stop and a new start.
	 */
	public void startPlotting() {
	    Logger.logIt(TAG, "startPlotting");
	    if (plotManager == null) {
            String pathToChia = settings.getPathToChia();
            String tempFolder = settings.getSsdFolder();
            String finalFolder = settings.getHddFolder();
            
            plotManager = new PlotManager(pathToChia, settings.getFarmerKey(), settings.getPoolKey(),
                    tempFolder, settings.getSsd2Folder(), finalFolder, 
                    settings.getPlottingThreads(), settings.getPlottingRam(), 
                    settings.getPlotIterations(), settings.getNumberOfParalelPlots(), settings.getDelayBetweenPlots(),
                    settings.isForceDeleteFolderBeforePlot(), phase1Notifier);
            // The manager runs on its own thread, so this returns at once.
            plotManager.start();
	    } else {    
	        Logger.logIt(TAG, "manager already started!");
	    }
	}
	
	/**
	 * Raises forceStop, then interrupts the manager so a sleep or wait ends early, then notifies
	 * the lock in case the manager waits in phase-1 mode. The manager then stops its runners on
	 * its own thread; this method does not wait for that.
	 */
	public void stopPlottingForce() {
	    Logger.logIt(TAG, "stopPlottingForce");
	    if (plotManager != null) {
	        Logger.logIt(TAG, "setting force stop to true");
	        plotManager.forceStop = true;
	        try {
	          plotManager.interrupt();

	          try {
              if (phase1Notifier != null) {
                  synchronized(phase1Notifier) {
                      // notify must be called while holding the monitor, hence the synchronized
                      // block; it wakes one waiting thread.
                      phase1Notifier.notify();
                  }
              }
          } catch (Exception e) {
              Logger.logIt(TAG, e.getMessage());
          }
	        } catch (Exception e) {}
	        // Cleared at once, so isPlotterRunning reports false and startPlotting can create a
	        // fresh manager while the old thread still finishes its cleanup.
	        plotManager = null;
	    } else   {
	        Logger.logIt(TAG, "No plot manager defined!");
	    }
	}
	
	/**
	 * Rebuilds one Plot from a plotter log by scanning it line by line for marker strings. Returns
	 * null when the file is missing or no line with "ID: " appears in the first 50 lines.
	 * Otherwise fields never matched stay 0 or null, and the status comes from the first phase
	 * whose time is still missing.
	 */
	private Plot getPlotFromLogFile(String path) {
        File logFile = new File(path);
        Plot retVal = null;
        String ID = null;
        String startTime = null;
        String endTime = null;
        int totalTime = 0;
        int ram = 0;
        int threads = 0;
        int ph1Time = 0;
        int ph2Time = 0;
        int ph3Time = 0;
        int ph4Time = 0;
        int lines = 0;
        int phase = 0;
        int inPhase = 0;
        int phase1Lines = 0;
        int phase2Lines = 0;
        int phase3Lines = 0;
        int phase4Lines = 0;
        // The four phase weights add up to 98, so counted lines alone reach at most 98 percent; 99
        // and 100 are set only by the completion markers.
        int phase1Weight = 33;
        int phase2Weight = 20;
        int phase3Weight = 42;
        int phase4Weight =  3;
        int copyPhaseWeight =  2;
        // Expected line counts per phase; each counter stops at its cap, so a long phase cannot
        // push its share past its weight.
        int phase1MaxLines = 790;
        int phase2MaxLines = 32;
        int phase3MaxLines = 1638;
        int phase4MaxLines =   145;
        int percents = 0;
        long lastAccessTimeDiff = 0;
        boolean finished = false;
        boolean couldNotCopyProblem = false;

        if (logFile.exists()) {	
           long lastModified = logFile.lastModified();
           long currentTimeMillis = System.currentTimeMillis();
           // Age of the last write, used below to mark a stalled plot as FAILED.
           lastAccessTimeDiff = Math.abs(lastModified - currentTimeMillis);
            
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line = reader.readLine();
                // Reading stops once the copy-complete marker is seen, leaving the rest of the
                // file unread.
                while (line != null && !finished) {
                    lines++;
                    // A log with no ID in its first 50 lines is not treated as a plot log at all.
                    if (lines > 50 && ID == null) {
                        Logger.logIt("getPlotFromLogFile", "no ID found in log file "+logFile.getName());
                        reader.close();
                        return null;
                    }
                    
                    // These checks run before the counters, so the phase-start line itself counts
                    // toward its phase.
                    if (line.contains("Starting phase 1/4")) {
                        inPhase = 1;
                    }
                    if (line.contains("Starting phase 2/4")) {
                        inPhase = 2;
                    }
                    if (line.contains("Starting phase 3/4")) {
                        inPhase = 3;
                    }
                    if (line.contains("Starting phase 4/4")) {
                        inPhase = 4;
                    }

                    if (inPhase == 1 && phase1Lines < phase1MaxLines) {
                        phase1Lines++;
                    }
                    if (inPhase == 2 && phase2Lines < phase2MaxLines) {
                        phase2Lines++;
                    }
                    if (inPhase == 3 && phase3Lines < phase3MaxLines) {
                        phase3Lines++;
                    }
                    if (inPhase == 4 && phase4Lines < phase4MaxLines) {
                        phase4Lines++;
                    }
                    
                    // Only one of the following branches runs per line: the ID branch wins when
                    // its text is present, and each field is taken from the first line that
                    // matches it.
                    if (line.contains("ID: ")  && ID == null)
                        try {
                        ID = line.substring(line.indexOf("ID: ")+4);
                        } catch (Exception e) {}
                    else if (line.contains("Buffer size is: ")  && ram == 0) {
                        // Takes the text between the marker and "MiB", e.g. "Buffer size is:
                        // 3389MiB" gives ram 3389; a missing "MiB" throws and ends the scan.
                        String ramInfo = line.substring(line.indexOf("Buffer size is: ")+16);
                        ramInfo = ramInfo.substring(0, ramInfo.indexOf("MiB"));
                        ram = Integer.parseInt(ramInfo);
                    } else if (line.contains("threads of stripe size")  && threads == 0) {
                        // Counts from the first "Using ", e.g. "Using 2 threads of stripe size
                        // 65536" gives 2.
                        String threadInfo = line.substring(line.indexOf("Using ")+6);
                        threadInfo = threadInfo.substring(0, threadInfo.indexOf(" threads"));
                        threads = Integer.parseInt(threadInfo);
                    }   else if (line.contains("Time for phase 1 = ")  && ph1Time == 0) {
                        String ph1TimeStr = line.substring(line.indexOf("Time for phase 1 = ")+19);
                        // Keeps only the whole seconds before the first dot. A line with no dot or
                        // non-numeric text throws, and the handler below ends reading this log.
                        ph1TimeStr = ph1TimeStr.substring(0, ph1TimeStr.indexOf("."));
                        ph1Time = Integer.parseInt(ph1TimeStr);
                        // A phase time ends line counting for that phase; lines up to the next
                        // phase start add nothing.
                        inPhase = 0;
                    } else  if (line.contains("Time for phase 2 = ")  && ph2Time == 0) {
                        String ph2TimeStr = line.substring(line.indexOf("Time for phase 2 = ")+19);
                        ph2TimeStr = ph2TimeStr.substring(0, ph2TimeStr.indexOf("."));
                        ph2Time = Integer.parseInt(ph2TimeStr);                        
                        inPhase = 0;
                    } else  if (line.contains("Time for phase 3 = ")  && ph3Time == 0) {
                        String ph3TimeStr = line.substring(line.indexOf("Time for phase 3 = ")+19);
                        ph3TimeStr = ph3TimeStr.substring(0, ph3TimeStr.indexOf("."));
                        ph3Time = Integer.parseInt(ph3TimeStr);
                        inPhase = 0;
                    } else  if (line.contains("Time for phase 4 = ")  && ph4Time == 0) {
                        String ph4TimeStr = line.substring(line.indexOf("Time for phase 4 = ")+19);
                        ph4TimeStr = ph4TimeStr.substring(0, ph4TimeStr.indexOf("."));
                        ph4Time = Integer.parseInt(ph4TimeStr);
                        // The end time is the text starting three characters after the first
                        // percent sign in the phase-4 time line.
                        endTime = line.substring(line.indexOf("%")+3);
                        // State 5 pins progress at 99 for the rest of the scan.
                        inPhase = 5;
                    } else  if (line.contains("Starting phase 1/4: Forward Propagation into tmp files... ")  && startTime == null) {
                        // 58 is the length of the marker, so the start time is whatever follows it
                        // on that line.
                        startTime = line.substring(line.indexOf("Starting phase 1/4: Forward Propagation into tmp files... ")+58);
                    } else  if (line.contains("Total time = ")  && totalTime == 0) {
                        // Whole seconds between the marker and the first dot anywhere in the line.
                        totalTime = Integer.parseInt(line.substring(line.indexOf("Total time = ")+13, line.indexOf(".")));
                    } else if (totalTime != 0 && line.contains("Could not copy") ) {
                     couldNotCopyProblem = true;
                    } else if (totalTime != 0 && line.contains("Copied final file") ) {
	                    finished = true;
	                }
                    
                    // Each phase adds its fraction of lines times its weight, truncated. Full
                    // phases 1 and 2, halfway through phase 3, give 33 + 20 + (819/1638 × 42 = 21)
                    // = 74.
                    percents = 
                            (int)(((float)phase1Lines/phase1MaxLines)*phase1Weight)
                            + (int)( ((float)phase2Lines/phase2MaxLines)*phase2Weight)
                            + (int)( ((float)phase3Lines/phase3MaxLines)*phase3Weight)
                            + (int)( ((float)phase4Lines/phase4MaxLines)*phase4Weight)
                            ;
                    if (percents < 0) percents = 0;
                    if (percents > 98) percents = 98;
                    if (inPhase == 5) percents = 99;
                    
                    line = reader.readLine();
                }
                reader.close();
            } catch (IOException | RuntimeException e) {
                // A failed read or parse ends the scan but keeps what was found, so a Plot can
                // still be built with partial values.
                Logger.logIt("getPlotFromLogFile", e.getLocalizedMessage());
            }
        } else {
            Logger.logIt("getPlotFromLogFile", "log path "+path+" does not exist");
        }
        
        
        // The status follows the first missing phase time. Once all four phase times and the total
        // are known, copy error, finished and still copying are told apart.
        if (ID != null) {
            retVal = new Plot();
            retVal.setId(ID);
            retVal.setFilename(path);
            if (ph1Time == 0) {
                retVal.setStatus("PHASE 1");
                phase = 1;
            } else if (ph2Time == 0) {
                retVal.setStatus("PHASE 2");
                phase = 2;
            } else if (ph3Time == 0) {
                retVal.setStatus("PHASE 3");
                phase = 3;
            } else if (ph4Time == 0) {
                retVal.setStatus("PHASE 4");
                phase = 4;
            } else if (totalTime == 0) {
                retVal.setStatus("FINISHING");
                phase = 5;
            } else if (totalTime == 0) {
                retVal.setStatus("FINISHING");
                phase = 5;
            } else if (couldNotCopyProblem) {
                retVal.setStatus("COPY ERR - CHECK SPACE");
                phase = 5;
                percents = 99;
            } else if (finished) {
                phase = 6;
                percents = 100;
                retVal.setStatus("FINISHED");
            } else {
                retVal.setStatus("COPYING");
                phase = 5;
                percents = 99;
            }
            // no log updates for more than 1 hour
            if (lastAccessTimeDiff > 60*60*1000 && ph4Time == 0) {
                retVal.setStatus("FAILED");
                phase = 0;
            }
            
            retVal.setDuration(totalTime);
            retVal.setStartTime(startTime);
            retVal.setEndTime(endTime);
            retVal.setPh1Duration(ph1Time);
            retVal.setPh2Duration(ph2Time);
            retVal.setPh3Duration(ph3Time);
            retVal.setPh4Duration(ph4Time);
            retVal.setRam(ram);
            retVal.setThreads(threads);
            retVal.setCurrentPhase(phase);
            retVal.setCurrentProgressPercents(percents);
        }

        return retVal;
    }
	
	/**
	 * Deletes the single file at the given path, as typed after "delete " in main; nothing happens
	 * when it does not exist.
	 */
	public void deletePlotLog(String path) {
	    Logger.logIt(TAG, "deletePlotLog "+path);
	    File logDir = new File(path);
	    if (logDir.exists())
	        logDir.delete();
	}

	/**
	 * Scans the relative logs folder, the same one PlotManager writes plot_ files into, and
	 * returns a Plot for each file whose name contains "plot_". Unparsable logs are skipped, and
	 * the order follows File.list, which guarantees none.
	 */
	public ArrayList<Plot> getPlotsHistory() {
	    ArrayList<Plot> retVal = new ArrayList<Plot>();
	    
	    File logDir = new File("logs" );
	    if (logDir.exists()) {
	        String list[] = logDir.list();
	        for (String fileName : list) {
	            if (fileName.contains("plot_")) {
	                Plot plot = getPlotFromLogFile("logs"+File.separator+fileName);
	                if (plot != null)
	                    retVal.add(plot);
	            }
	        }
	    }
	    
	    return retVal;
	}

	/**
	 * The start: reads one command a line from standard input until quit or the end of input.
	 */
	public static void main(String[] args) throws IOException {
	    Main main = new Main();
	    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	    while (true) {
	        System.out.print("> ");
	        System.out.flush();
	        String line = in.readLine();
	        if (line == null || line.trim().equals("quit"))
	            break;
	        String command = line.trim();
	        // Any other input, including an empty line, prints the command list.
	        if (command.equals("start")) {
	            main.startPlotting();
	        } else if (command.equals("safestop")) {
	            main.setSafeStopPlot(true);
	        } else if (command.equals("stop")) {
	            main.stopPlottingForce();
	        } else if (command.equals("status")) {
	            // Each value comes from the current manager and reads 0 when none is running.
	            System.out.println("plotterRunning: " + main.isPlotterRunning());
	            System.out.println("runningPlots: " + main.getNumberOfRunningPlots());
	            System.out.println("paralelPlots: " + main.getNumberOfParalelPlots());
	            System.out.println("startedPlots: " + main.getStartedPlotsCounter());
	            System.out.println("maxPlots: " + main.getMaxNumberOfPlots());
	            System.out.println("iterations: " + main.getIterations());
	            System.out.println("safeStop: " + main.isSafeStopPlot());
	        } else if (command.equals("history")) {
	            for (Plot plot : main.getPlotsHistory()) {
	                System.out.println(plot.getId() + " " + plot.getFilename() + " status: " + plot.getStatus()
	                        + " phase: " + plot.getCurrentPhase() + " progress: " + plot.getCurrentProgressPercents() + "%"
	                        + " ram: " + plot.getRam() + " threads: " + plot.getThreads()
	                        + " phase times: " + plot.getPh1Duration() + "/" + plot.getPh2Duration() + "/"
	                        + plot.getPh3Duration() + "/" + plot.getPh4Duration() + " total: " + plot.getDuration()
	                        + " start: " + plot.getStartTime() + " end: " + plot.getEndTime());
	            }
	        } else if (command.startsWith("delete ")) {
	            main.deletePlotLog(command.substring(7).trim());
	        } else if (command.equals("version")) {
	            String version = main.checkIfVersionLatest();
	            System.out.println(version != null ? version : "version check failed");
	        } else if (command.equals("save")) {
	            main.writeSettings();
	        } else {
	            System.out.println("commands: start, safestop, stop, status, history, delete PATH, version, save, quit");
	        }
	    }
	}
}
