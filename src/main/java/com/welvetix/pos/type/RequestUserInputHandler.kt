/*
 * Single-method contract for reacting to a UserInput value.
 */
package com.welvetix.pos.type

import com.welvetix.pos.collection.UserInput

interface RequestUserInputHandler {
    fun handle(userInput: UserInput)
}
