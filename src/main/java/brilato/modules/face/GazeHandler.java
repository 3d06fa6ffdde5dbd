/*
 * Turns gaze requests into neck targets and eye-parameter values for a face. A gaze action is
 * reduced to a slack and a speed and stored as the current GazeTargetParams. The private update
 * then clamps the target's pan and tilt to the neck range and fills in a roll if none was given.
 * It then either hands the angles to the head-gesture handler, commands the neck when the target
 * lies outside the slack, or keeps the neck still and leaves the eyes to track. The public update
 * runs per tick: it advances face trajectories, re-aims the eyes through adjustGaze, and
 * re-evaluates the stored target once a gaze action has arrived or a head gesture runs. The gaze
 * target, head rotation and the LastGazePosition shared with HeadGestureHandler are read and
 * written by both the event path and the tick path.
 */
package brilato.modules.face;

import brilato.autobehavior.AutoBehaviorKt;
import brilato.autobehavior.Microexpression;
import brilato.event.EventSystem;
import brilato.event.actions.ActionGaze;
import brilato.event.actions.ActionMicroexpression;
import brilato.event.monitors.MonitorGaze;
import brilato.event.requests.RequestFurhatGaze;
import brilato.event.responses.ResponseFurhatGaze;
import brilato.records.Location;
import brilato.records.Rotation;

import java.util.Random;

public class GazeHandler {

    /**
     * Slack is the distance in degrees that the clamped target pan, tilt or roll may differ from
     * the neck target before the neck is commanded. This large value is used for EYES mode, so the
     * neck moves only for far targets.
     */
    public static final int SLACK_MAX = 90;
    /**
     * Used when an action gives neither a slack nor a recognised mode; HEADPOSE mode uses 0
     * instead, so any difference moves the neck.
     */
    public static final int SLACK_DEFAULT = 1;

    /**
     * Neck range limits applied by getPan and getTilt. A target outside them is clamped, so the
     * neck stops at the edge and the eyes cover the rest.
     */
    private Double minNeckTilt = -16.0;
    private Double maxNeckTilt = 24.0;
    private Double minNeckPan = -50.0;
    private Double maxNeckPan = 50.0;

    private boolean autoGaze = true;

    private NeckHandler neckHandler;
    /**
     * Stays null until the first gaze action; after that the tick path re-evaluates the target
     * every tick and uses this action's id in monitor events.
     */
    private ActionGaze lastGazeAction;

    /**
     * Last head orientation chosen by update, returned to callers and reported in gaze responses.
     */
    private Rotation headRotation = new Rotation();
    private MicroexpressionRunner microexpressionRunner = new MicroexpressionRunner();
    private HeadGestureHandler headGestureHandler;
    private GazeTargetParams gazeTargetParams;
    private LastGazePosition lastGazePosition;


    public GazeHandler(NeckHandler neckHandler, HeadGestureHandler headGestureHandler,
                       LastGazePosition lastGazePosition) {
        this.neckHandler = neckHandler;
        this.headGestureHandler = headGestureHandler;
        this.lastGazePosition = lastGazePosition;

        // Sends the default microexpression at construction so the face starts with one active.
        EventSystem.send(new ActionMicroexpression.Builder().microexpression(AutoBehaviorKt.getDEFAULT_MICRO_EXPRESSION()).
                buildEvent());
    }

    /**
     * Scales NORMAL_ACCELERATION by thirds. XSLOW gives 0.088/3 ≈ 0.029, SLOW ≈ 0.059, FAST 0.176
     * and XFAST 0.264. Any other speed, including NORMAL, falls to the default.
     */
    private double speedToDouble(ActionGaze.Speed speed) {
        //Scaled according to neck acceleration
        switch(speed) {
            case XSLOW: return NORMAL_ACCELERATION/3;
            case SLOW: return 2*NORMAL_ACCELERATION/3;
            case FAST: return 6*NORMAL_ACCELERATION/3;
            case XFAST: return 9*NORMAL_ACCELERATION/3;
            default: return NORMAL_ACCELERATION;
        }
    }

    /**
     * Base value passed to the neck as the speed of a gaze move.
     */
    public static final double NORMAL_ACCELERATION = 0.088;

    /**
     * Reports the action id, the requested location and the head rotation that update resolved for
     * it.
     */
    private void sendMonitorGaze(ActionGaze actionGaze, Rotation targetAngles) {
        MonitorGaze.Builder monitorGaze = new MonitorGaze.Builder()
            .action(actionGaze.id)
            .location(actionGaze.location)
            .rotation(targetAngles);

        EventSystem.send(monitorGaze.buildEvent());
    }

