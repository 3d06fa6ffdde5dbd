package brilato.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import java.io.File

object CommonUtils {

    @JvmStatic
    fun getLogger(type: Class<*>): Logger = LogManager.getLogger(type)

    /**
     * A folder under the root folder for what the program writes, e.g. "logs/<session>". It is
     * not created here.
     */
    @JvmStatic
    fun getAppDataDir(sub: String): File = FurhatUtil.getRootDir(sub)
}
