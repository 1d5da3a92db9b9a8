/* Stand-in for mobile-ffmpeg's Config: hands every line that ffmpeg prints to the log callback. */
package com.arthenica.mobileffmpeg;

public class Config {
    private static volatile LogCallback callback;

    public static void enableLogCallback(LogCallback logCallback) { callback = logCallback; }

    static void log(String line) {
        LogCallback c = callback;
        if (c != null) c.apply(new LogMessage(line));
    }
}
