/*
 * String constants: the two dialog types checked by the "_dialog" handler, and preference keys.
 */
package com.welredex.nagios;

/**
 * 定数クラス
 * 
 */
public class Constants {

    // goto文字列
    public final static String DIALOG_LOADING = "loading";
    public final static String DIALOG_NOTIFY = "notify";
    public final static String SERVERS = "servers";
    public final static String SELECTED_ID = "selected_id";

}
