/*
 * Builds the login form's coroutine body: it signs up or logs in from the form state and calls
 * onDone on success. Any exception becomes error text instead.
 */
package com.velrotra.togethercam

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun loginAction(
    api: Api,
    onDone: () -> Unit,
    signup: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        if (signup.value) {
            // Name and email are trimmed, but the password is sent exactly as typed.
            api.signup(name.value.trim(), email.value.trim(), password.value)
        } else {
            api.login(email.value.trim(), password.value)
        }
        onDone()
    } catch (e: Exception) {
        error.value = e.message ?: "Something went wrong."
    } finally {
        // Clearing busy in finally means the form is released on both success and failure.
        busy.value = false
    }
}
