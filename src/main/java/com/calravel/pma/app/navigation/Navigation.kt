package com.calravel.pma.app.navigation

import android.content.Context
import android.content.Intent

/** The app's navigation: its router starts a navigation's intent. */
class Navigation(context: Context) {
    val router = Router(context)

    class Router(private val context: Context) {
        /** From the application context the activity starts in a new task. */
        fun navigate(intent: Intent) {
            // NEW_TASK is needed because App passes itself, not an activity. The flag is added to
            // the caller's intent object.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
