/*
 * Runs neck motions from gestures on top of gaze. NECK trajectories are handed to a
 * HeadTrajectoryManager, and updateHeadGesture advances them each tick and records whether one is
 * running. GazeHandler reads that flag to send its targets here, and setHeadGestureTarget adds the
 * manager's current pan, tilt and roll offsets to the gaze angles before commanding the neck. The
 * command is gated by the LastGazePosition shared with GazeHandler.
 */
package brilato.modules.face;

import brilato.records.Rotation;

public class HeadGestureHandler {

    private NeckHandler neckHandler;
    private HeadTrajectoryManager motionManager = new HeadTrajectoryManager();
    /**
     * Set only in updateHeadGesture, so it reflects the state at the last tick.
     */
    private boolean isPerformingHeadGesture = false;
    private LastGazePosition lastGazePosition;

    HeadGestureHandler(NeckHandler neckHandler, LastGazePosition lastGazePosition) {
        this.neckHandler = neckHandler;
        this.lastGazePosition = lastGazePosition;

    }

    public boolean isPerformingHeadGesture() {
        return isPerformingHeadGesture;
    }

    public void addHeadGesture(Trajectory trajectory) {
        motionManager.setMotion(trajectory);

    }

    /**
     * Advances the running head motions.
     *
     * @return true if a head motion is running
     */
    public boolean updateHeadGesture() {

        if (!motionManager.isRunning()) {
            isPerformingHeadGesture = false;
            return false;
        } else {

            // Set new angles
            isPerformingHeadGesture = true;

            motionManager.updateMotions();
            return true;
        }
    }

    /**
     * Offsets are added to the clamped gaze angles; for example, gaze pan 10 with a pan offset of
     * 5 sends 15. Returns null when LastGazePosition declines the update. Splines are never
     * requested for these moves.
     */
    public Rotation setHeadGestureTarget(GazeTargetParams gazeTargetParams, double gazePan, double gazeTilt) {
        Rotation headRotation = null;
        double newGazePan = gazePan + motionManager.getOffset(NeckMotion.NECK_PAN);
        double newGazeRoll = gazeTargetParams.getRoll() + motionManager.getOffset(NeckMotion.NECK_ROLL);
        double newGazeTilt = gazeTilt + motionManager.getOffset(NeckMotion.NECK_TILT);
        lastGazePosition.updateDistance(newGazePan, newGazeTilt, newGazeRoll);

        if (lastGazePosition.updateOnLastDistance()) {
            neckHandler.setTargetAngle(newGazePan, newGazeTilt, newGazeRoll, gazeTargetParams.getSpeed(), false);
            headRotation = new Rotation(newGazeTilt, newGazePan, newGazeRoll);
            lastGazePosition.update(newGazePan, newGazeTilt, newGazeRoll);
        }
        return headRotation;
    }

    /**
     * isPerformingHeadGesture is not cleared here; it changes on the next updateHeadGesture,
     * according to what the manager then reports.
     */
    public void reactToActionGestureStop(){
        motionManager.stopMotions();

    }

}
