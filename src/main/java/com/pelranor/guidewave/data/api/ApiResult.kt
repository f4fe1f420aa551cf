package com.pelranor.guidewave.data.api

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import retrofit2.Response

/**
 * Result of one API call: the decoded body, an HTTP error with the server's message and
 * validation errors, or a failure to reach the server at all.
 */
sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>

    /** fieldErrors holds the server's validation errors by field ({"errors": {"email": [...]}}). */
    data class Failure(
        val status: Int,
        val message: String?,
        val fieldErrors: Map<String, List<String>> = emptyMap(),
    ) : ApiResult<Nothing> {
        /** 410: the tour (or other resource) is gone, e.g. ended elsewhere. */
        val isGone: Boolean get() = status == 410

        fun isUnauthenticated(): Boolean = status == 401
    }

    data object NetworkError : ApiResult<Nothing>
}

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Runs [block] and wraps its Response. A 2xx with no body (204, Response<Unit>) gives Success(Unit);
 * an error body is read as {"message": "...", "errors": {"field": ["..."]}}, and a body that isn't
 * JSON still gives a Failure with a null message. IOException means the server wasn't reached.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> apiCall(block: suspend () -> Response<T>): ApiResult<T> {
    val response = try {
        block()
    } catch (e: IOException) {
        return ApiResult.NetworkError
    }
    if (response.isSuccessful) return ApiResult.Success((response.body() ?: Unit) as T)
    val body = try {
        response.errorBody()?.string()
    } catch (e: IOException) {
        null
    }
    val obj = body?.let { runCatching { errorJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }
    val message = (obj?.get("message") as? JsonPrimitive)?.contentOrNull
    val fieldErrors = (obj?.get("errors") as? JsonObject)?.mapValues { (_, v) ->
        when (v) {
            is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(v.contentOrNull)
            else -> emptyList()
        }
    } ?: emptyMap()
    return ApiResult.Failure(response.code(), message, fieldErrors)
}
