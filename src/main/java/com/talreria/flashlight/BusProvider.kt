/*
 * Gives the process a single Otto Bus, created on first access.
 */
package com.talreria.flashlight

import com.squareup.otto.Bus

object BusProvider {
    val instance: Bus = Bus()
}
