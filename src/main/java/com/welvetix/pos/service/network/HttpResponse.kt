/*
 * Holds an HTTP status code and the raw body text, reports whether the status is in the 2xx range,
 * and decodes the body as JSON into one of a fixed set of result model types. Callers use the
 * reified to<T>(), which passes T's class to to(KClass). That method picks the matching
 * deserializer by class. Any class without a branch raises ZoopException.
 */
package com.welvetix.pos.service.network

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.zec.ApiSettingsResult
import com.welvetix.pos.service.zec.Bank
import com.welvetix.pos.service.zec.Company
import com.welvetix.pos.service.zec.ConfirmTransactionResult
import com.welvetix.pos.service.zec.CreateMyPinPadTerminalResult
import com.welvetix.pos.service.zec.CreateSymbioticActivationTokenResult
import com.welvetix.pos.service.zec.CreateZoopActivationTokenResult
import com.welvetix.pos.service.zec.GetThemeResult
import com.welvetix.pos.service.zec.GetZoopActivationTokenStatusResult
import com.welvetix.pos.service.zec.ListBanksResult
import com.welvetix.pos.service.zec.OriginalParameter
import com.welvetix.pos.service.zec.Parameters
import com.welvetix.pos.service.zec.PaymentResult
import com.welvetix.pos.service.zec.ResponseMetadata
import com.welvetix.pos.service.zec.SendMessageResponse
import com.welvetix.pos.service.zec.SendMessageResult
import com.welvetix.pos.service.zec.StartPaymentResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.reflect.KClass

public class HttpResponse(
    public val statusCode: Int,
    public val content: String,
) {

    /**
     * True for 200 through 299 inclusive, so 204 counts as success while 199 or 304 do not; the
     * body content is not consulted.
     */
    public val isSuccess: Boolean
        get() = statusCode in 200..299

    /**
     * The cast back to T holds because each branch decodes exactly the class it matched on. An
     * unlisted T throws inside to(KClass) before any cast happens.
     */
    public inline fun <reified T : Any> to(): T = to(T::class) as T

    /**
     * Dispatch is by exact KClass equality, so a subclass of a listed model falls to the else
     * branch, and supporting another model means adding a branch here. Malformed or mismatched
     * JSON makes decodeFromString throw rather than return a partially filled object.
     */
    public fun to(klass: KClass<*>): Any {
        // Fields the model classes don't declare are skipped
        val json = Json { ignoreUnknownKeys = true }
        return when (klass) {
            CreateZoopActivationTokenResult::class -> json.decodeFromString<CreateZoopActivationTokenResult>(content)

            GetZoopActivationTokenStatusResult::class -> json.decodeFromString<GetZoopActivationTokenStatusResult>(content)

            GetThemeResult::class -> json.decodeFromString<GetThemeResult>(content)
            // The nested theme types can also be decoded on their own, for a body that holds only
            // that object rather than a full GetThemeResult.
            GetThemeResult.Theme::class -> json.decodeFromString<GetThemeResult.Theme>(content)
            GetThemeResult.Settings::class -> json.decodeFromString<GetThemeResult.Settings>(content)
            GetThemeResult.Logo::class -> json.decodeFromString<GetThemeResult.Logo>(content)

            CreateMyPinPadTerminalResult::class -> json.decodeFromString<CreateMyPinPadTerminalResult>(content)

            CreateSymbioticActivationTokenResult::class -> json.decodeFromString<CreateSymbioticActivationTokenResult>(
                content
            )

            ConfirmTransactionResult::class -> json.decodeFromString<ConfirmTransactionResult>(content)

            SendMessageResponse::class -> json.decodeFromString<SendMessageResponse>(content)
            ResponseMetadata::class -> json.decodeFromString<ResponseMetadata>(content)
            SendMessageResult::class -> json.decodeFromString<SendMessageResult>(content)

            ListBanksResult::class -> json.decodeFromString<ListBanksResult>(content)
            Bank::class -> json.decodeFromString<Bank>(content)
            Company::class -> json.decodeFromString<Company>(content)

            StartPaymentResult::class -> json.decodeFromString<StartPaymentResult>(content)
            PaymentResult::class -> json.decodeFromString<PaymentResult>(content)

            ApiSettingsResult::class -> json.decodeFromString<ApiSettingsResult>(content)
            OriginalParameter::class -> json.decodeFromString<OriginalParameter>(content)
            Parameters::class -> json.decodeFromString<Parameters>(content)

            else -> throw ZoopException("Unsupported type: ${klass.qualifiedName}")
        }
    }
}
