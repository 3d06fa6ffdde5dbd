package brilato.event.actions

import brilato.event.Event
import brilato.event.responses.ResponseFace

/**
 * Changes the face; a null field leaves that part as it is.
 */
class ActionConfigFace : Event() {
    @JvmField var model: String? = null
    @JvmField var texture: String? = null
    /** Face parameters to set, by name. */
    @JvmField var params: List<ResponseFace.Param>? = null
    /** Saves the current calibration parameters of the model. */
    @JvmField var saveCalibration: Boolean? = null
    /** The renderer's light settings (JSON text), written to the model's rconfig.json. */
    @JvmField var config: String? = null
    /** The neck properties, as properties file text. */
    @JvmField var neckParams: String? = null
    @JvmField var notifyInterface: Boolean = false

    class Builder : Event.Builder<ActionConfigFace>(ActionConfigFace()) {
        fun texture(texture: String?) = apply { event.texture = texture }
    }
}
