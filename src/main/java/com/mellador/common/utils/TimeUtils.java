/*
 * Today's date as yyyy-MM-dd in the default time zone; AuthManager keys the daily play time by it.
 */
package com.mellador.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    /**
     * 当前日期，格式 yyyy-MM-dd
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
