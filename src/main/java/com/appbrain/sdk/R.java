package com.appbrain.sdk;

public final class R {

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int[] AdsAttrs = {2130772012, 2130772013, 2130772014};
        public static final int[] LoadingImageView = {2130772164, 2130772165, 2130772166};
        public static final int[] RecyclerView = {16842948, 2130772175, 2130772176, 2130772177, 2130772178};
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362066;
    }

    public static final class string {
        public static final int accept = 2131230739;
        public static final int common_google_play_services_unknown_issue = 2131230747;
        public static final int create_calendar_message = 2131230757;
        public static final int create_calendar_title = 2131230758;
        public static final int decline = 2131230763;
        public static final int store_picture_message = 2131230766;
        public static final int store_picture_title = 2131230767;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131689475;
    }

    public static final class id {
        public static final int adjust_height = 2131623966;
        public static final int adjust_width = 2131623967;
        public static final int item_touch_helper_previous_elevation = 2131623941;
        public static final int none = 2131623951;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296347;
    }

    public static final class attr {
        public static final int adSize = 2130772012;
        public static final int adSizes = 2130772013;
        public static final int adUnitId = 2130772014;
        public static final int circleCrop = 2130772166;
        public static final int imageAspectRatio = 2130772165;
        public static final int imageAspectRatioAdjust = 2130772164;
        public static final int layoutManager = 2130772175;
        public static final int reverseLayout = 2130772177;
        public static final int spanCount = 2130772176;
        public static final int stackFromEnd = 2130772178;
    }
}
