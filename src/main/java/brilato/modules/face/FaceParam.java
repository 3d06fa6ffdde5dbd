/*
 * Represents one adjustable face parameter with its range, default, current value and an additive
 * adjustment. There are two kinds: morph-target parameters, built from an index with range fixed
 * to 0..1, and configuration parameters with no morph target, each registered in the static params
 * list as its constant is created. Setting the value of a configuration parameter raises the
 * updated flag, which a consumer reads and clears through setUpdated. Morph-target values are read
 * through getTotalValue on every frame instead.
 */
package brilato.modules.face;

import brilato.event.responses.ResponseFace;

import java.util.ArrayList;
import java.util.List;

public class FaceParam {
    /**
     * Must stay declared before the constants: static initializers run in text order, and each
     * constant's add call appends to this list, so moving it below them would make those calls
     * fail on a null list.
     */
    public static List<FaceParam> params      = new ArrayList<>();

    /**
     * Arguments are name, default, min, max, smooth flag and description; add appends each
     * constant to params in declaration order.
     */
    public static final FaceParam LEFT_EYE_X       = add(new FaceParam("LEFT_EYE_X",        0,    -20,   20, true,  "Left eye"));
    public static final FaceParam RIGHT_EYE_X      = add(new FaceParam("RIGHT_EYE_X",       0.0,  -20,   20, true,  "Right eye"));
    public static final FaceParam SCALING_X        = add(new FaceParam("SCALING_X",         1.2,  .25, 3.0, true,  "Horizontal scaling"));
    public static final FaceParam SCALING_Y        = add(new FaceParam("SCALING_Y",         1.5,  1, 3.0, true,  "Depth scaling"));
    public static final FaceParam SCALING_Z        = add(new FaceParam("SCALING_Z",         2.5,  1, 3.0, true,  "Vertical scaling"));
    public static final FaceParam POSITION_X       = add(new FaceParam("POSITION_X",        9.0, -100, 100, true,  "Left/Right"));
    public static final FaceParam POSITION_Y       = add(new FaceParam("POSITION_Y",       -100, -1000, -75, true,  "Relative room scale"));
    public static final FaceParam POSITION_Z       = add(new FaceParam("POSITION_Z",     	-45, -150, 75, true,  "Up/Down"));
    public static final FaceParam ROTATION_X       = add(new FaceParam("ROTATION_X", 		   0, -1, 1, true,  "Pan"));
    public static final FaceParam ROTATION_Y       = add(new FaceParam("ROTATION_Y",		   0, -1, 1, true,  "Tilt"));
    public static final FaceParam ROTATION_Z       = add(new FaceParam("ROTATION_Z",         0, -.3, .3, true,  "Roll"));
    public static final FaceParam NECK_TILT        = add(new FaceParam("NECK_TILT",          0,    -20, 20, false, "Neck tilt"));
    public static final FaceParam NECK_PAN         = add(new FaceParam("NECK_PAN",           0,    -30, 30, false, "Neck pan"));
    public static final FaceParam NECK_ROLL        = add(new FaceParam("NECK_ROLL",          0,    -20, 20, false, "Neck roll"));
    public static final FaceParam GAZE_PAN         = add(new FaceParam("GAZE_PAN",           0,    -40, 40, false, "Gaze pan"));
    public static final FaceParam GAZE_TILT        = add(new FaceParam("GAZE_TILT",          0,    -40, 40, false, "Gaze tilt"));
    public static final FaceParam TOP_MASK         = add(new FaceParam("TOP_MASK",          0.14,   0, 1, false,  "Top mask"));




    private Integer morphTarget;
    private boolean smooth;
    private double min;
    private double max;
    private double defaultValue;
    private String desc;
    private String name;
    /**
     * Starts at 0.0, not at defaultValue; resetValue is what applies the default.
     */
    private double value = 0.0;
    private double adjustmentValue = 0.0;
    private boolean updated = false;

    /**
     * Morph-target form: default 0, range 0..1, smooth, and no description, so toParam and getDesc
     * give null for it.
     */
    FaceParam(String name, Integer morphTarget) {
        this.name = name;
        this.morphTarget = morphTarget;
        this.defaultValue = 0;
        this.min = 0;
        this.max = 1;
        this.smooth = true;
    }

    private static FaceParam add(FaceParam param) {
        params.add(param);
        return param;
    }

    FaceParam(String name, double defaultValue, double min, double max, boolean smooth, String desc){
        this.name = name;
        this.morphTarget = null;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.smooth = smooth;
        this.desc = desc;
    }

    /**
     * Reports the raw value, without the adjustment.
     */
    public ResponseFace.Param toParam() {
        ResponseFace.Param paramConversion = new ResponseFace.Param();
        paramConversion.setName(name);
        paramConversion.setMin(min);
        paramConversion.setMax(max);
        paramConversion.setValue(value);
        paramConversion.setDescription(desc);
        return paramConversion;
    }

    public double getDefault() {
        return defaultValue;
    }

    public double getMin() { return min; }

    public double getMax() { return max; }

    public String getName() {
        return name;
    }

    public Integer getMorphTarget() {
        return morphTarget;
    }

    public boolean isSmooth(){
        return smooth;
    }

    public String getDesc() { return desc; }

    @Override
    public String toString() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public boolean isNamed(String name) {
        return this.name.equals(name);
    }

    /**
     * Sum of value and adjustment, not clamped to min..max; for example, a value of 0.9 with an
     * adjustment of 0.3 gives 1.2 for a 0..1 morph target.
     */
    public double getTotalValue() { return value+adjustmentValue;}

    /**
     * Narrows value to float and, unlike getTotalValue, leaves out the adjustment.
     */
    public float getFloatValue() { return (float) value; }

    /**
     * No range check is done here. Only configuration parameters, whose morphTarget is null, get
     * flagged, and the flag stays true until setUpdated(false).
     */
    public void setValue(double value) {
        this.value = value;
        if (morphTarget == null) {
            this.updated = true;
        }
    }

    public void resetValue() {
        setValue(defaultValue);
    }

    public double getAdjustmentValue() {
        return adjustmentValue;
    }

    public void setAdjustmentValue(Double adjustmentValue) {
        this.adjustmentValue = adjustmentValue;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
