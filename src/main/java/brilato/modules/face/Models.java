package brilato.modules.face;

import brilato.event.responses.ResponseFace;
import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;
import brilato.util.PropertiesFile;
import brilato.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Class handling face models
 */
public class Models {

    public static final String TEXTURES_TXT_FILE_NAME = "textures.txt";
    /**
     * Flat list of pairs, node name followed by absolute image path, always appended two at a time
     * under a lock on the list.
     */
    protected static final List<String> texturesUpdated = new ArrayList<>();
    /**
     * Roots searched in order; the first matching entry across them becomes the fallback model.
     */
    protected static final List<File> modelDirs = new ArrayList<>();
    private static final Logger logger = CommonUtils.getLogger(Models.class);
    /**
     * Node name to the text looked for in texture file names; rebuilt on each model load.
     */
    private static final HashMap<String, String> textureMap = new HashMap<>();

    // Params that are loaded from and saved to the face calibration file
    private static final FaceParam[] calibrationParams = new FaceParam[] {
            FaceParam.POSITION_X,
            FaceParam.POSITION_Y,
            FaceParam.POSITION_Z,
            FaceParam.SCALING_X,
            FaceParam.SCALING_Z,
            FaceParam.ROTATION_X,
            FaceParam.ROTATION_Y,
            FaceParam.ROTATION_Z,
            FaceParam.LEFT_EYE_X,
            FaceParam.RIGHT_EYE_X,
            FaceParam.TOP_MASK
    };

    /**
     * Splits on any run of whitespace, so columns may be separated by spaces or tabs.
     */
    private static final Pattern textureMapRegex = Pattern.compile("\\s+");

    public static String config = null;

    /**
     * Raised by setModel and setConfig respectively to signal a change.
     */
    public static boolean newModel = false;
    public static boolean newConfig = false;

    /**
     * The current face model file
     */
    public static File modelFile;

    /**
     * The current face model directory
     */
    public static File modelDirectory;

    /**
     * The current face model texture
     */
    private static String textureName = "default";

    public static FaceParam[] getCalibrationParams() {
        return calibrationParams;
    }

    /**
     * Retrieves the current face model
     *
     * @return The current face model
     */
    public static String getModelName() {
        // Before any model is loaded, this name also yields the calibration file name face_No
        // Model.properties.
        if (modelDirectory == null) {
            return "No Model";
        }
        return modelDirectory.getName();
    }

    /**
     * Retrieves the name of a face model
     *
     * @param modelFile The face model file
     * @return The name of the face model file
     */
    private static String getModelName(File modelFile) {
        return modelFile.getName();
    }

