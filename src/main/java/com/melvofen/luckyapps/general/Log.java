package com.melvofen.luckyapps.general;

import java.util.LinkedList;
import java.util.Queue;

// Log for debugging
public class Log {
    private static Queue<String> entries = new LinkedList<String>();
    
    // Logging is disabled, messages are discarded
    public static void write(String tag, String message) {
    }
    
    /**
     * Routed through write, so debug messages are discarded as well.
     */
    public static void logDebug(String message) {
        write("debug", message);
    }
    
    public static Queue<String> getEntries() {
        return entries;
    }
    
}
