package brilato.server

import brilato.audio.MicrophoneModule
import brilato.modules.asr.RecognizerModule
import brilato.modules.face.CoreHeadModule
import brilato.modules.system.SystemModule
import brilato.modules.tts.SynthesizerModule
import brilato.modules.vision.VirtualVisionModule

/**
 * Starts the runtime: every module is created and initialised, then the event server listens
 * until the process ends. Settings (root folder, robot mode, renderer folder) are the system
 * properties that FurhatUtil reads.
 */
fun main() {
    startModules()
    EventServer.start().join()
}

/** Creates and initialises every module. */
fun startModules() {
    listOf(
        MicrophoneModule,
        RecognizerModule,
        SynthesizerModule,
        CoreHeadModule.instance,
        SystemModule.getInstance(),
        VirtualVisionModule.instance
    ).forEach { it.init() }
}
