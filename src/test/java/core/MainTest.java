/*
 * Exercises Main end to end through its files and streams: each test writes settings.properties or
 * plotter logs, builds a Main that reads them, and checks its getters, plot history or printed
 * output. All tests share one working folder, which the @Before method empties, so a test must
 * write its inputs after that reset and before constructing Main. Plotting tests start real child
 * processes through startPlotting and poll with waitUntil until the PlotManager thread has ended
 * and holds no runners. runMain swaps the standard streams to drive the console loop with scripted
 * commands.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs in surefire's working folder under target/, which each test clears of logs/,
 * settings.properties and the plot folders first. Plots run with the stand-in stubs/chia.exe.
 */
public class MainTest {

    /** A plot's plotter output, in order, as the history parser reads it. */
    private static final List<String> PLOTTER_LINES = Arrays.asList(
            "ID: 3f6e8a1c",
            "Buffer size is: 3390MiB",
            "Using 4 threads of stripe size 65536",
            "Starting phase 1/4: Forward Propagation into tmp files... Thu Dec 17 10:00:00 2026",
            "Time for phase 1 = 100.250 seconds. CPU (150.00%) Thu Dec 17 10:01:40 2026",
            "Starting phase 2/4: Backpropagation into tmp files... Thu Dec 17 10:01:40 2026",
            "Time for phase 2 = 20.500 seconds. CPU (110.00%) Thu Dec 17 10:02:00 2026",
            "Starting phase 3/4: Compression from tmp files into final file... Thu Dec 17 10:02:00 2026",
            "Time for phase 3 = 30.750 seconds. CPU (120.00%) Thu Dec 17 10:02:30 2026",
            "Starting phase 4/4: Write Checkpoint tables into final file... Thu Dec 17 10:02:30 2026",
            "Time for phase 4 = 5.125 seconds. CPU (90.00%) Thu Dec 17 10:02:35 2026",
            "Total time = 156.625 seconds. CPU (130.00%) Thu Dec 17 10:02:35 2026",
            "Could not copy final file",
            "Copied final file from tmp to final folder");

    /**
     * The folder is cleared before each test, not after, so a failed test's files remain until the
     * next test begins.
     */
    @Before
    public void clearWorkingFolder() throws IOException {
        FileUtils.deleteDirectory(new File("logs"));
        // File.delete returns false instead of throwing when there is no file, so the very first
        // run needs no check.
        new File("settings.properties").delete();
        FileUtils.deleteDirectory(new File("tmp"));
        FileUtils.deleteDirectory(new File("plots"));
    }

