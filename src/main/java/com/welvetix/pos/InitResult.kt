/*
 * Two-state outcome of an initialization attempt: success or failure.
 */
package com.welvetix.pos

enum class InitResult {
    SUCCESS,
    FAIL
}
