/*
 * Drives a neck from one pan servo and either one or two tilt servos, each wrapped in a
 * ServoController. With two tilt servos the pair works differentially: setTargetAngle turns tilt
 * and roll into opposite and common offsets, and getTiltAngle and getRollAngle recover them from
 * the current angles. With one tilt servo, roll is ignored and reported as 0.0, and pan and tilt
 * get speed factors from their movement times instead. Gestures go only to the pan servo and the
 * first tilt servo.
 */
package brilato.modules.face;

public class ServoCoordinator {

    public static double rollScale = 1.0;

    private final ServoController panServo;
    private final ServoController tiltServoA;
    /**
     * Stays null with the two-argument constructor; each method that uses it checks it to choose
     * between differential and single-tilt handling.
     */
    private ServoController tiltServoB = null;


    public ServoCoordinator(IServo panServo, IServo tiltServoA) {
        this.panServo = new ServoController(panServo);
        this.panServo.adjustmentValueFunction = () -> {
            return FaceParam.NECK_PAN.getAdjustmentValue();
        };
        this.tiltServoA = new ServoController(tiltServoA);
        this.tiltServoA.adjustmentValueFunction = () -> {
            return FaceParam.NECK_TILT.getAdjustmentValue();
        };
    }

    public ServoCoordinator(IServo panServo, IServo tiltServoA, IServo tiltServoB) {
        this(panServo, tiltServoA);
        this.tiltServoB = new ServoController(tiltServoB);
    }

    public double getPanAngle() {
        return this.panServo.getCurrentAngle();
    }

    public double getTiltAngle() {
        if (this.tiltServoB != null) {
            double tiltAngleB = this.tiltServoB.getCurrentAngle();
            double tiltAngleA = this.tiltServoA.getCurrentAngle();
            double currentRollAngle = (tiltAngleB + tiltAngleA)/2.0;
            // Equals half of B minus A, which undoes the split in setTargetAngle: tilt 10 and roll
            // 4 give A = -6 and B = 14, so roll is (14 - 6) / 2 = 4 and tilt is 14 - 4 = 10.
            return tiltAngleB - currentRollAngle;
        } else {
            return this.tiltServoA.getCurrentAngle();
        }
    }

    public double getTargetNeckTilt() {
        return this.tiltServoA.getTargetAngle();
    }

    public void doTiltGesture(Trajectory gestureTrajectory) {
        this.tiltServoA.doGesture(gestureTrajectory);
    }

    public void doPanGesture(Trajectory gestureTrajectory) {
        this.panServo.doGesture(gestureTrajectory);
    }

    public double getTargetNeckPan() {
        return this.panServo.getTargetAngle();
    }

    public double getRollAngle() {
        if (this.tiltServoB != null) {
            double tiltAngleB = this.tiltServoB.getCurrentAngle();
            double tiltAngleA = this.tiltServoA.getCurrentAngle();
            return (tiltAngleB + tiltAngleA)/2.0;
        } else {
            return 0.0;
        }
    }

    public void setTargetAngle(double pan, double tilt, double roll, double acceleration) {
        double panSpeedFactor = 1;
        double tiltSpeedFactor = 1;

        if(this.tiltServoB != null) {
            this.panServo.setTargetAngle(pan, panSpeedFactor, acceleration);
            double tiltAngleA = -tilt + roll;
            this.tiltServoA.setTargetAngle(tiltAngleA, tiltSpeedFactor, acceleration);
            double tiltAngleB = tilt + roll;
            this.tiltServoB.setTargetAngle(tiltAngleB, tiltSpeedFactor, acceleration);
        } else {
            double t1 = this.panServo.calcTimeForTargetAngle(pan, acceleration);
            double t2 = this.tiltServoA.calcTimeForTargetAngle(tilt, acceleration);
            // Times are only compared when both exceed 0.1; the axis with the shorter time gets a
            // factor equal to the ratio, e.g. pan 2.0 and tilt 0.5 give a tilt factor of 4.
            if (t1 > 0.1 && t2 > 0.1) {
                if (t1 > t2) {
                    tiltSpeedFactor = t1 / t2;
                } else {
                    panSpeedFactor = t2 / t1;
                }
            }
            this.panServo.setTargetAngle(pan, panSpeedFactor, acceleration);
            this.tiltServoA.setTargetAngle(tilt, tiltSpeedFactor, acceleration);
        }
    }

}
