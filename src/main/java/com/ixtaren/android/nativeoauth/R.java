package com.ixtaren.android.nativeoauth;

public final class R {
    public static final class id {
        public static final int frame = 0x7f07006c;
    }
    public static final class layout {
        public static final int loading = 0x7f03001e;
    }
    public static final class string {
        public static final int loading = 0x7f0a003b;
    }
}
