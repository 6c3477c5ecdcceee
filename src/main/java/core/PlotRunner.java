/*
 * Runs one chia plot-creation process on its own thread and reports its progress. The constructor
 * stores the settings. run optionally deletes the temp folder, builds a chia.exe command line from
 * the settings, starts it, and appends each output line with a timestamp to the log file. Output
 * lines move the phase field from 0 to 5, and reaching phase 2 wakes a thread waiting on the
 * shared notifier object. Another thread can end plotting early by calling stopPlotting, which the
 * read loop checks between polls.
 */
package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import org.apache.commons.io.FileUtils;

class PlotRunner extends Thread {

    private int runnerNumber;
    private int iteration;
    private String pathToChiaExe;
    private String farmerKey;
    private String poolKey;
    private String tempDir;
    private String temp2Dir;
    private String finalDir;
    private int threads;
    private int ram;
    private String logToFile;
    /**
     * Volatile because stopPlotting is called from another thread while run polls this flag.
     */
    private volatile boolean stopPlotting;
    private boolean clearTempPlotFolderBeforeStart;
    private final String TAG = "PlotRunner";
    private int phase = 0; // 0 = Not started, 1-4 = phase 1-4, 5 = finished
    /**
     * Shared monitor object; when the plotter reaches phase 2, one thread waiting on it is woken.
     * It may be null, and then nothing is notified.
     */
    private Integer phase1Notifier;

    public PlotRunner(int runnerNumber, int iteration, String pathToChiaExe, String farmerKey, String poolKey, String tempDir, String temp2Dir, String finalDir,
                      int threads, int ram, String logToFile, boolean clearFolderBeforeStart, Integer phase1Notifier) {
        this.runnerNumber = runnerNumber;
        this.iteration = iteration;
        this.tempDir = tempDir;
        // Paths containing a space are wrapped in double quotes for the command line; a null path
        // stays null.
        if ((this.tempDir!=null) && (tempDir.contains(" "))) {
            this.tempDir = "\"" + tempDir + "\"";
        }
        this.temp2Dir = temp2Dir;
        if ((this.temp2Dir!=null) && (temp2Dir.contains(" "))) {
            this.temp2Dir = "\"" + temp2Dir + "\"";
        }
        this.finalDir = finalDir;
        this.threads = threads;
        this.ram = ram;
        this.logToFile = logToFile;
        this.pathToChiaExe = pathToChiaExe;
        stopPlotting = false;
        this.farmerKey = farmerKey;
        this.poolKey = poolKey;
        clearTempPlotFolderBeforeStart = clearFolderBeforeStart;
        phase = 0;
        this.phase1Notifier = phase1Notifier;
    }

    public void stopPlotting() {
        stopPlotting = true;
    }

    public void run() {
        Logger.logIt(TAG, "PlotRunner run (runner # " + this.runnerNumber + " @ iteration " + this.iteration);
        try {
            phase = 0;
            // The quotes added by the constructor are removed to get the real folder path. The
            // folder and everything under it is deleted only if it exists.
            if (clearTempPlotFolderBeforeStart) {
                File existingTempFolder = new File(this.tempDir.replace("\"", ""));
                Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Deleting temp directory and its contents before start --> " + this.tempDir);
                if (existingTempFolder.exists()) {
                    FileUtils.deleteDirectory(existingTempFolder);
                }
            }
            // Ensures a trailing separator, so for example "C:\chia" becomes "C:\chia\" and the
            // command starts with "C:\chia\chia.exe".
            if (!pathToChiaExe.endsWith(File.separator)) {
                pathToChiaExe += (File.separator);
            }
            String cmd = pathToChiaExe + "chia.exe";
            // Plot size is fixed at k32; threads and ram become the -r and -b values, and finalDir
            // and tempDir the -d and -t values.
            cmd += (" plots create -k32 -r " + threads);
            cmd += (" -b " + ram);
            cmd += (" -d " + finalDir);
            cmd += (" -t " + tempDir);
            // A second temp dir is passed only when it is non-empty and differs from the first,
            // ignoring case, so "D:\tmp" and "d:\TMP" add no -2 option.
            if ((temp2Dir != null) && (temp2Dir.length() > 0) && (!this.tempDir.equalsIgnoreCase(this.temp2Dir))) {
                cmd += (" -2 " + temp2Dir);
            }
            // Both keys are optional; a null or empty key adds no option.
            if ((farmerKey != null) && (farmerKey.length() > 0)) {
                cmd += " -f " + farmerKey;
            }
            if ((poolKey != null) && (poolKey.length() > 0)) {
                cmd += " -p " + poolKey;
            }
            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Starting cmd " + cmd);
            // Split into arguments as Runtime.exec does; the error stream is merged into the
            // output, so it is read and logged too and its pipe never fills.
            Process p = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Cmd started");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Polls with ready() instead of blocking on readLine so the stop flag is still checked
            // while the process is silent. Output still buffered when the process exits is read too.
            while (p.isAlive() || in.ready()) {
                if (in.ready()) {
                    // Drains every line available now before the outer loop checks the stop flag
                    // again.
                    while (in.ready() && ((line = in.readLine()) != null)) {
                        Date d = new Date();
                        // Opens, appends to and closes the log file for each line, creating the
                        // file on the first write.
                        Files.write(Paths.get(this.logToFile), (d.toString() + " " + line + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        // The phase is taken from the plotter's own progress text. A line matching
                        // none of these leaves it unchanged, and "Time for phase 4 = " marks
                        // completion as phase 5.
                        if (line.contains("Starting phase 1/4")) {
                            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Starting phase 1");
                            phase = 1;
                        } else if (line.contains("Starting phase 2/4")) {
                            phase = 2;
                            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Starting phase 2");
                            // A failure to notify is only logged, so the plotter's output keeps
                            // being read.
                            try {
                                if (this.phase1Notifier != null) {
                                    synchronized (this.phase1Notifier) {
                                        this.phase1Notifier.notify();
                                    }
                                }
                            } catch (Exception e) {Logger.logIt(TAG, e.getMessage());}
                        } else if (line.contains("Starting phase 3/4")) {
                            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Starting phase 3");
                            phase = 3;
                        } else if (line.contains("Starting phase 4/4")) {
                            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Starting phase 4");
                            phase = 4;
                        } else if (line.contains("Time for phase 4 = ")) {
                            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Phase 4 completed");
                            phase = 5;
                        }
                    }
                } else if (!stopPlotting) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.logIt(TAG, ex.getMessage());
                    }
                } else {
                    Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Stop plotting received");
                    // Kills the plotter without waiting for it to finish its current phase, then
                    // waits for it to exit so that its exit value can be read.
                    p.destroyForcibly().onExit().join();
                    break;
                }
            }
            in.close();
            p.getOutputStream().close();
            // When a stop was requested, the liveness messages are skipped and only the exit
            // status is logged.
            if (!stopPlotting) {
                if (p.isAlive()) {
                    Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Plotting process still alive");
                } else {
                    Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Plotting process finished");
                }
            }
            // Reads the process's exit status for the log.
            Logger.logIt(TAG, "Runner #" + this.runnerNumber + ": Process done, exit status was " + p.exitValue());
        } catch (IOException ex) {
            Logger.logIt(TAG, ex.getMessage());
            Logger.logIt(TAG, "PlotRunner finished 2");
        }
    }
}
