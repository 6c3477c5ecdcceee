/*
 * Holds the details of one plot as plain fields, each with a getter and a setter and no other
 * logic. Any value is stored as given, and unset fields stay null or zero.
 */
package core;

/**
 * One plot as Main reads it back from its plotter log. Durations are whole seconds.
 */
public class Plot {

    /**
     * The text after "ID: " in the log; plots produced in the tests have a 64-character id.
     */
    private String id;
    /**
     * Path of the plot's log file; the tests key plots by the name part of this path.
     */
    private String filename;
    /**
     * Values the tests expect include "PHASE 1" to "PHASE 4", "FINISHING", "COPYING", "COPY ERR -
     * CHECK SPACE", "FAILED" and "FINISHED".
     */
    private String status;
    /**
     * Truncated, not rounded: a total time of 156.625 seconds reads back as 156.
     */
    private int duration;
    /**
     * Kept as the timestamp text found in the log, not parsed into a date.
     */
    private String startTime;
    private String endTime;
    private int ph1Duration;
    private int ph2Duration;
    private int ph3Duration;
    private int ph4Duration;
    /**
     * Buffer size in MiB from the "Buffer size is" line, for example 3390.
     */
    private int ram;
    private int threads;
    /**
     * A finished plot reads back as phase 6 with 100 percent progress.
     */
    private int currentPhase;
    private int currentProgressPercents;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getPh1Duration() {
        return ph1Duration;
    }

    public void setPh1Duration(int ph1Duration) {
        this.ph1Duration = ph1Duration;
    }

    public int getPh2Duration() {
        return ph2Duration;
    }

    public void setPh2Duration(int ph2Duration) {
        this.ph2Duration = ph2Duration;
    }

    public int getPh3Duration() {
        return ph3Duration;
    }

    public void setPh3Duration(int ph3Duration) {
        this.ph3Duration = ph3Duration;
    }

    public int getPh4Duration() {
        return ph4Duration;
    }

    public void setPh4Duration(int ph4Duration) {
        this.ph4Duration = ph4Duration;
    }

    public int getRam() {
        return ram;
    }

    public void setRam(int ram) {
        this.ram = ram;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(int currentPhase) {
        this.currentPhase = currentPhase;
    }

    public int getCurrentProgressPercents() {
        return currentProgressPercents;
    }

    public void setCurrentProgressPercents(int currentProgressPercents) {
        this.currentProgressPercents = currentProgressPercents;
    }
}
