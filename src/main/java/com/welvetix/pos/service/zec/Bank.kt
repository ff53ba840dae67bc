/*
 * Decodes one bank record with its list of companies from JSON as an ApiResult.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake-case properties decode by their own names; only the hyphenated JSON key needs SerialName.
 */
@Serializable
data class Bank(
    val brand_id: String,
    val name: String,
    val logo: String,
    val favorite: Boolean,
    val companies: List<Company>,
    @SerialName("opf-participant-institutions-link")
    val opf_participant_institutions_link: String
) : ApiResult()
