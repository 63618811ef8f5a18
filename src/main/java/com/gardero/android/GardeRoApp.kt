/*
 * The app's Application (named in the manifest): configures alert push once per process, before
 * any screen, as PushRegistry.configure expects.
 */
package com.gardero.android

import android.app.Application

class GardeRoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PushRegistry.configure(this)
    }
}
