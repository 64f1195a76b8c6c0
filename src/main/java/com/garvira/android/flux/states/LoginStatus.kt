/*
 * Lists the login flow's stages as constants carrying no data or transitions; most sign-in methods
 * pair a sign-in and a sign-up pending value.
 */
package com.garvira.android.flux.states

/**
 * States of the login flow.
 */
enum class LoginStatus {
    IDLE,
    EMAIL_SIGN_IN_INPUT,
    EMAIL_SIGN_IN_PENDING,
    EMAIL_SIGN_UP_INPUT,
    EMAIL_SIGN_UP_PENDING,
    SIGN_IN_SELECTOR,
    SIGN_UP_SELECTOR,
    GOOGLE_SIGN_IN_PENDING,
    GOOGLE_SIGN_UP_PENDING,
    FACEBOOK_SIGN_IN_PENDING,
    FACEBOOK_SIGN_UP_PENDING,
    /**
     * Twitter has only a sign-in pending value, with no sign-up counterpart.
     */
    TWITTER_SIGN_IN_PENDING,
    FORGOT_PASSWORD_INPUT,
    RESET_PASSWORD_PENDING,
    EDU_LOGIN_SELECTOR,
    INVITE_INPUT,
    INVITE_LOOKUP_PENDING,
    INVITE_LOGIN_SELECTOR,
    CONFIRM_INVITE,
    EDUCATION_SIGN_UP_INPUT,
    EDUCATION_SIGN_UP_PENDING
}
