package com.zalvilix.basilissa.data.api

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * OTP delivery service. The base URL is the setting "basilissa.otp.url" (a local server by default).
 */
interface OtpApiService {
    @POST("send-otp")
    suspend fun sendOtp(@Body request: OtpRequest): Response<OtpResponse>

    companion object {
        fun create(): OtpApiService = Retrofit.Builder()
            .baseUrl(System.getProperty("basilissa.otp.url", "http://127.0.0.1:8089/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OtpApiService::class.java)
    }
}
