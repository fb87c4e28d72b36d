package com.dalnetec.isptv.data.prefs

import android.content.Context

/** Session state of the signed-in subscriber, kept in the app's private preferences. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
}
