/*
 * Lists the failure kinds a password-reset request can report.
 */
package com.cyvodor.cairn

enum class ForgotPasswordError {
    Unknown,
    NoEmail,
    InvalidEmail,
    UnknownEmail

}
