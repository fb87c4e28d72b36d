/*
 * Builds LibVLC once on a background thread. The lock and null check stop a second prewarm from
 * building another, and @Volatile makes the stored instance visible to other threads.
 */
package com.dalnetec.isptv.player

import android.content.Context
import kotlin.concurrent.thread
import org.videolan.libvlc.LibVLC

/** Holds the app's one [LibVLC] instance, built off the main thread at start. */
object VlcProvider {
    @Volatile private var libVlc: LibVLC? = null

    fun prewarm(context: Context) {
        // The application context outlives any Activity, so the thread holds no screen.
        val app = context.applicationContext
        thread(name = "vlc-prewarm") {
            synchronized(this) { if (libVlc == null) libVlc = LibVLC(app) }
        }
    }
}
