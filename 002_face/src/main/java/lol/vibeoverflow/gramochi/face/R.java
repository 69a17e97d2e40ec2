package lol.vibeoverflow.gramochi.face;

/**
 * Resource IDs for the watch face.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int face_name = 0x7f030000;
    }

    public static final class raw {
        private raw() {}
        public static int watchface = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int pet = 0x7f010000;
        public static int pet_still = 0x7f010001;
        public static int preview = 0x7f010002;
    }

    public static final class xml {
        private xml() {}
        public static int watch_face_info = 0x7f040000;
    }
}
