package com.dalnetec.isptv.data.content

import com.dalnetec.isptv.data.prefs.SessionStore

/** Movies and series of the session. */
class ContentRepository(private val sessionStore: SessionStore)
