/*
 * Builds one Properties table by putting the default value for every key first and then loading
 * the file over it. Keys present in the file replace their defaults, and keys absent from it keep
 * them. A file that cannot be read is logged, and the defaults stay in place. Getters parse the
 * stored text on each call, so a bad number shows up when it is read, not when it is loaded.
 */
package core;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Plotting settings, kept in settings.properties in the working folder. A missing file or key
 * gives the default, so every string is at least empty text.
 */
public class Settings {

    /**
     * The path is relative, so it resolves against the process's working folder.
     */
    private final static String SETTINGS_FILE = "settings.properties";
    private final String TAG = "Settings";
    private Properties properties = new Properties();

    public Settings() {
        // The defaults must be put before load: load then overwrites only the keys the file names.
        // Putting them after load would discard the file's values.
        properties.setProperty("pathToChia", "");
        properties.setProperty("farmerKey", "");
        properties.setProperty("poolKey", "");
        properties.setProperty("ssdFolder", "");
        properties.setProperty("ssd2Folder", "");
        properties.setProperty("hddFolder", "");
        properties.setProperty("plottingThreads", "2");
        properties.setProperty("plottingRam", "3390");
        properties.setProperty("plotIterations", "1");
        properties.setProperty("numberOfParalelPlots", "1");
        // The default delay is Main's constant written as text; the test checks that it parses
        // back to the same number.
        properties.setProperty("delayBetweenPlots", "" + Main.DELAY_BETWEEN_PLOTS_BASED_ON_PHASE1);
        properties.setProperty("forceDeleteFolderBeforePlot", "false");
        // A missing file fails here with FileNotFoundException, an IOException, so it is caught
        // below and the defaults alone are used.
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            Logger.logIt(TAG, "no settings read, using defaults: " + e.getMessage());
        }
    }

    /**
     * Writes every value, the defaults included, so a first save gives a complete file to edit.
     */
    public void writeSettings() {
        // The whole file is replaced. Properties.store adds a comment header and escapes the
        // values.
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            properties.store(out, "plotting settings");
        } catch (IOException e) {
            Logger.logIt(TAG, "settings not written: " + e.getMessage());
        }
    }

    public String getPathToChia() {
        return properties.getProperty("pathToChia");
    }

    public String getFarmerKey() {
        return properties.getProperty("farmerKey");
    }

    public String getPoolKey() {
        return properties.getProperty("poolKey");
    }

    public String getSsdFolder() {
        return properties.getProperty("ssdFolder");
    }

    public String getSsd2Folder() {
        return properties.getProperty("ssd2Folder");
    }

    public String getHddFolder() {
        return properties.getProperty("hddFolder");
    }

    public int getPlottingThreads() {
        // A value that is not a whole number throws NumberFormatException from this getter, at the
        // time it is called.
        return Integer.parseInt(properties.getProperty("plottingThreads"));
    }

    public int getPlottingRam() {
        return Integer.parseInt(properties.getProperty("plottingRam"));
    }

    public int getPlotIterations() {
        return Integer.parseInt(properties.getProperty("plotIterations"));
    }

    public int getNumberOfParalelPlots() {
        return Integer.parseInt(properties.getProperty("numberOfParalelPlots"));
    }

    public int getDelayBetweenPlots() {
        return Integer.parseInt(properties.getProperty("delayBetweenPlots"));
    }

    /**
     * Only "true", in any letter case, gives true; a misspelled value silently reads as false.
     */
    public boolean isForceDeleteFolderBeforePlot() {
        return Boolean.parseBoolean(properties.getProperty("forceDeleteFolderBeforePlot"));
    }
}
