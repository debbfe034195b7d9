package com.draletro.prog;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int aqua=0x7f060000;
        public static final int black=0x7f060001;
        public static final int blue=0x7f060002;
        public static final int fuchsia=0x7f060003;
        public static final int gray=0x7f060004;
        public static final int green=0x7f060005;
        public static final int lime=0x7f060006;
        public static final int maroon=0x7f060007;
        public static final int navy=0x7f060008;
        public static final int olive=0x7f060009;
        public static final int purple=0x7f06000a;
        public static final int red=0x7f06000b;
        public static final int silver=0x7f06000c;
        public static final int teal=0x7f06000d;
        public static final int white=0x7f06000e;
        public static final int yellow=0x7f06000f;
    }
    public static final class drawable {
        public static final int blue_button=0x7f020000;
        public static final int btn_toggle=0x7f020001;
        public static final int btn_toggle_bg=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int off=0x7f020004;
        public static final int on=0x7f020005;
        public static final int yellow_button=0x7f020006;
    }
    public static final class id {
        public static final int BtDevice=0x7f080021;
        public static final int BtPin=0x7f080025;
        public static final int BtPinTxt=0x7f080024;
        public static final int CANCEL=0x7f08001e;
        public static final int DELETE=0x7f080027;
        public static final int LinearLayout1=0x7f08002e;
        public static final int LinearLayout2=0x7f080028;
        public static final int ListView01=0x7f08002b;
        public static final int SAVE=0x7f08001d;
        public static final int btaddr=0x7f08003e;
        public static final int button8=0x7f080005;
        public static final int button82=0x7f080008;
        public static final int button83=0x7f08000b;
        public static final int button84=0x7f08000e;
        public static final int button85=0x7f080011;
        public static final int button86=0x7f080014;
        public static final int button87=0x7f080017;
        public static final int button88=0x7f08001a;
        public static final int confDelAll=0x7f080042;
        public static final int confDialog=0x7f080041;
        public static final int confSec=0x7f08003f;
        public static final int conf_bt=0x7f080044;
        public static final int dev_change=0x7f080045;
        public static final int deviceName=0x7f080003;
        public static final int dialogQuit=0x7f08002d;
        public static final int resetButtons=0x7f08003c;
        public static final int secureCode=0x7f080022;
        public static final int showaddr=0x7f080030;
        public static final int showaddr1=0x7f080031;
        public static final int showaddrDevice=0x7f080002;
        public static final int sw1Name=0x7f080006;
        public static final int sw2Name=0x7f080009;
        public static final int sw3Name=0x7f08000c;
        public static final int sw4Name=0x7f08000f;
        public static final int sw5Name=0x7f080012;
        public static final int sw6Name=0x7f080015;
        public static final int sw7Name=0x7f080018;
        public static final int sw8Name=0x7f08001b;
        public static final int tableBtConfig=0x7f08001f;
        public static final int tableLayoutConfig=0x7f080000;
        public static final int tableLayoutMain=0x7f08002f;
        public static final int tableLayoutMyDialog=0x7f080029;
        public static final int tableRow1=0x7f080004;
        public static final int tableRow2=0x7f080007;
        public static final int tableRow3=0x7f08000a;
        public static final int tableRow4=0x7f08000d;
        public static final int tableRow5=0x7f080010;
        public static final int tableRow6=0x7f080013;
        public static final int tableRow7=0x7f080016;
        public static final int tableRow777=0x7f08003d;
        public static final int tableRow7a=0x7f080040;
        public static final int tableRow8=0x7f080019;
        public static final int tableRow8a=0x7f080043;
        public static final int tableRow9=0x7f08001c;
        public static final int tableRowDevice=0x7f080001;
        public static final int tableRowDevice1=0x7f080020;
        public static final int tableRowDevice2=0x7f080023;
        public static final int tableRowMyDialog=0x7f08002a;
        public static final int tableRowQuit=0x7f08002c;
        public static final int tableRowReset=0x7f08003a;
        public static final int timervalue=0x7f080026;
        public static final int toggleButton1=0x7f080032;
        public static final int toggleButton2=0x7f080033;
        public static final int toggleButton3=0x7f080034;
        public static final int toggleButton4=0x7f080035;
        public static final int toggleButton5=0x7f080036;
        public static final int toggleButton6=0x7f080037;
        public static final int toggleButton7=0x7f080038;
        public static final int toggleButton8=0x7f080039;
        public static final int toggleConnect=0x7f08003b;
    }
    public static final class layout {
        public static final int config=0x7f030000;
        public static final int configbt=0x7f030001;
        public static final int configsec=0x7f030002;
        public static final int configtimer=0x7f030003;
        public static final int confirm=0x7f030004;
        public static final int list_item=0x7f030005;
        public static final int main=0x7f030006;
        public static final int mainconfig=0x7f030007;
    }
    public static final class menu {
        public static final int mainmenu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bt_reconf=0x7f050001;
        public static final int cancel=0x7f050002;
        public static final int conf_bt=0x7f050003;
        public static final int conf_deleted=0x7f050004;
        public static final int conf_ndeleted=0x7f050005;
        public static final int conf_sw=0x7f050006;
        public static final int configuration=0x7f050007;
        public static final int confirm=0x7f050008;
        public static final int connect_with=0x7f050009;
        public static final int delete_conf=0x7f05000a;
        public static final int delete_conf_all=0x7f05000b;
        public static final int desc=0x7f05000c;
        public static final int dev_change=0x7f05000d;
        public static final int dev_deleted=0x7f05000e;
        public static final int dev_notfound=0x7f05000f;
        public static final int dev_select=0x7f050010;
        public static final int device=0x7f050011;
        public static final int err_fopen=0x7f050012;
        public static final int err_rconfig=0x7f050013;
        public static final int err_wconfig=0x7f050014;
        public static final int menu_name=0x7f050015;
        public static final int no_bt=0x7f050016;
        public static final int no_btconf=0x7f050017;
        public static final int no_mbxconf=0x7f050018;
        public static final int off=0x7f050019;
        public static final int on=0x7f05001a;
        public static final int pin=0x7f05001b;
        public static final int quit=0x7f05001c;
        public static final int rc_config=0x7f05001d;
        public static final int rembt_notfound=0x7f05001e;
        public static final int reset=0x7f05001f;
        public static final int rmc_err=0x7f050020;
        public static final int save=0x7f050021;
        public static final int secure_conf=0x7f050022;
        public static final int securecode=0x7f050023;
        public static final int set_time=0x7f050024;
        public static final int soc_err=0x7f050025;
        public static final int start_timer=0x7f050026;
        public static final int sw_1=0x7f050027;
        public static final int sw_2=0x7f050028;
        public static final int sw_3=0x7f050029;
        public static final int sw_4=0x7f05002a;
        public static final int sw_5=0x7f05002b;
        public static final int sw_6=0x7f05002c;
        public static final int sw_7=0x7f05002d;
        public static final int sw_8=0x7f05002e;
        public static final int timer=0x7f05002f;
        public static final int unnable_conn=0x7f050030;
        public static final int waiting=0x7f050031;
    }
    public static final class style {
        public static final int MyAppTheme=0x7f040000;
        public static final int Widget_Button_Toggle=0x7f040001;
        public static final int ButtonText=0x7f040002;
    }
}
