/*
 * Defines two event types: a state change carrying a flag, and a camera-unavailable signal.
 */
package com.talreria.flashlight

/**
 * Events
 */

class Events {

    class StateChanged(val isEnabled: Boolean)

    class CameraUnavailable
}
