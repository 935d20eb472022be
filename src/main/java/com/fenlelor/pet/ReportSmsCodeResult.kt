/*
 * Forwards the SMS-code request outcome to onResult unchanged, in the same order.
 */
package com.fenlelor.pet

fun reportSmsCodeResult(
    onResult: (ok: Boolean, msg: String, needCaptcha: Boolean) -> Unit,
    ok: Boolean,
    msg: String,
    needCaptcha: Boolean
) {
    onResult(ok, msg, needCaptcha)
}
