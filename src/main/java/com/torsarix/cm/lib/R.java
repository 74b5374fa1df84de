package com.torsarix.cm.lib;

public final class R {
    public static final class layout {
        public static final int main=0x7f09000f;
    }
    public static final class raw {
        public static final int managed_networks_info=0x7f0b0002;
    }
    public static final class string {
        public static final int app_name=0x7f0c0004;
        public static final int day_string=0x7f0c0045;
        public static final int days_string=0x7f0c0046;
        public static final int hour_string=0x7f0c005a;
        public static final int hours_string=0x7f0c005b;
        public static final int minute_string=0x7f0c0083;
        public static final int minutes_string=0x7f0c0084;
        public static final int time_remaining=0x7f0c00d6;
    }
}
