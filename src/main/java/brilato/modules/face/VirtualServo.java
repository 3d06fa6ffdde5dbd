/*
 * Servo with no motion: a goal angle becomes the current angle immediately.
 */
package brilato.modules.face;

public class VirtualServo implements IServo {

  private Double angle = 0.0;

  @Override
  public Double getCurrentAngle() {
    return angle;
  }

  @Override
  public void setGoalAngle(double angle) {
    this.angle = angle;
  }
}
