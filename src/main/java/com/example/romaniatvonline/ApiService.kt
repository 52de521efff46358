/*
 * Defines the JSON shapes of the TV API and its two GET endpoints, and builds a Retrofit client
 * for them. Gson maps the channel list into TvChannel items and each guide into EpgProgram
 * entries. create reads baseUrl only while it builds the client, so a later change to the property
 * needs a new client.
 */
package com.example.romaniatvonline

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

data class TvChannel(
    val id: Int,
    val title: String,
    val slug: String,
    val genres: List<String>,
    val streamUrl: String,
    val epg: EpgResponse? = null
)

data class ChannelsResponse(val items: List<TvChannel>)

/** The programmes from the one on air onward; start and end are "HH:mm" times of today. */
data class EpgResponse(val programs: List<EpgProgram>)

data class EpgProgram(val title: String, val start: String, val end: String)

interface ApiService {
    @GET("channels")
    suspend fun getChannels(): ChannelsResponse

    @GET("epg/{slug}")
    suspend fun getEpg(@Path("slug") slug: String): EpgResponse

    companion object {
        /** The TV API's address: the system property tv.api.url, by default the stand-in on this machine. */
        val baseUrl: String get() = System.getProperty("tv.api.url", "http://localhost:8080/")

        /**
         * Retrofit rejects a base URL that does not end in a slash, and the relative paths
         * channels and epg/{slug} resolve under that address.
         */
        fun create(): ApiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
