package brilato.event.responses

import brilato.event.Event

/**
 * The face: model and texture in use, the models there are with their textures, the calibration
 * parameters, the gesture names and parameters, the light settings and the neck settings.
 */
class ResponseFace : Event() {
    @JvmField var texture: String? = null
    @JvmField var model: String? = null
    @JvmField var models: List<Model> = emptyList()
    @JvmField var params: List<Param> = emptyList()
    @JvmField var gestureNames: List<String> = emptyList()
    /** The parameters a gesture may move. */
    @JvmField var gestureParams: List<String> = emptyList()
    /** The renderer's light settings (JSON text). */
    @JvmField var config: String? = null
    /** The neck properties, as properties file text. */
    @JvmField var neckParams: String? = null

    /** A face parameter with its range. */
    class Param {
        var name: String? = null
        var min: Double = 0.0
        var max: Double = 0.0
        var value: Double? = null
        var description: String? = null
    }

    /** A face model and its textures. */
    class Model {
        var name: String? = null
        var textures: MutableList<Texture> = mutableListOf()
    }

    /** A texture and its image files. */
    class Texture {
        var name: String? = null
        var files: MutableList<String> = mutableListOf()
    }

    class Builder : Event.Builder<ResponseFace>(ResponseFace()) {
        fun texture(texture: String?) = apply { event.texture = texture }
        fun model(model: String?) = apply { event.model = model }
        fun models(models: List<Model>) = apply { event.models = models }
        fun params(params: List<Param>) = apply { event.params = params }
        fun gestureNames(gestureNames: List<String>) = apply { event.gestureNames = gestureNames }
        fun gestureParams(gestureParams: List<String>) = apply { event.gestureParams = gestureParams }
        fun config(config: String?) = apply { event.config = config }
        fun neckParams(neckParams: String?) = apply { event.neckParams = neckParams }
    }
}
