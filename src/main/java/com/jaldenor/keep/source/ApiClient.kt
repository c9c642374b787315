/*
 * Builds Retrofit service proxies that share one lazily created OkHttpClient. Callers take the
 * singleton from instance and pass a service interface to create. Each request then runs through
 * the logging, header and retry interceptors in that order. The base URL is read again on every
 * create call.
 */
package com.jaldenor.keep.source

import com.jaldenor.keep.utils.PreferenceUtils
import java.util.concurrent.TimeUnit
import kotlin.jvm.java
import kotlin.reflect.KClass
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient private constructor(
    private val okHttpClient: OkHttpClient
) {
    /**
     * A new Retrofit is built on every call, so services created after the system property changes
     * use the new base URL. All of them share the same OkHttpClient, RxJava2 call adapter and Gson
     * converter.
     */
    fun <T: Any> create(kClass: KClass<T>): T {
        val retrofit = Retrofit.Builder().apply {
            baseUrl(apiUrl)
            client(okHttpClient)
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            addConverterFactory(GsonConverterFactory.create())
        }.build()

        return retrofit.create(kClass.java)
    }

    /**
     * Retrofit needs a base URL that ends in a slash, so one is appended to the property value.
     * For example, a value ending in /api becomes one ending in /api/.
     */
    private val apiUrl: String
        get() = System.getProperty("keep.api.url")?.let { "$it/" } ?: "https://api.service.example/api/"

    companion object {
        private var clientInstance: ApiClient? = null
        private val lock = Any()

        /**
         * Once the client exists, it is returned without locking. Before that, the lock and the
         * null recheck stop two threads that arrive first from each building a client.
         */
        val instance: ApiClient
            get() = clientInstance ?: synchronized(lock) {
                if (clientInstance == null)
                    clientInstance =
                        ApiClient(buildOkHttpClient())

                clientInstance!!
            }

        private fun buildOkHttpClient(): OkHttpClient {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            // At level NONE this interceptor stays in the chain but logs nothing.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            return OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(AddHeaderInterceptor())
                .addInterceptor(RetryInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }
    }

    private class AddHeaderInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request().newBuilder()
            requestBuilder.header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")

            // An empty stored token means no Authorization header is sent.
            if (PreferenceUtils.getToken().isNotEmpty()) {
                requestBuilder.header("Authorization", "Bearer ${PreferenceUtils.getToken()}")
            }

            return chain.proceed(requestBuilder.build())
        }
    }

    private class RetryInterceptor() : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response = chain.proceed(request)

            var tryCount = 0
            // Any response that is not successful is retried, client errors included, up to
            // RETRY_MAX more times. With RETRY_MAX at 3, a request that keeps failing is sent four
            // times and the fourth response is returned. An exception thrown by proceed is not
            // caught here.
            while (!response.isSuccessful && tryCount < RETRY_MAX) {
                tryCount++

                //retry the request
                response.close()
                response = chain.proceed(request)
            }

            return response
        }

        companion object {
            private const val RETRY_MAX = 3
        }
    }
}