    /**
     * Sets the target at once. Afterwards the action is remembered, so the tick path keeps
     * re-evaluating it and reports it under this id.
     */
    public void reactToActionGaze(ActionGaze actionGaze) {

        int slack = getSlackFromActionGaze(actionGaze);
        double speed = speedToDouble(actionGaze.speed);
        Rotation targetAngles = setGazeTarget(actionGaze.location, actionGaze.roll, slack, speed, actionGaze.calculateSpline);

        //Otherwise the monitor event is sent later from update()
        if (lastGazePosition.updateOnLastDistance()) {
            sendMonitorGaze(actionGaze, targetAngles);
        }
        lastGazeAction = actionGaze;
    }

    /**
     * Precedence: an explicit slack wins, then EYES mode gives SLACK_MAX and HEADPOSE gives 0.
     * Everything else, including a null mode, gives SLACK_DEFAULT.
     */
    private int getSlackFromActionGaze(ActionGaze actionGaze) {
        if (actionGaze.slack != null) {
            return actionGaze.slack;
        } else {
            if (actionGaze.mode != null) {
                if (actionGaze.mode == ActionGaze.Mode.EYES) {
                    return SLACK_MAX;
                }
                if (actionGaze.mode == ActionGaze.Mode.HEADPOSE) {
                    return 0;
                }
            }
        }
        return SLACK_DEFAULT;
    }

    public void reactToRequestFurhatGaze(RequestFurhatGaze ev) {
        EventSystem.send(new ResponseFurhatGaze.Builder().location(gazeTarget).rotation(headRotation).buildEvent());
    }

    private final Random random = new Random();

    
    //RESERVED trajectory names. Do not use these.
    private static final String LOOK_UP = "LOOK_UP";
    /**
     * Face parameter keys for eye movement. adjustGaze writes each one only while no gesture
     * trajectory holds that key, so gestures override automatic gaze.
     */
    private static final String LOOK_DOWN = "LOOK_DOWN";
    private static final String LOOK_LEFT = "LOOK_LEFT";
    private static final String LOOK_RIGHT = "LOOK_RIGHT";
    private static final String LOOK_RIGHT_LEFT = "LOOK_RIGHT_LEFT";
    private static final String LOOK_RIGHT_RIGHT = "LOOK_RIGHT_RIGHT";
    private static final String LOOK_LEFT_LEFT = "LOOK_LEFT_LEFT";
    private static final String LOOK_LEFT_RIGHT = "LOOK_LEFT_RIGHT";

    /**
     * Last non-null location given. A gaze action without a location keeps aiming here with its
     * new slack and speed.
     */
    private Location gazeTarget = new Location();

    /**
     * Synchronized on this handler. It replaces the stored parameters and evaluates them at once
     * with fromHead false, so a running head gesture is not retargeted from here.
     */
    public synchronized Rotation setGazeTarget(Location location, Double roll, int slack, double speed, boolean calcSpline) {
        gazeTargetParams = new GazeTargetParams(location, roll, slack, speed, calcSpline);
        return update(false);
    }

    //for updating head(neck)

