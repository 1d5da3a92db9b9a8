package com.example.transposeapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class id {
        private id() {}

        public static int downButton = 0x7f020000;
        public static int originalButton = 0x7f020001;
        public static int pickButton = 0x7f020002;
        public static int playPauseButton = 0x7f020003;
        public static int playSeek = 0x7f020004;
        public static int progressBar = 0x7f020005;
        public static int replayButton = 0x7f020006;
        public static int resetButton = 0x7f020007;
        public static int saveButton = 0x7f020008;
        public static int semitoneLabel = 0x7f020009;
        public static int status = 0x7f02000a;
        public static int stopButton = 0x7f02000b;
        public static int timeLabel = 0x7f02000c;
        public static int transposedButton = 0x7f02000d;
        public static int upButton = 0x7f02000e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_launcher_round = 0x7f040002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f050000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f060000;
    }
}
