package lol.vibeoverflow.gramochi.watch;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int pet = 2131230835;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon = 2131165271;
    }
}
