/*
 * Routes face, gaze, gesture, lip-sync and LED events from the event system to a set of handler
 * objects, and starts the head main thread on init. The handlers are built lazily and share one
 * NeckHandler and one LastGazePosition, so gaze and head gestures work from the same neck and the
 * same last gaze point. The head main thread is built from the gaze and animation handlers. A
 * single instance is exposed through the companion object, and the protected constructor lets
 * subclasses override the open members.
 */
package brilato.modules.face

import brilato.event.EventModule
import brilato.event.EventSystem
import brilato.event.ReactToEvent
import brilato.event.actions.ActionConfigFace
import brilato.event.actions.ActionGaze
import brilato.event.actions.ActionGesture
import brilato.event.actions.ActionGestureStop
import brilato.event.actions.ActionLipSync
import brilato.event.actions.ActionLipSyncStop
import brilato.event.actions.ActionMicroexpression
import brilato.event.actions.ActionSetLEDStrip
import brilato.event.actions.ActionSetSolidLED
import brilato.event.actions.ActionSystemRestart
import brilato.event.requests.RequestFace
import brilato.event.requests.RequestFurhatGaze
import brilato.event.requests.RequestProjectVersion
import brilato.event.responses.ResponseProjectVersion
import brilato.util.CommonUtils

open class CoreHeadModule protected constructor() : EventModule() {
    private val logger = CommonUtils.getLogger(CoreHeadModule::class.java)

    companion object {
        /* Run update calls with this frequency per second */
        const val FRAME_RATE = 50

        // Interval in minutes between update checks.
        const val updateCheckFrequencyMinutes = 10

        // Built on first access; Kotlin's default lazy mode is synchronized, so concurrent first
        // callers get the same instance.
        val instance: CoreHeadModule by lazy {
            CoreHeadModule()
        }

    }

    private val modelHandler = ModelHandler()

    open val neckHandler = NeckHandler()

    /**
     * Open so a subclass can supply its own; by default it drives the same neckHandler used by the
     * gaze and gesture handlers.
     */
    open val animationHandler by lazy {
        AnimationHandler(neckHandler)
    }
    /**
     * One instance is passed to both headGestureHandler and gazeHandler, so both read and write
     * the same last gaze position.
     */
    private val lastGazePosition by lazy { LastGazePosition() }

    private val headGestureHandler by lazy { HeadGestureHandler(neckHandler, lastGazePosition) }

    private val gazeHandler by lazy { GazeHandler(neckHandler, headGestureHandler, lastGazePosition) }

    private val gestureHandler by lazy {
        GestureHandler(headGestureHandler)
    }

    /**
     * Building this forces creation of gazeHandler, headGestureHandler, lastGazePosition and
     * animationHandler, so init brings up the whole handler chain.
     */
    private val headMainThread by lazy { HeadMainThread(gazeHandler, animationHandler) }

    @ReactToEvent
    protected open fun reactToRequestProjectVersion(event: RequestProjectVersion) {
        // Always answers with the fixed version number "2", whatever the request holds.
        EventSystem.send(ResponseProjectVersion.Builder().versionNumber("2").buildEvent())
    }

    override fun init() {
        headMainThread.startHeadMainThread()
    }

    @ReactToEvent
    open fun reactToActionSystemRestart(restart: ActionSystemRestart) {
        // Ends the JVM with status 0.
        System.exit(0)
        logger.error("Requested to shutdown, but failed to die.")
    }

    @ReactToEvent
    protected fun delegateRequestFace(requestFace: RequestFace) = modelHandler.reactToRequestFace(requestFace)

    @ReactToEvent
    protected fun delegateActionConfigFace(configFace: ActionConfigFace) = modelHandler.reactToActionConfigFace(configFace)


    @ReactToEvent
    protected open fun delegateActionSetLED(setLED: ActionSetSolidLED) = animationHandler.reactToActionSetSolidLED(setLED)

    @ReactToEvent
    protected open fun delegateActionSetLEDStrip(setLEDStrip: ActionSetLEDStrip) = animationHandler.reactToActionSetLEDStrip(setLEDStrip)


    @ReactToEvent
    protected fun delegateActionLipSync(lipSync: ActionLipSync) = gestureHandler.reactToActionLipSync(lipSync)

    @ReactToEvent
    protected fun delegateActionLipSyncStop(stopLipSync: ActionLipSyncStop) = gestureHandler.reactToActionLipSyncStop(stopLipSync)


    @ReactToEvent
    protected fun delegateActionGesture(actionGesture: ActionGesture) = gestureHandler.reactToActionGesture(actionGesture)


    @ReactToEvent
    protected fun delegateActionMicroexpression(event: ActionMicroexpression) = gazeHandler.setMicroexpression(event.microexpression)

    @ReactToEvent
    protected fun delegateRequestFurhatGaze(ev: RequestFurhatGaze) = gazeHandler.reactToRequestFurhatGaze(ev)

    @ReactToEvent
    protected fun delegateActionGaze(actionGaze: ActionGaze) = gazeHandler.reactToActionGaze(actionGaze)

    @ReactToEvent
    protected fun delegateActionGestureStop(actionGestureStop: ActionGestureStop) {
        headGestureHandler.reactToActionGestureStop()
        gestureHandler.reactToActionGestureStop(actionGestureStop)
    }
}
