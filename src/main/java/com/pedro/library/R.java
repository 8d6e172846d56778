package com.pedro.library;

public final class R {

    private R() {

    }

    public static final class attr {

        public static int aspectRatioMode = 0x7f030033;
        public static int isFlipHorizontal = 0x7f0300b3;
        public static int isFlipVertical = 0x7f0300b4;

        private attr() {

        }
    }

    public static final class id {

        public static int adjust = 0x7f08003c;
        public static int fill = 0x7f080063;
        public static int none = 0x7f080087;

        private id() {

        }
    }

    public static final class styleable {

        public static int[] OpenGlView = {0x7f030033, 0x7f0300b3, 0x7f0300b4};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        private styleable() {

        }
    }
}
