/*
 * Stand-in for mobile-ffmpeg's FFmpeg (an Android-only native library that cannot load on the JVM):
 * runs Debian's ffmpeg with the same arguments and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    public static int execute(String[] arguments) {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-nostdin");
        cmd.addAll(Arrays.asList(arguments));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) Config.log(line);
            }
            return p.waitFor();
        } catch (Exception e) {
            Config.log(e.toString());
            return 1;
        }
    }
}
