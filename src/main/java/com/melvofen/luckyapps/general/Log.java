package com.melvofen.luckyapps.general;

import java.util.LinkedList;
import java.util.Queue;

// Log for debugging
public class Log {
    private static Queue<String> entries = new LinkedList<String>();
    
    // Keeps the message in the entries queue
    public static void write(String tag, String message) {
        entries.add(tag + ": " + message);
    }
    
    /**
     * Routed through write, so debug messages are kept as well.
     */
    public static void logDebug(String message) {
        write("debug", message);
    }
    
    public static Queue<String> getEntries() {
        return entries;
    }
    
}
