/*
 * Constant event ids for the privacy and permission steps. ContextHolder.onEvent forwards them to
 * Umeng analytics once a context is set.
 */
package com.mellador.common.utils;

/**
 * Event ids reported through ContextHolder.onEvent.
 */
public final class AnalyticsEvent {
    public static final String PRIVACY_ACCEPT = "privacy_accept";
    public static final String PERMISSION_REQUEST = "permission_request";
    public static final String PERMISSION_RESULT = "permission_result";
    public static final String PERMISSION_GRANTED = "permission_granted";
}
