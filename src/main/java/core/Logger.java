package core;

import java.util.Date;

/**
 * Writes one line a message to standard output: the time, the tag, the message.
 */
public class Logger {

    public static void logIt(String tag, String message) {
        System.out.println(new Date() + " [" + tag + "] " + message);
    }
}