    /** Starts plotting with the stand-in plotter, temp folder tmp/ and final folder plots/. */
    private static Main startPlotting(String settings) throws IOException {
        // The test's own settings are appended after the base keys. Properties.load keeps the last
        // value of a repeated key, so a test can override pathToChia or hddFolder this way.
        FileUtils.writeStringToFile(new File("settings.properties"), "pathToChia=../../stubs\nssdFolder=tmp\n"
                + "hddFolder=plots\nplottingThreads=3\nplottingRam=1000\n" + settings, StandardCharsets.UTF_8);
        // Only the base final folder is created; a test that points hddFolder elsewhere gets a
        // folder that does not exist.
        new File("plots").mkdir();
        // Main reads settings.properties when it is constructed, so the file must be written
        // first.
        Main main = new Main();
        main.startPlotting();
        return main;
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so one that is already true returns at once.
        // Otherwise it is polled every 100 ms for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
            Thread.sleep(100);
        }
    }

    private static void waitForEnd(PlotManager manager) throws InterruptedException {
        // Both must hold: the manager thread has ended, and no runner is still registered with it.
        waitUntil("the plots end", () -> !manager.isAlive() && manager.getNumberOfRunners() == 0);
    }

    private static File writeLog(String name, List<String> plotterLines) throws IOException {
        StringBuilder text = new StringBuilder();
        // Each plotter line gets the current date text and a space in front and ends with the
        // platform's line separator.
        for (String line : plotterLines)
            text.append(new Date()).append(' ').append(line).append(System.lineSeparator());
        // FileUtils.writeStringToFile creates the missing logs folder.
        File log = new File("logs", name);
        FileUtils.writeStringToFile(log, text.toString(), StandardCharsets.UTF_8);
        return log;
    }

    /** Runs the start on the given input and returns what it prints. */
    private static String runMain(String input) throws IOException {
        // The real streams are saved and restored in finally, so later tests print to the console
        // even if main throws.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Autoflush makes each println reach the buffer at once, and the output is decoded
            // with the same UTF-8 used here.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            Main.main(new String[0]);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, Plot> historyByFile(Main main) {
        Map<String, Plot> plots = new HashMap<String, Plot>();
        // Plots are keyed by the bare file name; all logs sit in one folder, so the names do not
        // collide.
        for (Plot plot : main.getPlotsHistory())
            plots.put(new File(plot.getFilename()).getName(), plot);
        return plots;
    }

    @Test
    public void settingsAreSavedAndMissingOnesDefault() throws IOException {
        // No settings file exists here, since @Before removed it, so these values are the
        // constructor's defaults.
        Settings defaults = new Settings();
        assertEquals("", defaults.getPathToChia());
        assertEquals("", defaults.getSsd2Folder());
        assertEquals(2, defaults.getPlottingThreads());
        assertEquals(3390, defaults.getPlottingRam());
        assertEquals(1, defaults.getPlotIterations());
        assertEquals(1, defaults.getNumberOfParalelPlots());
        assertEquals(Main.DELAY_BETWEEN_PLOTS_BASED_ON_PHASE1, defaults.getDelayBetweenPlots());
        assertFalse(defaults.isForceDeleteFolderBeforePlot());

        File file = new File("settings.properties");
        FileUtils.writeStringToFile(file, "pathToChia=/opt/chia\nhddFolder=/mnt/hdd\nplottingThreads=4\n"
                + "delayBetweenPlots=600\nforceDeleteFolderBeforePlot=true\n", StandardCharsets.UTF_8);
        Main main = new Main();
        // The file is deleted after Main has read it, so the file read below can only come from
        // writeSettings.
        file.delete();
        main.writeSettings();

        Settings saved = new Settings();
        assertEquals("/opt/chia", saved.getPathToChia());
        assertEquals("/mnt/hdd", saved.getHddFolder());
        assertEquals(4, saved.getPlottingThreads());
        assertEquals(600, saved.getDelayBetweenPlots());
        assertTrue(saved.isForceDeleteFolderBeforePlot());
        String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // Keys that the hand-written file never named are still saved, with their defaults.
        assertTrue(text.contains("ssdFolder="));
        assertTrue(text.contains("plottingRam=3390"));
    }

    @Test
    public void startAnswersStatusThenListsCommands() throws IOException {
        // The input holds status, an unknown word, quit, and then a second status that should
        // never be answered.
        String text = runMain("status\nnonsense\nquit\nstatus\n");
        for (String figure : new String[] {"plotterRunning: false", "runningPlots: 0", "paralelPlots: 0",
                "startedPlots: 0", "maxPlots: 0", "iterations: 0", "safeStop: false"})
            assertTrue(figure, text.contains(figure));
        // The unknown word is answered with the list of commands, printed after the first status
        // report.
        assertTrue(text.indexOf("commands: start") > text.indexOf("safeStop: false"));
        // Only one status report appears, which shows that reading stops at quit.
        assertEquals("quit ends the start", text.indexOf("plotterRunning"), text.lastIndexOf("plotterRunning"));
    }

    @Test
    public void historyGivesEachStatusOfTheLogs() throws IOException {
        // Each log is a prefix of the plotter lines. 4 lines end at the phase 1 start and give
        // PHASE 1, 11 end after the phase 4 time and give FINISHING, and 12 end after the total
        // time and give COPYING.
        writeLog("plot_1.txt", PLOTTER_LINES.subList(0, 4));
        writeLog("plot_2.txt", PLOTTER_LINES.subList(0, 6));
        writeLog("plot_3.txt", PLOTTER_LINES.subList(0, 8));
        writeLog("plot_4.txt", PLOTTER_LINES.subList(0, 10));
        writeLog("plot_5.txt", PLOTTER_LINES.subList(0, 11));
        writeLog("plot_6.txt", PLOTTER_LINES.subList(0, 12));
        writeLog("plot_7.txt", PLOTTER_LINES.subList(0, 13));
        List<String> copied = new ArrayList<String>(PLOTTER_LINES.subList(0, 12));
        // Plot 8 skips the copy-failure line and ends on the copied line, so it reads as FINISHED.
        // Plot 7 ends on the failure line, so it reads as a copy error.
        copied.add(PLOTTER_LINES.get(13));
        writeLog("plot_8.txt", copied);
        File stalled = writeLog("plot_9.txt", PLOTTER_LINES.subList(0, 8));
        // Both logs are aged two hours. Plot 9, stopped in phase 3, reads as FAILED, while plot
        // 10, already past phase 4, stays FINISHING.
        stalled.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        File stalledLate = writeLog("plot_10.txt", PLOTTER_LINES.subList(0, 11));
        stalledLate.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        // Starting at index 1 drops the ID line, so this log is left out of the history.
        writeLog("plot_11.txt", PLOTTER_LINES.subList(1, 12));
        List<String> partlyWritten = new ArrayList<String>(PLOTTER_LINES.subList(0, 4));
        // A phase 1 time line cut off mid-number leaves the status at PHASE 1.
        partlyWritten.add("Time for phase 1 = 100");
        writeLog("plot_12.txt", partlyWritten);

        Map<String, Plot> plots = historyByFile(new Main());
        // Twelve logs are written and eleven are expected, because plot 11 is dropped.
        assertEquals(11, plots.size());
        assertFalse("a log with no ID is left out", plots.containsKey("plot_11.txt"));
        assertEquals("PHASE 1", plots.get("plot_1.txt").getStatus());
        assertEquals("PHASE 2", plots.get("plot_2.txt").getStatus());
        assertEquals("PHASE 3", plots.get("plot_3.txt").getStatus());
        assertEquals("PHASE 4", plots.get("plot_4.txt").getStatus());
        assertEquals("FINISHING", plots.get("plot_5.txt").getStatus());
        assertEquals("COPYING", plots.get("plot_6.txt").getStatus());
        assertEquals("COPY ERR - CHECK SPACE", plots.get("plot_7.txt").getStatus());
        assertEquals("FAILED", plots.get("plot_9.txt").getStatus());
        assertEquals("PHASE 1", plots.get("plot_12.txt").getStatus());
        assertEquals("past phase 4 a stalled log is not failed", "FINISHING", plots.get("plot_10.txt").getStatus());

        Plot finished = plots.get("plot_8.txt");
        assertEquals("FINISHED", finished.getStatus());
        assertEquals("3f6e8a1c", finished.getId());
        assertEquals(3390, finished.getRam());
        assertEquals(4, finished.getThreads());
        // The phase times 100.250, 20.500, 30.750 and 5.125 truncate to 100, 20, 30 and 5. Their
        // sum is 155, yet the duration is 156, so it comes from the Total time line (156.625).
        assertEquals(100, finished.getPh1Duration());
        assertEquals(20, finished.getPh2Duration());
        assertEquals(30, finished.getPh3Duration());
        assertEquals(5, finished.getPh4Duration());
        assertEquals(156, finished.getDuration());
        // Start and end are the timestamp texts of the phase 1 start line and the Total time line.
        assertEquals("Thu Dec 17 10:00:00 2026", finished.getStartTime());
        assertEquals("Thu Dec 17 10:02:35 2026", finished.getEndTime());
        assertEquals(6, finished.getCurrentPhase());
        assertEquals(100, finished.getCurrentProgressPercents());
    }

    @Test
    public void deletedLogLeavesHistory() throws IOException {
        File log = writeLog("plot_1.txt", PLOTTER_LINES);
        Main main = new Main();
        assertEquals(1, main.getPlotsHistory().size());

        // Deleting by path removes both the file and its entry from the history.
        main.deletePlotLog(log.getPath());
        assertFalse(log.exists());
        assertTrue(main.getPlotsHistory().isEmpty());
    }

    @Test
    public void twoSlotsPlotOneAfterTheOtherLeavesPhase1AndStatusCountsThem() throws Exception {
        Main main = startPlotting("numberOfParalelPlots=2\ndelayBetweenPlots=-1\n");
        waitUntil("the second plot starts", () -> main.getStartedPlotsCounter() == 2);
        assertTrue(main.isPlotterRunning());
        assertEquals(2, main.getNumberOfRunningPlots());
        assertEquals(2, main.getNumberOfParalelPlots());
        // Here 2 slots times 1 iteration gives a maximum of 2; in the safe-stop test, 1 slot times
        // 2 iterations also gives 2.
        assertEquals(2, main.getMaxNumberOfPlots());
        assertEquals(1, main.getIterations());
        waitForEnd(main.plotManager);

        Map<String, Plot> plots = historyByFile(main);
        assertEquals(2, plots.size());
        List<Long> starts = new ArrayList<Long>();
        for (Map.Entry<String, Plot> entry : plots.entrySet()) {
            Plot plot = entry.getValue();
            assertEquals("FINISHED", plot.getStatus());
            assertEquals(64, plot.getId().length());
            assertEquals(1000, plot.getRam());
            assertEquals(3, plot.getThreads());
            assertTrue(plot.getPh1Duration() >= 1 && plot.getPh4Duration() >= 1 && plot.getDuration() >= 4);
            assertTrue(plot.getStartTime() != null && plot.getEndTime() != null);
            // Each log name's digits are read as one number; below, the two numbers must differ by
            // at least 1000.
            starts.add(Long.parseLong(entry.getKey().replaceAll("\\D", "")));
        }
        assertTrue("the second plot waits for the first one's phase 1", Math.abs(starts.get(0) - starts.get(1)) >= 1000);
        // Each plot's final file ends up in plots, so two plots leave two files.
        assertEquals(2, new File("plots").list().length);
    }

    /** The stand-in plotters started by this run in the given temp folder. */
    private static List<ProcessHandle> plotters(String tempFolder) {
        // These are child processes of this JVM whose command line ends with "-t" and the folder.
        // An unavailable command line becomes empty text and never matches.
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").endsWith("-t " + tempFolder)).collect(Collectors.toList());
    }

    @Test
    public void aSlotWaitsForItsOwnPreviousPlotNotAnotherSlots() throws Exception {
        Main main = startPlotting("numberOfParalelPlots=2\nplotIterations=2\ndelayBetweenPlots=1\n");
        PlotManager manager = main.plotManager;
        // Killing slot 1's plotter ends that plot early; with 2 iterations, slot 1 then starts the
        // third plot overall.
        waitUntil("slot 1 plots", () -> plotters("tmp/1").size() == 1);
        plotters("tmp/1").get(0).destroy();
        waitUntil("slot 1 plots again", () -> main.getStartedPlotsCounter() == 3);
        Thread.sleep(1500);
        // After 1.5 seconds, slot 2 must still have exactly one plotter, so slot 1's restart did
        // not disturb it.
        assertEquals("slot 2 still runs its first plot", 1, plotters("tmp/2").size());
        main.stopPlottingForce();
        waitForEnd(manager);
    }

    @Test
    public void plotterWritingMuchToItsErrorStreamEnds() throws Exception {
        File plotter = new File("tmp/noisy/chia.exe");
        // The script writes 200000 characters to standard error before its ID. That is more than a
        // pipe buffer usually holds, so the run ends only if that stream is read.
        FileUtils.writeStringToFile(plotter, "#!/bin/bash\nhead -c 200000 /dev/zero | tr '\\0' x >&2\n"
                + "echo 'ID: 3f6e8a1c'\n", StandardCharsets.UTF_8);
        plotter.setExecutable(true);
        Main main = startPlotting("pathToChia=tmp/noisy\n");
        waitForEnd(main.plotManager);
        // The ID printed after the noise still reaches the history.
        assertEquals("3f6e8a1c", main.getPlotsHistory().get(0).getId());
    }

    @Test
    public void safeStopLetsTheRunningPlotFinishAndStartsNoMore() throws Exception {
        Main main = startPlotting("plotIterations=2\n");
        waitUntil("the first plot runs", () -> main.getNumberOfRunningPlots() == 1);
        assertEquals(2, main.getMaxNumberOfPlots());
        // Safe stop is set during the first plot; afterwards the maximum drops from 2 to 1, and no
        // second plot starts.
        main.setSafeStopPlot(true);
        waitForEnd(main.plotManager);

        assertEquals(1, main.getStartedPlotsCounter());
        assertEquals(1, main.getMaxNumberOfPlots());
        assertEquals("FINISHED", main.getPlotsHistory().get(0).getStatus());
        assertEquals(1, main.getPlotsHistory().size());
    }

    @Test
    public void stopKillsEveryPlotter() throws Exception {
        List<Throwable> thrown = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread, such as the plotting threads during the stop, are
        // collected here, so they fail the test instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Main main = startPlotting("numberOfParalelPlots=2\ndelayBetweenPlots=-1\nplotIterations=-1\n");
            PlotManager manager = main.plotManager;
            // Waits until this JVM has exactly two child processes, one per slot.
            waitUntil("both plotters run", () -> ProcessHandle.current().children().count() == 2);
            List<ProcessHandle> plotters = ProcessHandle.current().children().collect(Collectors.toList());
            main.stopPlottingForce();
            // The plotter reads as stopped as soon as stopPlottingForce returns, before its
            // threads have ended.
            assertFalse(main.isPlotterRunning());
            waitForEnd(manager);
            for (ProcessHandle plotter : plotters)
                assertFalse(plotter.isAlive());
            assertTrue(thrown.toString(), thrown.isEmpty());
            // A killed plot must never read back as FINISHED.
            for (Plot plot : main.getPlotsHistory())
                assertFalse(plot.getStatus().equals("FINISHED"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void forcedDeleteEmptiesTheTempFolderBeforeThePlot() throws Exception {
        // tmp/1 is the first slot's temp folder; forced delete must empty it before plotting.
        File leftOver = new File("tmp/1/left-over.tmp");
        FileUtils.writeStringToFile(leftOver, "old plot", StandardCharsets.UTF_8);
        Main main = startPlotting("forceDeleteFolderBeforePlot=true\n");
        waitForEnd(main.plotManager);
        assertFalse(leftOver.exists());
        assertEquals("FINISHED", main.getPlotsHistory().get(0).getStatus());
    }

    @Test
    public void missingFinalFolderIsACopyError() throws Exception {
        // The folder named missing is never created, so copying the final file fails.
        Main main = startPlotting("hddFolder=missing\n");
        waitForEnd(main.plotManager);
        assertEquals("COPY ERR - CHECK SPACE", main.getPlotsHistory().get(0).getStatus());
    }

    @Test
    public void versionCheckGivesTheServersAnswer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server runs in its own JVM as a single source file, with 140 as the latest version.
        // The path is relative to the working folder.
        Process server = new ProcessBuilder(java, "../../stubs/VersionServer.java", "140").inheritIO().start();
        try {
            Main main = new Main();
            // Polled, because the check returns null until the server is up and answers.
            waitUntil("the version server answers", () -> main.checkIfVersionLatest() != null);
            // The server sends this text only when the version it is asked about is below 140.
            assertEquals("A newer version is out: 140.", main.checkIfVersionLatest());
        } finally {
            // The server is destroyed and awaited, so the next test finds port 80 free.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void versionCheckWithNoServerFails() throws IOException {
        // With nothing listening, the check returns null, and the version command prints that the
        // check failed.
        assertEquals(null, new Main().checkIfVersionLatest());
        assertTrue(runMain("version\n").contains("version check failed"));
    }
}