    private Rotation update(boolean fromHead) {
        // A null location leaves the previous target in place.
        if (gazeTargetParams.getLocation() != null) {
            gazeTarget = gazeTargetParams.getLocation();
        }

        // In Rotation, y carries pan and x carries tilt, matching the Rotation(tilt, pan, roll)
        // calls below.
        Rotation rotations = gazeTarget.toRotation();
        double gazePan = getPan(rotations);
        double gazeTilt = getTilt(rotations);
        // The computed roll is stored back, so later ticks for the same target reuse it instead of
        // recomputing.
        if (gazeTargetParams.getRoll() == null) {
            //We'll have to calculate the roll
            gazeTargetParams.setRoll(getDefaultRoll(gazePan, gazeTilt));
        }

        // Distances are taken from the neck's target, not its current angle, so a move already
        // commanded counts as reached.
        double pandist = Math.abs(neckHandler.getTargetNeckPan() - gazePan);
        double tiltdist = Math.abs(neckHandler.getTargetNeckTilt() - gazeTilt);
        // Roll is compared with zero, not with the current roll. For example, with pan 20 and tilt
        // 0 the default roll is 10, and 10 ≥ slack 1 sends the neck branch even when pan and tilt
        // already match.
        double roldist = Math.abs(gazeTargetParams.getRoll());
        // While a head gesture runs, gaze changes do not move the neck directly. Only the tick
        // path (fromHead true) passes the target on, and the gesture offsets are added there.
        if (headGestureHandler.isPerformingHeadGesture()) {
            if (fromHead) {
                headGestureHandler.setHeadGestureTarget(gazeTargetParams, gazePan, gazeTilt);
            }

        } else if (pandist >= gazeTargetParams.getSlack() || tiltdist >= gazeTargetParams.getSlack()
                || roldist >= gazeTargetParams.getSlack()) {
            //The target is outside the slack, so the neck has to move

            lastGazePosition.updateDistance(gazePan, gazeTilt, gazeTargetParams.getRoll());
            // The neck is commanded and headRotation changed only when LastGazePosition accepts
            // the new distance; otherwise the previous headRotation is returned.
            if (lastGazePosition.updateOnLastDistance()) {
                neckHandler.setTargetAngle(gazePan, gazeTilt, gazeTargetParams.getRoll(), gazeTargetParams.getSpeed(), gazeTargetParams.isCalcSpline());
                headRotation = new Rotation(gazeTilt, gazePan, gazeTargetParams.getRoll());
                lastGazePosition.update(gazePan, gazeTilt, gazeTargetParams.getRoll());
            }

        } else {
            //The eyes should be tracking


            headRotation = new Rotation(neckHandler.getTargetNeckTilt(), neckHandler.getTargetNeckPan(), gazeTargetParams.getRoll());
            // The head stays at the neck target and only the eyes follow, so the neck target
            // rather than the gaze angle is recorded.
            lastGazePosition.updateDistance(neckHandler.getTargetNeckPan(),
                    neckHandler.getTargetNeckTilt(), gazeTargetParams.getRoll());
            //Head angle stays at the current neck target
            lastGazePosition.update(neckHandler.getTargetNeckPan(), neckHandler.getTargetNeckTilt(), gazeTargetParams.getRoll());
        }

        return headRotation;
    }


    /**
     * Wraps, then clamps to the neck pan range. For example, y 350 becomes -10 and stays; y 300
     * becomes -60 and is clamped to -50.
     */
    private double getPan(Rotation rotations) {
        double pan = restrictAngleBelow180(rotations.y);

        if (pan < minNeckPan) {
            pan = minNeckPan;
        } else if (pan > maxNeckPan) {
            pan = maxNeckPan;
        }
        return pan;
    }

    /**
     * Same as getPan with the tilt range. For example, x 30 is clamped to 24 and x 350 becomes
     * -10.
     */
    private double getTilt(Rotation rotations) {
        double tilt = restrictAngleBelow180(rotations.x);
        if (tilt < minNeckTilt) {
            tilt = minNeckTilt;
        } else if (tilt > maxNeckTilt) {
            tilt = maxNeckTilt;
        }
        return tilt;
    }
    // Compute roll from pan and pitch angles
    private double getDefaultRoll(Double pan, Double tilt) {
        // A pan strictly between -5 and 5 gives no roll. Otherwise roll is half of |pan|+|tilt|,
        // rounded, signed like pan and clamped to ±15. For pan 20 and tilt 10, (20+10)/2 = 15. For
        // pan -40 and tilt 10, 25 becomes -25 and is clamped to -15. For pan 7 and tilt 0, 3.5
        // rounds to 4.
        final int MAX_PAN_BUFFER = 5;
        final int MIN_PAN_BUFFER = -5;
        final int MAX_ROLL = 15;
        final int MIN_ROLL = -15;

        if (pan > MIN_PAN_BUFFER && pan < MAX_PAN_BUFFER) {
            return 0;
        } else {
            double roll = Math.round((Math.abs(pan)+Math.abs(tilt))/2);
            if (Math.round(pan) < 0l) {
                roll = roll*-1;
            } else if (Math.round(pan) == 0l) {
                roll = 0;
            }

            if (roll > MAX_ROLL) {
                roll = MAX_ROLL;
            }

            if (roll < MIN_ROLL) {
                roll = MIN_ROLL;
            }
            return roll;
        }
    }

    //angles above 180 are mapped to the negative range
    private double restrictAngleBelow180(double angle){
        // Only one shift is applied. For example, 270 becomes -90 and 540 becomes 180; negative
        // inputs are left as they are.
        if (angle>180){
            angle-=360;
        }
        return angle;
    }

