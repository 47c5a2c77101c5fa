/*
 * Companion helpers read and write boolean flags in a single private preferences file named by
 * AppConstants.PREFERENCES_FILE, and check connectivity; the splash screen reads its intro flag
 * through them.
 */
package com.talreria.flashlight

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

class Utils {

    companion object {

        fun saveSharedSettingBoolean(context: Context, settingName: String, settingValue: Boolean) {
            try {
                val sharedPref = context.getSharedPreferences(AppConstants.PREFERENCES_FILE, Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putBoolean(settingName, settingValue)
                // apply queues the disk write without reporting its result, so the catch only
                // covers errors raised before that point.
                editor.apply()
            } catch (t: Exception) {
                Log.e("Exception saveShared", t.message)
            }
        }

        fun readSharedSettingBoolean(context: Context, settingName: String, defaultValue: Boolean): Boolean {
            val sharedPref = context.getSharedPreferences(AppConstants.PREFERENCES_FILE, Context.MODE_PRIVATE)
            return sharedPref.getBoolean(settingName, defaultValue)
        }


        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return cm!!.activeNetworkInfo != null
        }

    }
}
