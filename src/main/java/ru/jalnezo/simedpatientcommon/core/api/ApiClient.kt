/*
 * Lazily builds one Retrofit ApiService on the first call, pointed at the server URL from
 * DataPathDefault, with JSON conversion by Gson and an OkHttp client carrying AuthInterceptor.
 * Later calls return the cached instance and ignore their context.
 */
package ru.jalnezo.simedpatientcommon.core.api

import android.content.Context

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.jalnezo.simedpatientcommon.DataPathDefault

/**
 * Клиент REST-запросов
 */
object ApiClient {

    private var _client: ApiService? = null

    fun getService(context: Context): ApiService {
        if (_client == null)
            _client = Retrofit.Builder()
                    .baseUrl(DataPathDefault.getServerUrl(context))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(createClient(context))
                    .build()
                    .create(ApiService::class.java)
        // Non-null here, because the branch above has just assigned it if it was null.
        return _client as ApiService
    }

    private fun createClient(context: Context): OkHttpClient {
        val client =
            OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(context))
                .build()

        return client
    }
}
