package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.prefs.SessionStore
import java.io.File

/** Home screen channels of the session; [channelFile] caches them between runs. */
class HomeRepository(private val sessionStore: SessionStore, private val channelFile: File)
