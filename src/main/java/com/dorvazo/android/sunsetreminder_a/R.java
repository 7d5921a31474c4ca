package com.dorvazo.android.sunsetreminder_a;

public final class R {
    public static final class array {
        public static final int OffsetSpinnerValues=0x7f070002;
        public static final int RingSpinnerValues=0x7f070000;
        public static final int VolumeSpinnerValues=0x7f070001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int red=0x7f050000;
    }
    public static final class drawable {
        public static final int icon4=0x7f020000;
        public static final int semi_black=0x7f020001;
    }
    public static final class id {
        public static final int AdView=0x7f090000;
        public static final int OffsetSpinner=0x7f090004;
        public static final int RingSpinner=0x7f090002;
        public static final int Snooze=0x7f090001;
        public static final int VolumeSpinner=0x7f090003;
    }
    public static final class layout {
        public static final int reminder=0x7f030000;
    }
    public static final class raw {
        public static final int flag=0x7f040000;
        public static final int lulaby=0x7f040001;
        public static final int oldmd=0x7f040002;
        public static final int snight=0x7f040003;
    }
    public static final class string {
        public static final int AppLabel=0x7f060001;
        public static final int AppName=0x7f060000;
        public static final int Debug=0x7f060005;
        public static final int Disable=0x7f060004;
        public static final int Enable=0x7f060003;
        public static final int LocationUnknownAssumingLondon=0x7f060007;
        public static final int LocationUnknownUsingPrevious=0x7f060008;
        public static final int MY_AD_UNIT_ID=0x7f060010;
        public static final int MainLayout=0x7f06000f;
        public static final int NextSunsetAt=0x7f060006;
        public static final int OffsetSpinner1=0x7f06000c;
        public static final int OffsetSpinner2=0x7f06000d;
        public static final int OffsetSpinner3=0x7f06000e;
        public static final int RingSpinner=0x7f06000a;
        public static final int Snooze=0x7f060002;
        public static final int SunsetReminderDisabled=0x7f060009;
        public static final int VolumeSpinner=0x7f06000b;
    }
    public static final class style {
        public static final int ActionButton=0x7f080000;
        public static final int TextAppearance=0x7f080001;
        public static final int TextAppearance_ActionButton=0x7f080002;
    }
}
