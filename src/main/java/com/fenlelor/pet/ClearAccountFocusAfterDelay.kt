/*
 * Suspends for 120 ms, then sets the given focus flag to false so Compose observers recompose.
 */
package com.fenlelor.pet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 延迟 120ms 后将 accountFocused 置为 false */
suspend fun clearAccountFocusAfterDelay(accountFocused: MutableState<Boolean>) {
    delay(120)
    accountFocused.value = false
}
