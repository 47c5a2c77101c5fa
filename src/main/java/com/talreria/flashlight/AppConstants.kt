/*
 * Holds fixed string keys and a preferences file name in one companion object.
 */
package com.talreria.flashlight

class AppConstants {
    companion object {
        val ISFLASHON = "ISFLASHON"
        val ISINTROSHOW = "ISINTROSHOW"
        val PREFERENCES_FILE = "my_app_settings"

    }
}
