/*
 * Names the three neck axes, and each name labels a head trajectory.
 */
package brilato.modules.face;

public enum NeckMotion {
    NECK_TILT, NECK_PAN, NECK_ROLL
}
