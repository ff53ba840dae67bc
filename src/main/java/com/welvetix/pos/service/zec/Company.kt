/*
 * Holds one company nested inside a decoded Bank record.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the JSON key corporate_name onto corporateName.
 */
@Serializable
data class Company(
    @SerialName("corporate_name")
    val corporateName: String
)
