package fr.weldenor.voicefamille;

public final class R {

    public static final class drawable {
        public static int logo_voice_v = 2130968582;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }

    private R() {
    }
}
