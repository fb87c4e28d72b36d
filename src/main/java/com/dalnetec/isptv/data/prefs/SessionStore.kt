package com.dalnetec.isptv.data.prefs

import android.content.Context

/** Session state of the signed-in subscriber. */
class SessionStore(private val context: Context)
