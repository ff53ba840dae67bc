/*
 * Settings parameters block of an ApiSettingsResult. No caller reads its content, so it declares
 * no fields; decoding skips the keys the reply carries.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
class Parameters
