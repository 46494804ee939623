/*
 * Failed HTTP request carrying the status code and the server's message.
 */
package com.velrotra.togethercam

class ApiError(val code: Int, message: String) : Exception(message)
