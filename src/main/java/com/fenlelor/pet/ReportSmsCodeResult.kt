package com.fenlelor.pet

import kotlin.jvm.internal.Ref

fun reportSmsCodeResult(
    onResult: (ok: Boolean, msg: String, needCaptcha: Boolean) -> Unit,
    ok: Ref.BooleanRef,
    msg: Ref.ObjectRef<String>,
    needCaptcha: Ref.BooleanRef
) {
    onResult(ok.element, msg.element, needCaptcha.element)
}
