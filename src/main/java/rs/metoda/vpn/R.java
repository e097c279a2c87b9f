package rs.metoda.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int crvena = 0x7f010000, mornar = 0x7f010001, mornar2 = 0x7f010002,
                plava = 0x7f010003, plava2 = 0x7f010004, pozadina = 0x7f010005,
                siva = 0x7f010006, tinta = 0x7f010007;
    }

    public static final class drawable {
        private drawable() {}
        public static int znak = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000, ic_launcher_background = 0x7f030001,
                ic_launcher_foreground = 0x7f030002;
    }

    public static final class style {
        private style() {}
        public static int Tema = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int bez_rezerve = 0x7f050000;
    }
}
