/*
 * Rewrites each outgoing request before it is sent. A request whose Authorization header equals
 * "none" loses that header. Any other request gets "Bearer <token>" added when a token can be
 * read.
 */
package ru.jalnezo.simedpatientcommon.core.api

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel

class AuthInterceptor(private val _context: Context?) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Builds from a copy of the request, because OkHttp requests are immutable.
        val newRequestBuilder = chain.request().newBuilder()

        // Заголовок "Authorization: none" отключает авторизацию для запроса
        if (chain.request().headers["Authorization"] == "none") {
            newRequestBuilder.removeHeader("Authorization")
        } else {
            // With no token, the request goes out without an Authorization header.
            getAuthToken()?.let {
                val authHeader = "Bearer $it"
                // addHeader appends, so a preset Authorization value other than "none" stays next
                // to this one.
                newRequestBuilder.addHeader("Authorization", authHeader)
            }
        }
        val response = chain.proceed(newRequestBuilder.build())
        return response
    }

    /**
     * Uses AuthPreferences when a context exists. Otherwise it reads access_token from the
     * AccountUtils token model, and a null model gives null.
     */
    private fun getAuthToken(): String? =
        if (_context != null)
            AuthPreferences(_context).authToken
        else (AccountUtils.getInstance(_context).tokenModel.value as TokenModel?)?.access_token
}
