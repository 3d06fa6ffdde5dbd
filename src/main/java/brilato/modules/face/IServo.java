/*
 * Abstracts a servo that reports its present angle and accepts a goal angle.
 */
package brilato.modules.face;

public interface IServo {
    Double getCurrentAngle();
    void setGoalAngle(double goal);
}
