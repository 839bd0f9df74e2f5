package com.alnoto.nemo.util;

import com.alnoto.nemo.AppContext;

/**
 * Preference keys and broadcast actions of the user account, and the upload-token address.
 */
public class AppConfig {

    /** pref key (login done) and the broadcast sent after a login */
    public static final String LOGIN_SUCCESS_KEY = "com.alnoto.nemo.LOGIN_SUCCESS";
    public static final String MEMBER_UUID_KEY = "member_uuid";
    public static final String AUTHOR_UUID_KEY = "author_uuid";
    public static final String LAST_LOGIN_KEY = "last_login_time";
    public static final String QUIT_LOGIN_HUMAN_KEY = "quit_login_by_user";
    /** broadcast actions */
    public static final String QUIT_LOGIN_UPDATE_USER_INFO_KEY = "com.alnoto.nemo.QUIT_LOGIN_UPDATE_USER_INFO";
    public static final String SEND_UPDATE_USER_INFO_KEY = "com.alnoto.nemo.SEND_UPDATE_USER_INFO";
    public static final String UPDATE_HEADER_IMAGE_KEY = "com.alnoto.nemo.UPDATE_HEADER_IMAGE";

    /** the app server's Qiniu upload-token address; the object key is appended */
    public static String TOKEN_URL;

    /** derives the addresses above from the setting nemo_server_url (AppContext calls it when that changes) */
    public static void applyServerSetting() {
        TOKEN_URL = AppContext.getSetting("nemo_server_url") + "upload/token?key=";
    }
}