    /**
     * Retrieves a list of the names of all face models
     *
     * @return A list of the names of all face models
     */
    private static List<String> getModels() {
        List<String> models = new ArrayList<>();
        for (File dir : modelDirs) {
            if (dir.exists() && dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.isDirectory()) {
                        // In virtual mode every subdirectory counts as a model, even without a
                        // matching .osg file.
                        if (new File(file, file.getName() + ".osg").exists() || FurhatUtil
                                .isVirtual()) {
                            models.add(file.getName());
                        }
                    }
                }
            }
        }
        return models;
    }

    /**
     * Checks if a directory contains textures
     *
     * @param path The directory to check
     * @return True if texture files JPEG/JPG/TGA/PNG were found in the directory
     */
    private static boolean hasTextures(File path) {
        if (!path.exists()) {
            return false;
        }
        if (path.exists() && path.isDirectory()) {
            for (File imageFile : path.listFiles()) {
                // Suffix match only, case-sensitive and with no dot required, so "face.PNG" does
                // not count.
                if (imageFile.getName().matches(".*(jpeg|jpg|tga|png)")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Retrieves a face model file with a specific name, or another model if there is not one with the specified name
     *
     * @param modelName The name of the model to retrieve
     * @return A matching face model file
     */
    public static File getModel(String modelName) {
        // Fallback is the first directory with a matching .osg file found; File.listFiles gives no
        // fixed order, so which one is first can vary. Null if none exists.
        File deflt = null;
        for (File dir : modelDirs) {
            if (dir.exists() && dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.isDirectory()) {
                        File mod = new File(file, file.getName() + ".osg");
                        if (mod.exists()) {
                            if (deflt == null) {
                                deflt = mod;
                            }
                            if (file.getName().equals(modelName)) {
                                return mod;
                            }
                        }
                    }
                }
            }
        }
        return deflt;
    }

    /**
     * Retrieves a face model directory with a specific name, or another model directory if there is not one with the specified name
     *
     * @param modelName The name of the model to retrieve
     * @return A matching face model directory
     */
    public static File getModelDirectory(String modelName) {
        // Unlike getModel, any subdirectory qualifies as the fallback, even one without an .osg
        // file.
        File deflt = null;
        for (File dir : modelDirs) {
            if (dir.exists() && dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.isDirectory()) {
                        if (deflt == null) {
                            deflt = file;
                        }
                        if (file.getName().equals(modelName)) {
                            return file;
                        }
                    }
                }
            }
        }
        return deflt;
    }

    /**
     * Retrieves the current face model file
     *
     * @return The current face model file
     */
    public static File getModel() {
        return modelFile;
    }

    /**
     * Sets the current face model and loads it
     *
     * @param newModelFile The new face model file
     */
    public static void setModel(File newModelFile) {
        // Order matters: the texture map is read from the new directory, parameters are reset,
        // then calibration overrides the defaults, and only then is newModel raised.
        modelFile = newModelFile;
        modelDirectory = newModelFile.getParentFile();
        readTextureMap();
        for (FaceParam faceParam : FaceParamSet.getFaceParamList()) {
            faceParam.resetValue();
        }
        loadFaceCalibration();
        newModel = true;
    }

    /**
     * Sets the current face model and loads it
     *
     * @param modelName The name of the face model to load
     */
    public static void loadModel(String modelName) {
        // An unknown name falls back to the first model directory found.
        modelDirectory = getModelDirectory(modelName);
        // In virtual mode loading continues even with a null directory; modelFile is then left
        // unchanged.
        if (modelDirectory == null && !FurhatUtil.isVirtual()) {
            logger.warn("Could not load model \"{}\", unable to find any such model file in {}",
                    modelName, modelDirectory);
        } else {
            if (!FurhatUtil.isVirtual()) {
                // modelFile is only updated on a physical robot.
                modelFile = getModel(modelName);
            }
            FaceParamSet.setFaceParamSet(new File(modelDirectory, modelName + ".osg"));
            readTextureMap();
            for (FaceParam faceParam : FaceParamSet.getFaceParamList()) {
                faceParam.resetValue();
            }
            loadFaceCalibration();
        }
    }


    /**
     * Reads the textures.txt file for the current model
     * It assigns values to a HashMap, from where they are later read.
     * The node name is the key, and the text to look for in the texture file name is the value
     * Returns without loading textures when textures.txt doesn't exist
     */
    private static void readTextureMap() {
        try {
            // Cleared first so a missing or unreadable file leaves no mapping from the previous
            // model.
            textureMap.clear();
            File mapFile = new File(modelDirectory, TEXTURES_TXT_FILE_NAME);
            if(!mapFile.exists()){
                logger.warn("Textures.txt file doesn't exist. Textures won't be loaded");
                return;
            }

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mapFile),
                    StandardCharsets.UTF_8))) {

                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // Each line is a node name then the text to match, e.g. "eyes iris"; lines
                    // with one column are skipped, extra columns are ignored, and a later line for
                    // the same node wins.
                    String cols[] = textureMapRegex.split(line);
                    if (cols.length > 1) {
                        String node = cols[0].trim();
                        String texture = cols[1].trim();
                        textureMap.put(node, texture);
                    }
                }
            }
        }
        catch (Exception e){
            // On failure the map keeps whatever lines were read before the error.
            logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Checks if a face model has a certain texture
     *
     * @param modelFile Face model file
     * @param textureName Texture name
     * @return True if the texture exists
     */
    private static boolean hasModelTexture(File modelFile, String textureName) {
        return hasTextures(getModelTexturePath(modelFile, textureName));
    }

    /**
     * Checks if the current face model has a certain texture
     *
     * @param textureName Texture name
     * @return True if the texture exists and can be applied to the current face model
     */
    public static boolean hasTexture(String textureName) {
        return hasModelTexture(modelFile, textureName);
    }

    /**
     * Retrieves a list of paths to all available textures for a face model
     *
     * @return A list of paths to available textures
     */
    public static List<File> getModelTextures() {
        return getModelTextures(modelFile);
    }

    /**
     * Retrieves a path to a certain texture of the current face model
     *
     * @param textureName Texture name
     * @return A matching texture path
     */
    public static File getModelTexturePath(String textureName) {
        return getModelTexturePath(modelFile, textureName);
    }

    /**
     * Retrieves a path to a certain texture of a face model
     *
     * @param modelFile Face model file
     * @param textureName Texture name
     * @return A matching texture path
     */
    private static File getModelTexturePath(File modelFile, String textureName) {
        // With no model set the parent is null, so this resolves to textureName relative to the
        // working directory.
        return new File(getModelTextureLibPath(modelFile), textureName);
    }

    /**
     * Retrieves a list of paths to all available textures for a face model
     *
     * @param modelFile Face model file
     * @return A list of paths to all available textures for the model
     */
    private static List<File> getModelTextures(File modelFile) {
        List<File> result = new ArrayList<>();
        File textureLibPath = getModelTextureLibPath(modelFile);
        if (textureLibPath != null && textureLibPath.exists() && textureLibPath.isDirectory()) {
            for (File path : textureLibPath.listFiles()) {
                if (hasTextures(path)) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the root path to all textures for the current face model
     *
     * @param modelFile Face model file
     * @return The path to the directory which contains all possible textures for the model
     */
    private static File getModelTextureLibPath(File modelFile) {
        if (modelFile == null) {
            return null;
        }
        // Accepts either the model directory or its .osg file; both resolve to the model's
        // textures directory.
        if (modelFile.isDirectory()) {
            return new File(modelFile, "textures");
        }
        return new File(modelFile.getParentFile(), "textures");
    }

    /**
     * Checks if a face model exists
     *
     * @param name Name of the face model
     * @return True if the face model exists
     */
    public static boolean hasModel(String name) {
        return getModels().contains(name);
    }

    /**
     * Retrieves the current face model texture
     *
     * @return The name of the face model texture
     */
    public static String getTextureName() {
        return textureName;
    }

    /**
     * Sets the face model texture
     *
     * @param name Name of a texture directory
     */
    public static void setTexture(String name) {
        // Passes the directory rather than modelFile; getModelTextureLibPath handles both.
        File textureLibPath = getModelTextureLibPath(modelDirectory);
        if (textureLibPath != null && textureLibPath.exists() && textureLibPath.isDirectory()) {
            for (File path : textureLibPath.listFiles()) {
                // An unknown name, or a directory without images, leaves textureName and the
                // renderer unchanged.
                if (hasTextures(path) && path.getName().equals(name)) {
                    textureName = name;
                    setTextures(path);
                    return;
                }
            }
        }
    }

    /**
     * Tells the face renderer which model part that should use a specific texture
     *
     * @param nodeName Node name of the model part
     * @param imageFile Path to the image file that will be used for the model part
     */
    private static void setTexture(String nodeName, File imageFile) {
        synchronized (texturesUpdated) {
            texturesUpdated.add(nodeName);
            texturesUpdated.add(imageFile.getAbsolutePath());
        }
    }

    /**
     * Tells the face renderer which textures to use from a directory
     *
     * @param path Path to a directory which contains textures
     */
    private static void setTextures(File path) {
        // The renderer config is re-sent every time a texture is chosen, using the model's
        // rconfig.json if present, otherwise the bundled default.
        File configfile = new File(modelDirectory, "rconfig.json");
        try {
            if (configfile.exists()) {
                setConfig(Utils.readString(configfile));
            }
            else {
                setDefaultConfig();
            }
        } catch (IOException e) {
            logger.error("Could not read renderer config");
        }
        if (path != null && path.exists() && path.isDirectory()) {
            // Nodes with no matching image in the directory keep their previous texture.
            for (Map.Entry<String, String> nodeNameToText : textureMap.entrySet()) {
                findAndSetTexture(path, nodeNameToText.getKey(), nodeNameToText.getValue());
            }
        }
    }

    /**
     * Tells the face renderer which texture a certain model part should use
     *
     * @param path Directory where the renderer and textures are fetched from
     * @param nodeName Name of the model part
     * @param text Texture name
     */
    private static void findAndSetTexture(File path, String nodeName, String text) {
        // Each node takes the first image whose name contains its text; with several matches the
        // pick depends on listing order.
        for (File imageFile : path.listFiles()) {
            if (imageFile.getName().contains(text) && imageFile.getName().matches(".*(jpeg|jpg|tga|png)")) {
                setTexture(nodeName, imageFile);
                return;
            }
        }
    }

    /**
     * Retrieves the face model renderer configuration file
     *
     * @return The renderer configuration file
     */
    public static String getConfig() {
        return config;
    }

    /**
     * Sets the renderer configuration to a certain file
     *
     * @param json Renderer configuration file
     */
    public static void setConfig(String json) {
        config = json;
        newConfig = true;
    }

    /**
     * Sets the renderer configuration to the default
     */
    public static void setDefaultConfig() {
        try {
            String configFile = "rconfig_default.json";
            // Read from the classpath, relative to this class's package.
            setConfig(Utils.readString(Models.class.getResourceAsStream(configFile)));
        } catch (Exception e) {
            logger.error("Could not read renderer config");
        }
    }

    /**
     * Loads all available face calibration parameters
     */
    public static void loadFaceCalibration() {
        PropertiesFile properties = getFaceCalibrationFile();
        for (FaceParam param : calibrationParams) {
            // A key missing from the file falls back to the parameter's default.
            Double value = properties.getDouble(param.getName(), param.getDefault());
            FaceParamSet.setValue(param.getName(), value);
        }
    }

    /**
     * Generates a list of all available models and their available texutres
     * @return List of models and their textures
     */
    public static List<ResponseFace.Model> getModelTextureImages() {
        List<ResponseFace.Model> models = new ArrayList<>();
        for (String modelName : Models.getModels()) {
            // In virtual mode only the "bertil" model is listed.
            if (FurhatUtil.isVirtual() && !modelName.equals("bertil")) {
                continue;
            }
            ResponseFace.Model model = new ResponseFace.Model();
            model.setName(modelName);
            model.setTextures(new ArrayList<>());
            for (File textureDir : Models
                    .getModelTextures(Models.getModelDirectory(modelName))) {
                ResponseFace.Texture texture = new ResponseFace.Texture();
                texture.setName(textureDir.getName());
                texture.setFiles(new ArrayList<>());
                for (File imageFile : textureDir.listFiles()) {
                    // TGA files are usable as textures but are left out of this listing.
                    if (imageFile.getName().matches(".*(jpeg|jpg|png)")) {
                        texture.getFiles().add(imageFile.getName());
                    }
                }
                model.getTextures().add(texture);
            }
            models.add(model);
        }
        return models;
    }

    private static PropertiesFile getFaceCalibrationFile() {
        // Named after the current model directory, e.g. "adult" gives face_adult.properties.
        String fileName = "face_" + Models.getModelName() + ".properties";
        File oldPropertyFile = new File(fileName);
        // A file with this name in the working directory takes precedence; otherwise
        // PropertiesFile resolves the name itself.
        if (oldPropertyFile.exists()) {
            return new PropertiesFile(oldPropertyFile);
        } else {
            return new PropertiesFile(fileName);
        }
    }

    public static void saveFaceCalibration() {
        PropertiesFile properties = getFaceCalibrationFile();
        for (FaceParam param : calibrationParams) {
            // Locale.US keeps '.' as the decimal separator whatever the default locale; e.g.
            // 0.12345 is stored as "0.123".
            properties.put(param.getName(), String.format(Locale.US,
                    "%.3f", FaceParamSet.getValue(param.getName())));
        }
        // A failed save is only logged, not thrown.
        if (!properties.save()) {
            logger.error("Problem saving face calibration");
        }
    }
}
