package com.dalnetec.isptv.data.auth

import com.dalnetec.isptv.data.prefs.SessionStore

/** Sign-in state, backed by the [SessionStore]. */
class AuthRepository(private val sessionStore: SessionStore)
