package brilato.modules.face;

import brilato.util.CommonUtils;

import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

/**
 * Class for controller that calculates position of the servo in discrete time.
 *
 * Takes the angles in degrees.
 */
public class ServoController implements Runnable {

	/**
	 * Matches the 20 ms sleep in run().
	 */
	public static final int FRAME_RATE = 50;

	/**
	 * The effective cap is maxVelocity divided by speedFactor.
	 */
	private static final double maxVelocity = 10; // Max 10 deg/frame

	private static Logger logger = CommonUtils.getLogger(ServoController.class);

	private boolean running = true;

	private final IServo servo;

	/**
	 * Creates new ServoController and starts it in a new Thread
	 * 
	 */
	public ServoController(IServo servo) {
		this.servo = servo;
		// The thread starts before the constructor returns; all field initializers have already
		// run by this point.
		start();
	}

	private double currentAngle = 0;
	private double currentVelocity = 0;

	private double targetAngle = 0;
	/**
	 * Per controller, so a speed factor set for one servo leaves the others' movements alone.
	 */
	private double speedFactor = 1;

	/**
	 * The 'rest' mode means that the velocity and acceleration are zero and the
	 * position has the same value as the target angle
	 */
	private boolean resting = true;

	private double adjVelocity = 0;
	private double adjAcceleration = 0;

	private Trajectory gesture;
	private double nextTargetAngle;
	private double baseAngle;

	/**
	 * Degrees per frame squared; doGesture always uses this same default.
	 */
	private double normalAcceleration = 0.088;
	private double nextNormalAcceleration = 0.088;

	/**
	 * Update target angle and move servo to this position.
	 * 
	 * @param targetAngle
	 *            the angle to move to
	 * @param normalAcceleration normal acceleration when no
	 *        restrictions are set (for example as when head moved only with this
	 *        command).
	 */
	public synchronized void setTargetAngle(double targetAngle, double normalAcceleration) {
		setTargetAngle(targetAngle, 1, normalAcceleration);
	}

	/**
	 * Update target angle and move servo to this position
	 * 
	 * @param targetAngle
	 *            the angle to move to
	 * @param speedfactor
	 *            an additional factor to force the movement to be faster or
	 *            slower
	 * @param normalAcceleration normal acceleration when no
	 *        restrictions are set (for example as when head moved only with this
	 *        command).
	 */
	public synchronized void setTargetAngle(double targetAngle, double speedfactor, double normalAcceleration) {
		// While a gesture plays, the target is only queued and applied when the gesture ends.
		nextTargetAngle = targetAngle;
		nextNormalAcceleration = normalAcceleration;
		if (gesture == null) {
			this.targetAngle = targetAngle;
			startNewMovement(speedfactor, normalAcceleration);
		}
	}

	private void startNewMovement(double speedfactor, double normalAcceleration) {
		resting = false;
		speedFactor = speedfactor;
		// Starting a new movement. Reset the adjustable values
		adjVelocity = currentVelocity;
		adjAcceleration = 0;
		this.normalAcceleration = normalAcceleration;
	}

	/**
	 * Returns current target angle in degrees
	 * 
	 * @return the target angle
	 */
	public double getTargetAngle() {
		return targetAngle;
	}

	/**
	 * Returns currently calculated position of the servo.
	 * 
	 * @return the current angle
	 */
	public double getCurrentAngle() {
		return currentAngle;
	}

	@Override
	public void run() {
		try {
			// Starts from the real hardware position so the first goal does not jump.
			currentAngle = servo.getCurrentAngle();

			while (running) {
				synchronized (this) {
					// Gesture values are offsets from the angle at gesture start, consumed one per
					// frame; when exhausted, the queued target resumes.
					if (gesture != null) {
						if (gesture.size() == 0) {
							gesture = null;
							this.targetAngle = nextTargetAngle;
							startNewMovement(1, nextNormalAcceleration);
						} else {
							float pos = gesture.pop();
							this.targetAngle = baseAngle + pos;
						}
					}

					// Within 0.01 degrees counts as arrived; the angle is not snapped to the
					// target.
					if (Math.abs(currentAngle - targetAngle) < 0.01) {
						// We can set the angle pretty accurately.
						currentVelocity = 0;

						resting = true;

					} else {
						adjAcceleration = calcAcceleration(currentAngle, targetAngle, adjVelocity, adjAcceleration,
								normalAcceleration, speedFactor);

						adjVelocity += adjAcceleration;

						// adjVelocity is in speed-scaled units; dividing by speedFactor gives
						// degrees per frame.
						currentVelocity = adjVelocity / speedFactor;
						currentAngle += currentVelocity;
					}
					// The adjustment affects only the servo goal, never currentAngle, so it does
					// not feed back into the controller.
					servo.setGoalAngle(currentAngle + adjustmentValueFunction.get());
				}

				try {
					// Real frame period is this sleep plus the work above, so slightly longer than
					// 20 ms.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					logger.error("Servo controller interrupted" + e);
					// Restores the interrupt flag and ends the loop.
					Thread.currentThread().interrupt();
					running = false;
				}
			}
		} catch (Exception e) {
			// Any exception ends the thread; the servo stays at its last goal.
			logger.error(e);
		}
	}

