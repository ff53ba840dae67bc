/*
 * Common base of the serializable results decoded from ZEC responses; it holds no fields, each
 * result declares its own.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
abstract class ApiResult
