package rm.com.audiowave;

public final class R {
    private R() {}

    public static final class attr {
        public static final int animateExpansion = 2130968624;
        public static final int chunkHeight = 2130968767;
        public static final int chunkRadius = 2130968768;
        public static final int chunkSpacing = 2130968769;
        public static final int chunkWidth = 2130968770;
        public static final int minChunkHeight = 2130969319;
        public static final int progress = 2130969436;
        public static final int touchable = 2130969768;
        public static final int waveColor = 2130969805;

        private attr() {}
    }

    public static final class styleable {
        public static final int[] AudioWaveView;
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_touchable = 7;
        public static final int AudioWaveView_waveColor = 8;

        static {
            AudioWaveView = new int[]{
                    2130968624,
                    2130968767,
                    2130968768,
                    2130968769,
                    2130968770,
                    2130969319,
                    2130969436,
                    2130969768,
                    2130969805
            };
        }

        private styleable() {}
    }
}
