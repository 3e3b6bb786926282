package com.ralsarix.electronicmenu.tv;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.ralsarix.operationscreen.tv.tclanhui.debug";
    public static final String VERSION_NAME = "1.6.13-intranet-no-logs";
    public static final int VERSION_CODE = 52;
    public static final String MENU_URL = "http://203.0.113.10/Console/#/anhui?type=1";
}
