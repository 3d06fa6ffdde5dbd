/*
 * Turns the keyframes a gesture holds for one named parameter into a list of per-step values,
 * either eased with a minimum-jerk curve or held as steps. The constructor fills the list once,
 * and callers then read size and take values from the front with pop.
 */
package brilato.modules.face;

import brilato.gestures.Frame;
import brilato.gestures.Gesture;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Trajectory {

    public enum Function {
        SMOOTH, STEP;
    }

    public String param;
    public List<Float> values;

    int priority = 0;
    private boolean persistent = false;

    public Trajectory(String paramName, Gesture gesture, Float current, int stepsPerSecond, Function function){
        param = paramName;
        values = new ArrayList<>();
        // Sorted by time so segments are filled in order; a later frame at the same time replaces
        // an earlier one, and reset frames put 0.0.
        SortedMap<Double, Double> keyframes = new TreeMap<>();
        for (Frame frame : gesture.getFrames()) {
            if (frame.getParams().getBoolean("reset", false)) {
                for(Double t : frame.getTime()) {keyframes.put(t,0.0);}
            } else {
                Double value = frame.getParams().getDouble(paramName);
                if (value != null) {
                    for (Double t : frame.getTime()) {
                        keyframes.put(t, value);
                        if (frame.getPersist()) {
                            persistent = true;
                        }
                    }
                }
            }
        }

        for(Double time : keyframes.keySet()){
            Double val = keyframes.get(time);
            // Counts steps up to the keyframe's absolute position: at 10 steps per second,
            // keyframes at 0.5 s and 1.2 s give 5 then 7 steps; a keyframe at or before the filled
            // length is skipped and current is left unchanged.
            int steps = (int)((time*stepsPerSecond) - values.size());
            if (steps > 0) {
                float to = val.floatValue();
                if (function == Function.SMOOTH) {
                    fillMinJerkTrajectory(current, to, steps);
                } else {
                    for (int i = 0; i < steps; i++) {
                        values.add(to);
                    }
                }
                current = to;
            }
        }
    }

    public boolean isPersistent() {
        return persistent;
    }

    private void fillMinJerkTrajectory(float from, float to, int steps){
        // x[t] = xi + (xf - xi) * ( 10*(t/d)^3 - 15*(t/d)^4 + 6*(t/d)^5 )

        double step_length = 1.0/steps;
        for(int i = 0; i < steps; i++){
            // t runs from 1/steps to 1, so the first sample already moves off from, and the last
            // lands exactly on to, since 10 - 15 + 6 = 1.
            double t = (i+1)*step_length;

            double a1 = to-from;
            double a2 = 10.0 * Math.pow(t, 3.0);
            double a3 = -15.0 * Math.pow(t, 4.0);
            double a4 = 6.0 * Math.pow(t, 5.0);

            double result = a1 * (a2+a3+a4);
            values.add((float)(from + result));
        }
    }

    public int size() {
        return values.size();
    }

    public Float pop(){
        // Takes the oldest value; on an empty list ArrayList.remove throws.
        return values.remove(0);
    }


}
