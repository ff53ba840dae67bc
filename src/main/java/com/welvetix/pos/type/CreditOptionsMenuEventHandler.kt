/*
 * Suspending callback that receives a UserSelection of MenuOptionsData and can be written as a
 * lambda.
 */
package com.welvetix.pos.type

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection

fun interface CreditOptionsMenuEventHandler {
    suspend fun handle(options: UserSelection<MenuOptionsData>)
}
