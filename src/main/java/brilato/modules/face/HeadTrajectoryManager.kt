/*
 * Keeps one HeadTrajectory per neck axis: tilt, pan and roll. A trajectory is assigned to the axis
 * whose name matches its param. updateMotions advances all three axes together, and getOffset
 * reads the current offset of one axis.
 */
package brilato.modules.face

import brilato.util.CommonUtils

class HeadTrajectoryManager {
    private val tiltMotion = HeadTrajectory(NeckMotion.NECK_TILT)
    private val panMotion = HeadTrajectory(NeckMotion.NECK_PAN)
    private val rollMotion = HeadTrajectory(NeckMotion.NECK_ROLL)
    private val motions = listOf(tiltMotion, panMotion, rollMotion)

    private val logger = CommonUtils.getLogger(HeadTrajectoryManager::class.java)

    fun isRunning(): Boolean {
        // True while any of the three axes is still running.
        return tiltMotion.isRunning() || panMotion.isRunning() || rollMotion.isRunning()
    }

    fun setMotion(trajectory: Trajectory) {
        for (motion in motions) {
            // A trajectory whose param matches no axis name is silently ignored; a matching one
            // replaces whatever trajectory that axis held.
            if (motion.name == trajectory.param) {
                motion.trajectory = trajectory
            }
        }
    }

    fun stopMotions() {
        for (motion in motions) {
            // Clears all three axes at once.
            motion.trajectory = null
        }
    }

    fun updateMotions() {
        motions.forEach { it.update() }
    }

    fun getOffset(neckMotion: NeckMotion): Float {
        return when (neckMotion) {
            NeckMotion.NECK_TILT -> tiltMotion.offset
            NeckMotion.NECK_PAN -> panMotion.offset
            NeckMotion.NECK_ROLL -> rollMotion.offset
        }
    }

}
