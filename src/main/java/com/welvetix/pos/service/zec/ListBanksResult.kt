/*
 * Serializable ApiResult carrying a list of banks plus total record and page counts.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ListBanksResult(
    val data: List<Bank>,
    val total_records: Int,
    val total_pages: Int,
) : ApiResult()
