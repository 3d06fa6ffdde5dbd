/*
 * Holds one gaze request as created by GazeHandler.setGazeTarget. All fields are fixed except
 * roll: a null roll means none was requested, and GazeHandler then computes one and stores it here
 * for later ticks.
 */
package brilato.modules.face;

import brilato.records.Location;

public class GazeTargetParams {

    private Location location;
    private Double roll;
    /**
     * Threshold in the same units as pan, tilt and roll, below which the neck is left where it is.
     */
    private int slack;
    private double speed;
    private boolean calcSpline;

    GazeTargetParams(Location location, Double roll, int slack, double speed, boolean calcSpline) {
        this.location = location;
        this.roll = roll;
        this.slack = slack;
        this.speed = speed;
        this.calcSpline = calcSpline;
    }

    public Location getLocation() {
        return location;
    }

    public Double getRoll() {
        return roll;
    }

    public int getSlack() {
        return slack;
    }

    public double getSpeed() {
        return speed;
    }

    public boolean isCalcSpline() {
        return calcSpline;
    }

    public void setRoll(Double roll) {
        this.roll = roll;
    }
}