	public synchronized void doGesture(Trajectory traj) {
		// A gesture requested while another plays is ignored.
		if (gesture == null) {
			// Captures the gesture's reference angle and the target to resume afterwards.
			this.baseAngle = currentAngle;
			nextTargetAngle = targetAngle;

			startNewMovement(1, 0.088);
			gesture = traj;
		}
	}

	private void start() {
		new Thread(this).start();
	}

	public double calcTimeForTargetAngle(double targetAngle, double normalAcceleration) {
		return calcTimeForTargetAngle(targetAngle, normalAcceleration, 1);
	}

	public Supplier<Double> adjustmentValueFunction = () -> 0D;

	private static final double ANGLE_EQUALITY_THRESHOLD = 1e-6;

	private double calcTimeForTargetAngle(double targetAngle, double normalAcceleration, double speedFactor) {
		if (Math.abs(currentAngle - targetAngle) < ANGLE_EQUALITY_THRESHOLD) {
			return 0;
		}

		double angle = currentAngle;
		double time = 0;
		double velocity = this.currentVelocity;
		double acc = 0;

		// The loop ends as soon as the simulated angle reaches or passes the target.
		boolean incr = targetAngle > angle;

		while ((incr && angle < targetAngle) || (!incr && angle > targetAngle)) {
			acc = calcAcceleration(angle, targetAngle, velocity, acc, normalAcceleration, speedFactor);
			velocity += acc;

			angle += velocity / speedFactor; // Scale velocity

			// Each simulated frame adds one frame period, e.g. 30 frames return 0.6.
			time += 1.0 / FRAME_RATE;

			// Sanity check
			if (angle < -100 || angle > 100) {
				logger.error("ANGLE OUT OF RANGE");
				System.exit(0);
			}
		}
		return time;
	}

	/**
	 * Acceleration is calculated in the angle of each frame. Higher speed
	 * factor means that the velocity is increased so the movement is faster.
	 *
	 */
	private static double calcAcceleration(double currentAngle, double targetAngle, double currentVelocity,
			double lastAcc, double normalAcceleration, double speedFactor) {

		double dir = Math.signum(targetAngle - currentAngle);

		// The distance scaled by the speedfactor
		double dist = Math.abs(targetAngle - currentAngle) * speedFactor;

		// The (signed) velocity
		double vel = currentVelocity * dir;

		// A higher speed factor lowers the effective acceleration, e.g. 0.088 at factor 2 becomes
		// 0.044.
		normalAcceleration = normalAcceleration / speedFactor;

		// The acceleration needed to reach the goal instantly 
		double accGoal = dist - vel;

		// The maximum deceleration needed
		double reqAcc = -1 * Math.signum(vel) * Math.pow(vel, 2) / (2 * dist);

		double acc;

		// Try to reach the goal
		if (accGoal <= normalAcceleration) {
			acc = dir * accGoal;
			// If we cannot reach the goal, slow down so that we reach the goal
			// exactly
		} else if (reqAcc < -normalAcceleration || lastAcc * dir < 0) {
			// If the slowing-down acceleration would be greater than the
			// normal acceleration, use the larger acceleration
			acc = dir * reqAcc; // New acceleration
			// Accelerate up to the maximum velocity
		} else if (vel < maxVelocity / speedFactor) {
			acc = dir * normalAcceleration; // New acceleration
		} else {
			// We have reached maximum speed and there is no need to slow down
			acc = 0;
		}
		return acc;
	}
}
