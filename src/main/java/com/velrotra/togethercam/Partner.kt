/*
 * Immutable record of an id, a name and two sharing flags; equal when all four fields match.
 */
package com.velrotra.togethercam

data class Partner(val id: String, val name: String, val iShare: Boolean, val theyShare: Boolean)
