/*
 * Builds the singleton HTTP stack behind GuideWaveApi: a lenient Json, an OkHttpClient that adds
 * JSON and bearer-token headers, and a Retrofit instance that joins the two at
 * BuildConfig.API_BASE_URL. Hilt resolves them in dependency order: TokenStore to the client, the
 * client plus Json to Retrofit, and Retrofit to the API proxy.
 */
package com.pelranor.guidewave.di

import com.pelranor.guidewave.BuildConfig
import com.pelranor.guidewave.data.api.GuideWaveApi
import com.pelranor.guidewave.data.auth.TokenStore
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * Сетевой слой: Json, OkHttp с токеном из [TokenStore] и Retrofit-клиент API.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides @Singleton
    fun json(): Json = Json {
        // Unknown response fields are skipped instead of failing decoding, and with explicitNulls
        // off, null properties are left out when encoding and missing keys decode as null.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    @Provides @Singleton
    fun okHttp(tokenStore: TokenStore): OkHttpClient {
        // The token is read through cachedToken() on every request, so a new token applies to the
        // next call without rebuilding the client. With no token, no Authorization header is sent.
        val auth = Interceptor { chain ->
            val req = chain.request().newBuilder()
                .header("Accept", "application/json")
                .apply { tokenStore.cachedToken()?.let { header("Authorization", "Bearer $it") } }
                .build()
            chain.proceed(req)
        }
        val builder = OkHttpClient.Builder()
            .addInterceptor(auth)
        // Added after the auth interceptor, so the logged request already carries its headers. The
        // Authorization value is redacted so the token stays out of debug logs.
        if (BuildConfig.DEBUG) {
            builder.addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("Authorization")
            })
        }
        // Connection failures are retried by OkHttp itself, within a 15 s connect and 20 s read
        // limit.
        return builder
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    @Provides @Singleton
    fun retrofit(client: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE_URL)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides @Singleton
    fun api(retrofit: Retrofit): GuideWaveApi = retrofit.create(GuideWaveApi::class.java)
}
