/*
 * Holds the global registry of face parameters and steps them along queued trajectories.
 * setFaceParamSet fills the name map with morph-target parameters, either the built-in list or
 * indices read from a targets file, and then adds every configuration parameter from
 * FaceParam.params. Other code reads and writes values by name. Each call to advanceTrajectories
 * pops one queued value per trajectory and applies it. All state is static, so name lookups need
 * setFaceParamSet to have run first.
 */
package brilato.modules.face;

import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class FaceParamSet {
    private static Logger logger = CommonUtils.getLogger(FaceParamSet.class);
    private static List<FaceParam> morphList = new ArrayList<>();
    private static List<FaceParam> configList = new ArrayList<>();
    private static HashMap<String, FaceParam> faceParamSet;
    public static HashSet<String> phoneTargets = new HashSet<>();

    public static final HashMap<String, Trajectory> trajectories = new HashMap<>();

    private static final double FACE_PARAM_EQUALITY_THRESHOLD = 1e-7;

    public static void advanceTrajectories() {
        synchronized (trajectories) {
            // Iterates over a copy of the keys, so an exhausted trajectory can be removed inside
            // the loop without a ConcurrentModificationException.
            for (String param : new ArrayList<>(trajectories.keySet())) {
                if (trajectories.get(param).size() > 0) {
                    Float value = trajectories.get(param).pop();
                    // Set face param only if it has changed
                    if (Math.abs(getValue(param) - value) > FACE_PARAM_EQUALITY_THRESHOLD) {
                        setValue(param, value);
                    }
                } else {
                    // Empty persistent trajectories stay in the map and are checked again on the
                    // next call; empty non-persistent ones are removed.
                    if (!trajectories.get(param).isPersistent())
                        trajectories.remove(param);
                }
            }
        }
    }

    public static void setFaceParamSet(File modelFile) {
        try {
            // Each loader replaces faceParamSet with a new map, so it must run before the
            // configuration parameters are put in below.
            if(FurhatUtil.isVirtual()){
                loadDefaultFaceParams();
            } else {
                loadFaceParamsFromFile(modelFile);
            }
            for (FaceParam faceParam : FaceParam.params) {
                configList.add(faceParam);
                faceParamSet.put(faceParam.getName(), faceParam);
            }
        } catch (IOException|NumberFormatException e) {
            logger.error("Problem parsing face targets", e);
        }
    }

    private static void loadFaceParamsFromFile(File modelFile) throws IOException {
        faceParamSet = new HashMap<>();
        String line;

        // The file read is targets.txt in the model file's directory, not the model file itself.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(modelFile.getParentFile(),"targets.txt")))) {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Each line holds an index and a name separated by whitespace; for example, "5
                // SMILE_OPEN" gives target 5. Extra columns are ignored, and a blank line splits
                // into one column and is skipped.
                String[] cols = line.split("\\s+");
                if (cols.length >= 2) {
                    int target = Integer.parseInt(cols[0].trim());
                    String name = cols[1].trim();
                    addToSet(name,target);
                }
            }
        }
    }

    /**
     * Instance accessor to the same static list that getMorphList returns.
     */
    public List<FaceParam> getList() {
        return morphList;
    }

    public static double getValue(String name) {
        return faceParamSet.get(name).getValue();
    }

    public static boolean hasParam(String name) {
        return faceParamSet.containsKey(name);
    }

    /**
     * Unknown names are ignored without logging; the adjustment is added on top of the value by
     * FaceParam.getTotalValue.
     */
    public static void setAdjustmentValue(String name, double val) {
        FaceParam faceParam = faceParamSet.get(name);
        if (faceParam != null) {
            faceParam.setAdjustmentValue(val);
        }
    }


    /**
     * Unknown names are only logged at debug level. Morph-target parameters are never flagged
     * here; AnimationHandler.updateBlendShapes picks up their values each frame.
     */
    public static void setValue(String name, double val){
        FaceParam faceParam = faceParamSet.get(name);
        if (faceParam != null) {
            faceParam.setValue(val);
            if (faceParam.getMorphTarget() == null) {
                faceParam.setUpdated(true);
            }
        }
        else {
            logger.debug("Could not find parameter : {}", name);
        }
    }

    private static void addToSet(String name, int morphTarget){
        FaceParam faceParam = new FaceParam(name, morphTarget);
        // A repeated name replaces the map entry, but both objects stay in morphList.
        faceParamSet.put(name, faceParam);
        morphList.add(faceParam);
    }

    public static List<FaceParam> getMorphList() {
        return morphList;
    }

    public static List<FaceParam> getConfigList(){return configList;}

    public static List<FaceParam> getFaceParamList(){
        // A fresh list with morph targets first, then configuration parameters; changing it leaves
        // the stored lists alone, though the elements are shared.
        List<FaceParam> combinedList = new ArrayList<>(morphList);
        combinedList.addAll(configList);
        return combinedList;
    }

    /**
     * Registers 47 built-in morph targets with indices 0 through 46, in order.
     */
    public static void loadDefaultFaceParams(){
        faceParamSet = new HashMap<>();
        addToSet("EXPR_ANGER",0);
        addToSet("EXPR_DISGUST",1);
        addToSet("EXPR_FEAR",2);
        addToSet("EXPR_SAD",3);
        addToSet("SMILE_CLOSED",4);
        addToSet("SMILE_OPEN",5);
        addToSet("SURPRISE",6);
        addToSet("BLINK_LEFT",7);
        addToSet("BLINK_RIGHT",8);
        addToSet("BROW_DOWN_LEFT",9);
        addToSet("BROW_DOWN_RIGHT",10);
        addToSet("BROW_IN_LEFT",11);
        addToSet("BROW_IN_RIGHT",12);
        addToSet("BROW_UP_LEFT",13);
        addToSet("BROW_UP_RIGHT",14);
        addToSet("EARS_OUT",15);
        addToSet("EPICANTHIC_FOLD",16);
        addToSet("EYE_SQUINT_LEFT",17);
        addToSet("EYE_SQUINT_RIGHT",18);
        addToSet("LOOK_DOWN",19);
        addToSet("LOOK_LEFT",20);
        addToSet("LOOK_RIGHT",21);
        addToSet("LOOK_UP",22);
        addToSet("PHONE_AAH",23);
        addToSet("PHONE_B_M_P",24);
        addToSet("PHONE_BIGAAH",25);
        addToSet("PHONE_CH_J_SH",26);
        addToSet("PHONE_D_S_T",27);
        addToSet("PHONE_EE",28);
        addToSet("PHONE_EH",29);
        addToSet("PHONE_F_V",30);
        addToSet("PHONE_I",31);
        addToSet("PHONE_K",32);
        addToSet("PHONE_N",33);
        addToSet("PHONE_OH",34);
        addToSet("PHONE_OOH_Q",35);
        addToSet("PHONE_R",36);
        addToSet("PHONE_TH",37);
        addToSet("PHONE_W",38);
        addToSet("LOOK_DOWN_LEFT",39);
        addToSet("LOOK_DOWN_RIGHT",40);
        addToSet("LOOK_LEFT_LEFT",41);
        addToSet("LOOK_LEFT_RIGHT",42);
        addToSet("LOOK_RIGHT_LEFT",43);
        addToSet("LOOK_RIGHT_RIGHT",44);
        addToSet("LOOK_UP_LEFT",45);
        addToSet("LOOK_UP_RIGHT",46);
    }

}
