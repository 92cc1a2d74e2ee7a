/*
 * The core's downloader. Its companion holds the one OkHttpClient that the core's HTTP callers
 * share, with timeouts set and redirects followed.
 */
package fr.dalvevio.coeur

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Le téléchargeur du Cœur. */
class Telechargeur(private val http: OkHttpClient = defaut()) {

    companion object {
        private val PARTAGE: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /** Le client HTTP partagé. */
        fun defaut(): OkHttpClient = PARTAGE
    }
}
