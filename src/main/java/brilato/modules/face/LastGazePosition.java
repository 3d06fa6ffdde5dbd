package brilato.modules.face;

public class LastGazePosition {

    //threshold on the squared gaze distance above which an update is needed
    private static final double MAX_EPSILON_SQUARED = 0.01;
    private double lastGazePan = 0.0;
    private double lastGazeRoll = 0.0;
    private double lastGazeTilt = 0.0;
    /**
     * Starts at 0, so updateOnLastDistance is false until updateDistance has run.
     */
    private double lastDistanceSqr;

    public void update(double gazePan, double gazeTilt, double gazeRoll) {
        this.lastGazePan = gazePan;
        this.lastGazeRoll = gazeRoll;
        this.lastGazeTilt = gazeTilt;
    }

    public void updateDistance(double gazePan, double gazeTilt, double gazeRoll) {
        // Squared distance from the values stored by update(), e.g. a pan change of 0.1 alone
        // gives 0.01, which is not above the threshold.
        this.lastDistanceSqr = Math.pow(gazePan-lastGazePan, 2) + Math.pow(gazeRoll - lastGazeRoll, 2) + Math
                .pow(gazeTilt-lastGazeTilt, 2);
    }

    public boolean updateOnLastDistance() {
        return (this.lastDistanceSqr > MAX_EPSILON_SQUARED);
    }
}
