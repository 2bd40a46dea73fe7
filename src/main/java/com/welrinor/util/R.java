package com.welrinor.util;


public final class R {
    public static final class drawable {
        public static final int activity_main=0x7f020004;
        public static final int ic_launcher=0x7f02003b;
        public static final int progressbar=0x7f020075;
        public static final int xlistview_arrow=0x7f0200f5;
    }
    public static final class id {
        public static final int xlistview_footer_content=0x7f0a00c4;
        public static final int xlistview_footer_hint_textview=0x7f0a00c6;
        public static final int xlistview_footer_progressbar=0x7f0a00c5;
        public static final int xlistview_header_arrow=0x7f0a00cb;
        public static final int xlistview_header_content=0x7f0a00c7;
        public static final int xlistview_header_hint_textview=0x7f0a00c9;
        public static final int xlistview_header_progressbar=0x7f0a00cc;
        public static final int xlistview_header_text=0x7f0a00c8;
        public static final int xlistview_header_time=0x7f0a00ca;
    }
    public static final class layout {
        public static final int activity_main=0x7f030001;
        public static final int main=0x7f030012;
        public static final int xlistview_footer=0x7f03002b;
        public static final int xlistview_header=0x7f03002c;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int menu_settings=0x7f050003;
        public static final int str_content_icon=0x7f050006;
        public static final int str_time=0x7f050007;
        public static final int str_vertical=0x7f050005;
        public static final int title_activity_main=0x7f050004;
        public static final int xlistview_footer_hint_normal=0x7f05000c;
        public static final int xlistview_footer_hint_ready=0x7f05000d;
        public static final int xlistview_header_hint_loading=0x7f05000a;
        public static final int xlistview_header_hint_normal=0x7f050008;
        public static final int xlistview_header_hint_ready=0x7f050009;
        public static final int xlistview_header_last_time=0x7f05000b;
    }
}
