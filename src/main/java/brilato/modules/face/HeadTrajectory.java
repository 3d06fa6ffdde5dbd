package brilato.modules.face;

/**
 * The model for a single animated degree of freedom.
 */
public class HeadTrajectory {

    /**
     * The current trajectory of the dimension, null if there is no trajectory
     */
    protected Trajectory trajectory = null;
    /**
     * The name of the dimension
     */
    public final String name;
    /**
     * The current offset for the dimension
     */
    private Float offset = 0f;

    /**
     * Constructs an empty {@link HeadTrajectory} with the given {@link NeckMotion}
     * @param dimension The dimension
     */
    public HeadTrajectory(NeckMotion dimension) {
        this.name = dimension.name();
    }

    /**
     * Whether the dimension is currently being animated by a {@link Trajectory}
     * @return True if it is the case, false otherwise
     */
    public boolean isRunning() {
        // A trajectory with null or empty values counts as not running.
        return trajectory != null && trajectory.values != null && !trajectory.values.isEmpty();
    }

    /**
     * Updates the value of the dimension
     */
    public void update() {
        if (isRunning()) {
            offset = trajectory.values.get(0);
            // A persistent trajectory never removes its last value, so the dimension holds that
            // offset until the trajectory is replaced.
            if (!trajectory.isPersistent() || trajectory.size() != 1) {
                trajectory.values.remove(0);
            }
        }
    }

    /**
     * Gets the dimensions value
     * @return The value
     */
    public Float getOffset() {
        // When not running this reports 0 even though the field keeps the last value.
        return isRunning() ? offset : 0f;
    }
}
