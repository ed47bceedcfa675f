package com.obdero.platform.platformmgr;

public final class R {
    public static final class string {
        public static final int app_name=0x7f08001a;
    }
    public static final class layout {
        public static final int main=0x7f030016;
    }
}
