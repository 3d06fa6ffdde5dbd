package brilato.audio

import brilato.util.CommonUtils
import brilato.util.PropertiesFile

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine

/**
 * The audio output device that speech is played on, chosen by name among the Java Sound mixers
 * that can give a SourceDataLine.
 */
object Speaker {

    private val logger = CommonUtils.getLogger(Speaker::class.java)

    /**
     * The device in use. Only replaced by setDevice and verifiedMixerUpdate, so SoundPlayer can
     * tell a change of device by identity.
     */
    @Volatile
    private var currentInfo: Mixer.Info? = null

    /**
     * Every mixer that can play sound, in Java Sound's order.
     */
    @JvmStatic
    fun getAudioOutputDevices(): List<Mixer.Info> {
        return AudioSystem.getMixerInfo().filter {
            AudioSystem.getMixer(it).isLineSupported(DataLine.Info(SourceDataLine::class.java, null))
        }
    }

    @JvmStatic
    fun getAudioOutputDeviceNames(): List<String> = getAudioOutputDevices().map { it.name }

    /**
     * The first output device, which is the one Java Sound itself plays on when given no mixer;
     * "" when there is no output device at all.
     */
    fun getDefaultDevice(): String = getAudioOutputDevices().firstOrNull()?.name ?: ""

    fun getCurrentInfo(): Mixer.Info = currentInfo ?: getAudioOutputDevices().first().also { currentInfo = it }

    /**
     * The name of the device in use; before one is chosen, the default device's.
     */
    @JvmStatic
    fun getDeviceName(): String = currentInfo?.name ?: getDefaultDevice()

    fun hasDevice(name: String?): Boolean = getAudioOutputDeviceNames().contains(name)

    /**
     * Uses the output device with this name; an unknown name or null selects the default device.
     */
    fun setDevice(name: String?) {
        val devices = getAudioOutputDevices()
        currentInfo = devices.firstOrNull { it.name == name } ?: devices.firstOrNull().also {
            logger.warn("No audio output device named $name, using ${it?.name}")
        }
    }

    /**
     * True when the stored device is missing or not among the present devices.
     */
    fun arePropertiesInvalid(props: PropertiesFile, key: String): Boolean = !hasDevice(props.getString(key))

    /**
     * Called with the new device list when it has changed: the device in use is looked up again
     * by name, and if it is gone the default device (the first in the list) is used.
     */
    @JvmStatic
    fun verifiedMixerUpdate(devices: List<Mixer.Info>) {
        val name = currentInfo?.name
        currentInfo = devices.firstOrNull { it.name == name } ?: devices.firstOrNull()?.also {
            if (name != null) logger.warn("Audio output device $name is gone, using ${it.name}")
        }
    }
}