    /**
     * Runs under the FaceParamSet.trajectories lock, the same lock playGesture holds while
     * installing trajectories. It expresses the target relative to the head, adds the GAZE_PAN and
     * GAZE_TILT totals, and writes eye values scaled so that 45 degrees maps to 1.
     */
    public void adjustGaze() {
        synchronized (FaceParamSet.trajectories) {
            Rotation neckAngles = neckHandler.getNeckRotation();
            // Undoes only neck tilt and pan (roll is 0), giving the target as seen from the head.
            Location centeredTarget = gazeTarget.rotate(new Rotation(neckAngles.x, neckAngles.y, 0).invert());

            Rotation rotations = centeredTarget.toRotation();
            double pan = FaceParam.GAZE_PAN.getTotalValue();
            double tilt = FaceParam.GAZE_TILT.getTotalValue();

            // When per-eye keys exist, each eye's pan is computed from the target shifted by 0.035
            // along x in each direction, so the two eyes can get different angles.
            if (FaceParamSet.hasParam(LOOK_RIGHT_LEFT)) {

                Rotation rLeft = centeredTarget.subtract(new Location(0.035, 0, 0)).toRotation();
                Rotation rRight = centeredTarget.subtract(new Location(-0.035, 0, 0)).toRotation();

                double panLeft = getPan(rLeft) + pan;
                double panRight = getPan(rRight) + pan;

                // LEFT_EYE_X is added to panLeft only. Both keys of that eye then take panLeft:
                // moveEyeLeft writes only positive pans and moveEyeRight only negative ones, so at
                // most one of the pair is non-zero.
                panLeft += FaceParam.LEFT_EYE_X.getValue();

                moveEyeLeft(LOOK_LEFT_LEFT, panLeft);
                moveEyeRight(LOOK_RIGHT_LEFT, panLeft);

                panRight += FaceParam.RIGHT_EYE_X.getValue();

                moveEyeLeft(LOOK_LEFT_RIGHT, panRight);
                moveEyeRight(LOOK_RIGHT_RIGHT, panRight);

            } else {

                // Without per-eye keys, a single pan drives both eyes.
                pan += getPan(rotations);

                moveEyeLeft(LOOK_LEFT, pan);
                moveEyeRight(LOOK_RIGHT, pan);
            }

            // Tilt 0 or below raises LOOK_UP and zeroes LOOK_DOWN, and above 0 the reverse. For
            // example, tilt -9 gives LOOK_UP 0.2; tilt 60 caps LOOK_DOWN at 1. A key held by a
            // trajectory is left alone.
            tilt += getTilt(rotations);

            if (tilt <= 0) {
                if (!FaceParamSet.trajectories.containsKey(LOOK_UP)) {
                    FaceParamSet.setValue(LOOK_UP, Math.min(1, -tilt / 45.0));
                }
                if (!FaceParamSet.trajectories.containsKey(LOOK_DOWN)) {
                    FaceParamSet.setValue(LOOK_DOWN, 0d);
                }
            } else {
                if (!FaceParamSet.trajectories.containsKey(LOOK_DOWN)) {
                    FaceParamSet.setValue(LOOK_DOWN, Math.min(1, tilt / 45.0));
                }
                if (!FaceParamSet.trajectories.containsKey(LOOK_UP)) {
                    FaceParamSet.setValue(LOOK_UP, 0d);
                }
            }
        }
    }

    /**
     * A negative pan gives a value of -pan/45 capped at 1; for example, pan -22.5 gives 0.5. A pan
     * of zero or more writes 0.
     */
    private void moveEyeRight(String eye, double pan) {
        if (FaceParamSet.trajectories.containsKey(eye)) return;
        if (pan < 0) {
            FaceParamSet.setValue(eye, Math.min(1.0, -pan / 45.0));
        } else {
            FaceParamSet.setValue(eye, 0d);
        }
    }

    /**
     * Mirror of moveEyeRight for positive pans; for example, pan 90 is capped at 1.
     */
    private void moveEyeLeft(String eye, double pan) {
        if (FaceParamSet.trajectories.containsKey(eye)) return;
        if (pan > 0) {
            FaceParamSet.setValue(eye, Math.min(1.0, pan / 45.0));
        } else {
            FaceParamSet.setValue(eye, 0d);
        }
    }

    public void setMicroexpression(Microexpression microexpression) {
        microexpressionRunner.setMicroexpression(microexpression);
    }

    /**
     * Trajectories advance before adjustGaze checks which keys they hold.
     */
    public void update() {
        FaceParamSet.advanceTrajectories();
        if (autoGaze) {
            adjustGaze();
        }
        microexpressionRunner.update();
        //Check of headGestureHandler.isPerforming() is not enough since the motion is finished,
        //we want the head to face the gazeTarget.
        if (headGestureHandler.updateHeadGesture() || lastGazeAction != null) {
            Rotation targetAngles = update(true);
            if (lastGazePosition.updateOnLastDistance()) {
                sendMonitorGaze(lastGazeAction, targetAngles);
            }
        }
    }
}
