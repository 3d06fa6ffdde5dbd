/*
 * Loads the face model and texture named in the face properties at startup, falling back to
 * defaults, and then applies face configuration actions as they arrive. An action is applied in a
 * fixed order: model, texture, face parameters, calibration save, light settings, then neck
 * properties. Every change to the model or texture is written back into the shared properties
 * object, which is saved once at the end of an action. Both the action handler and the face
 * request handler finish by sending a snapshot of the current face state through the event system.
 */
package brilato.modules.face

import brilato.event.EventSystem
import brilato.event.actions.ActionConfigFace
import brilato.event.monitors.MonitorConfigFace
import brilato.event.requests.RequestFace
import brilato.event.responses.ResponseFace
import brilato.gestures.Gestures
import brilato.util.CommonUtils
import brilato.util.FurhatUtil
import brilato.util.PropertiesFile
import brilato.util.Utils

import java.io.File
import java.io.IOException

class ModelHandler {

    companion object {
        const val DEFAULT_MODEL_NAME = "bertil"
        const val FILENAME_FACE_PROPERTIES = "face.properties"
        const val DIR_MODELS = "models"
        const val DEFAULT_TEXTURE_NAME = "default"
        const val PROP_MODEL = "model"
        const val PROP_TEXTURE = "texture"
    }

    private val logger = CommonUtils.getLogger(ModelHandler::class.java)

    private val props = PropertiesFile(FILENAME_FACE_PROPERTIES)

    /**
     * Replacement names for texture names that are no longer present; used only when the requested
     * texture is not found in the current model.
     */
    private val textureMap = mapOf(
            "Joanna" to "Ursula",
            "male" to "Marty",
            "female" to "Fedora",
            "Gengis" to "Geremy",
            "DefaultRemix" to "Rene",
            "irobot" to "Ivan")

    init{
        var modelName: String? = props.getString(PROP_MODEL)
        if (modelName == null) {
            modelName = DEFAULT_MODEL_NAME
        }
        // The models directory is registered before any model is loaded, so the lookup by name can
        // find it.
        Models.modelDirs.addAll(listOf(FurhatUtil.getRootDir(DIR_MODELS)))
        Models.loadModel(modelName)

        var textureName: String? = props.getString(PROP_TEXTURE)
        // Runs after the model is loaded, because the presence check looks in the textures folder
        // of the current model.
        if (textureName == null || !checkIfTexturePresent(textureName)) {
            textureName = DEFAULT_TEXTURE_NAME
        }

        Models.setTexture(textureName)

        // Stores the names actually in effect, so a fallback to a default replaces a missing or
        // unknown value in the properties.
        props.put(PROP_MODEL, Models.getModelName())
        props.put(PROP_TEXTURE, Models.getTextureName())
    }

    /**
     * True only if the current model's directory has a "textures" folder containing a sub-folder
     * with exactly this name; a plain file with that name does not count.
     */
    private fun checkIfTexturePresent(texture: String): Boolean {
        val model = Models.getModelName()
        val texturesDirectory = File(Models.getModelDirectory(model), "textures")
        if (!texturesDirectory.isDirectory) {
            return false
        }
        val textureDirectory = File(texturesDirectory, texture)
        return textureDirectory.exists() && textureDirectory.isDirectory
    }

    fun reactToActionConfigFace(faceConfig: ActionConfigFace) {
        // The model is handled first because a model change resets the texture to the default, and
        // the texture check below must look in the new model's folder.
        if (faceConfig.model != null) {
            configureModel(faceConfig.model)
        }

        if (faceConfig.texture != null) {
            // There are two special cases for the texture:
            //   1) If it is not present we have renamed one of the default textures
            //   2) Someone intentionally have a broken texture, in which case we only log a warning and let the error appear to the developer
            val originalTexture = faceConfig.texture!!
            val mappedTexture = textureMap[originalTexture]

            // A texture that really exists wins over the mapping, so a mapped name is used only
            // for missing textures; otherwise the current texture stays unchanged.
            if (checkIfTexturePresent(faceConfig.texture!!)) {
                setTexture(faceConfig.texture!!)
            } else if (mappedTexture != null) {
                logger.warn("The texture $originalTexture is deprecated and has been mapped to $mappedTexture.")
                setTexture(mappedTexture)
            } else {
                logger.warn("The texture $originalTexture is deprecated. Please revise your skill.")
            }
        }

        configureFaceParams(faceConfig.params)

        val saveConfig = faceConfig.saveCalibration
        // The flag is nullable, so only an explicit true triggers the save.
        if (saveConfig != null && saveConfig) {
            // Save the given calibration parameters
            Models.saveFaceCalibration()
        }

        configureFaceLightSettings(faceConfig.config)

        if(faceConfig.neckParams != null)
            NeckHandler.saveNeckProperties(faceConfig.neckParams!!)

        // The reported save result covers only the face properties; neck properties are written to
        // their own file above.
        val response = MonitorConfigFace.Builder()
                .successfulSave(props.save())
                .notifyInterface(faceConfig.notifyInterface)
                .state(makeFaceChanged())
                .buildEvent()
        EventSystem.send(response)

    }

