package cn.dravebex.rs;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int rs_gold = 2130837510;
        public static int rs_navy = 2130837511;
        public static int rs_stone = 2130837512;
    }

    public static final class drawable {
        private drawable() {}
        public static int camel_ball = 2130968576;
        public static int cs_camel = 2130968577;
        public static int cs_camel_bare = 2130968578;
        public static int desert_day = 2130968579;
        public static int desert_night = 2130968580;
        public static int empty_guide_day = 2130968581;
        public static int empty_guide_night = 2130968582;
        public static int ic_launcher_fg = 2130968589;
        public static int login_day = 2130968590;
        public static int login_night = 2130968591;
        public static int logo_camel_day = 2130968592;
        public static int logo_camel_gold = 2130968593;
        public static int me_card_day = 2130968594;
        public static int me_card_night = 2130968595;
        public static int me_dunes = 2130968596;
        public static int me_dunes_day = 2130968597;
        public static int me_page_day = 2130968598;
        public static int me_page_night = 2130968599;
        public static int pay_alipay = 2130968613;
        public static int pay_wechat = 2130968614;
        public static int phone_screen_dark = 2130968615;
        public static int phone_screen_light = 2130968616;
        public static int phones_page_day = 2130968617;
        public static int phones_page_night = 2130968618;
        public static int play_desert = 2130968619;
        public static int quick_buy = 2130968620;
        public static int quick_notice = 2130968621;
        public static int quick_redeem = 2130968622;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() {}
        public static int Theme_Rs = 2131361801;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int network_security_config = 2131492867;
    }
}
