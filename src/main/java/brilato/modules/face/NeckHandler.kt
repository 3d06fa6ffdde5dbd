/*
 * Reads and writes the neck servo properties file and drives the neck through a servo coordinator
 * built when the handler is constructed. Construction runs the overridable initializeNeck, which
 * loads the properties, optionally sets the shared roll scale, and creates the coordinator from
 * three virtual servos. The pose and gesture methods all delegate to that coordinator, so they
 * need it to be set first.
 */
package brilato.modules.face

import brilato.records.Record
import brilato.records.Rotation
import brilato.util.CommonUtils
import brilato.util.FurhatUtil
import brilato.util.Utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties

open class NeckHandler {
  private var servoCoordinator: ServoCoordinator? = null
  companion object {
    private val logger = CommonUtils.getLogger(NeckHandler::class.java)
    private val NECK_PROPERTIES_FILE = File(FurhatUtil.getRootDir(), "properties/neck.properties")

    /**
     * Missing parent folders are created first; any write error is logged and not rethrown, so
     * callers cannot tell whether the save succeeded.
     */
    fun saveNeckProperties(properties: String){
      try{
        if(!NECK_PROPERTIES_FILE.parentFile.exists())
          NECK_PROPERTIES_FILE.parentFile.mkdirs()
        Utils.writeTextFile(NECK_PROPERTIES_FILE, properties)
      }
      catch (e: IOException){
        logger.error("Problem saving neck.properties")
      }

    }

    /**
     * A missing file yields defaults only; a read error returns whatever was loaded so far without
     * adding defaults.
     */
    fun getNeckProperties(): Properties{
      var readprops = Properties()
      if(NECK_PROPERTIES_FILE.exists()){
        try{
          FileInputStream(NECK_PROPERTIES_FILE).use { readprops.load(it) }
        }
        catch (e: IOException){
          logger.error("Problem reading neck.properties")
          return readprops
        }
      }

      return addDefaultValues(readprops)
    }

    /**
     * putIfAbsent keeps values from the file and fills only missing keys. Each servo takes its
     * center before id is incremented, so pan gets center 2048 and id 1, tilt gets 1024 and id 2,
     * and tilt2 gets 3072 and id 3.
     */
    private fun addDefaultValues(readprops: Properties): Properties {
      var id = 1
      val defaultCenters = intArrayOf(2048, 1024, 3072)
      val motorsToInitialize = arrayOf("pan", "tilt", "tilt2")
      for(servo in motorsToInitialize){
        readprops.putIfAbsent("$servo.center", defaultCenters.get(id-1).toString())
        readprops.putIfAbsent("$servo.id", (id++).toString())
        readprops.putIfAbsent("$servo.type", "MX")
        readprops.putIfAbsent("$servo.min", (-20).toString())
        readprops.putIfAbsent("$servo.max", 20.toString())
        readprops.putIfAbsent("$servo.speed", 40.toString())
      }

      return readprops
    }
  }

  /**
   * These getters rely on initializeNeck having set the coordinator; with no coordinator the
   * non-null assertion throws.
   */
  open fun getTargetNeckTilt(): Double{
    return servoCoordinator?.targetNeckTilt!!
  }

  open fun getTargetNeckPan(): Double{
    return servoCoordinator?.targetNeckPan!!
  }

  open fun getNeckRotation(): Rotation {
    val x = servoCoordinator?.tiltAngle!!
    val y = servoCoordinator?.panAngle!!
    val z = servoCoordinator?.rollAngle!!
    return Rotation(x, y, z)
  }

  open fun doTiltGesture(newTrajComputed: Trajectory) {
    servoCoordinator!!.doTiltGesture(newTrajComputed);
  }

  open fun doPanGesture(newTrajComputed: Trajectory) {
    servoCoordinator!!.doPanGesture(newTrajComputed)
  }

  /**
   * Does nothing when no coordinator exists, unlike the getters and gesture methods.
   */
  open fun setTargetAngle(pan:Double, tilt:Double, roll:Double, speed:Double, calculateSpline : Boolean) {
    if(servoCoordinator != null)
      servoCoordinator?.setTargetAngle(pan, tilt, roll, speed);
  }

  init {
      initializeNeck()
  }

  protected open fun initializeNeck(){
    val neckParams= Record.fromProperties(getNeckProperties())

    // Set tilt roll scale if it is configured
    if(neckParams.has("tilt:rollScale"))
      // The roll scale lives on the ServoCoordinator companion, so it is set before the
      // coordinator is built and applies to every coordinator instance.
      ServoCoordinator.rollScale= neckParams.getDouble("tilt:rollScale")!!

    val pan= VirtualServo()
    val tilt= VirtualServo()
    servoCoordinator = ServoCoordinator(pan, tilt, VirtualServo())
  }

}