    private fun configureFaceLightSettings(config: String?) {
        if (config != null) {
            try {
                // A failed write is only logged; the config is still applied to the running model
                // below.
                saveLights(config)
            } catch (e: IOException) {
                logger.error("Could not save light settings for model {} and texture {}", Models.getModelName(), Models.getTextureName(), e)
            }

            Models.setConfig(config)
        }
    }

    private fun configureFaceParams(params: List<ResponseFace.Param>?) {
        // If the user has supplied a list of face params, we check that the parameter
        // name and value are present. If not, we don't set the value.
        if (params != null) {
            for (param in params) {
                val paramValue = param.value
                if (param.name != null && paramValue != null) {
                    FaceParamSet.setValue(param.name!!, paramValue)
                } else {
                    logger.warn("Parameter could not be set. Name or value was null.")
                }
            }
        }
    }

    private fun configureModel(model: String?) {
        // (re) set model only if name is new
        if (model != null && setModel(model)) {
            setTexture(DEFAULT_TEXTURE_NAME)
        }
    }

    fun reactToRequestFace(event: RequestFace) {
        EventSystem.send(makeFaceChanged())
    }

    private fun setTexture(name: String) {
        Models.setTexture(name)
        props.put(PROP_TEXTURE, Models.getTextureName())
    }

    /**
     * Returns false when the model file cannot be found, does not exist, or is already the current
     * model, so callers can tell whether anything changed.
     */
    private fun setModel(name: String): Boolean {
        var modelFile = Models.getModel(name);
        if (modelFile != null && modelFile.exists() && Models.getModelName() != name) {
            Models.setModel(modelFile)
            Models.loadModel(name)
            props.put(PROP_MODEL, Models.getModelName())
            return true
        }
        return false
    }

    private fun saveLights(lights: String) {
        // Overwrites "rconfig.json" in whichever model directory is current, so lights are stored
        // per model.
        val file = File(Models.modelDirectory, "rconfig.json")
        Utils.writeTextFile(file, lights)
    }

    private fun makeFaceChanged(): ResponseFace {
        val faceParameters = Models.getCalibrationParams();
        val params = convertFaceParamsToParams(faceParameters)

        // Morph names that are null are dropped, and the three neck parameter names are appended
        // after them.
        val gestureParams = FaceParamSet.getMorphList().map {
            it.name
        }.filterNotNull().toMutableList();

        gestureParams.add(FaceParam.NECK_PAN.name);
        gestureParams.add(FaceParam.NECK_TILT.name);
        gestureParams.add(FaceParam.NECK_ROLL.name);

        // Uses the neck properties with defaults filled in, so the reply lists every servo key
        // even when the file lacks some.
        val rawPropertyFileText = Utils.prettyPrintProperties(NeckHandler.getNeckProperties());

        return ResponseFace.Builder()
                .texture(Models.getTextureName())
                .model(Models.getModelName())
                .models(Models.getModelTextureImages())
                .params(params)
                .gestureNames(Gestures.getGestureNames())
                .gestureParams(gestureParams)
                .config(Models.getConfig())
                .neckParams(rawPropertyFileText)
                .buildEvent()
    }

    private fun convertFaceParamsToParams(faceParameters: Array<FaceParam>): List<ResponseFace.Param> {
        val params = mutableListOf<ResponseFace.Param>()
        for (faceParam in faceParameters) {
            params.add(faceParam.toParam())
        }
        return params
    }
}
