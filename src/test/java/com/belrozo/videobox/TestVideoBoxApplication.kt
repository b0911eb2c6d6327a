package com.belrozo.videobox

import org.robolectric.shadows.ShadowProcess

/**
 * The app's start under Robolectric, with Robolectric's process id set to this JVM's own so that
 * ZMStats reads real /proc files.
 */
class TestVideoBoxApplication : VideoBoxApplication() {

    override fun onCreate() {
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        super.onCreate()
    }
}
