package brilato.records

/**
 * A user the robot knows about, real or virtual.
 */
class User : Record() {

    var id: String = ""

    val head = Head()

    var faceprint: Faceprint? = null

    /** True for users added by events rather than seen by a camera. */
    var isVirtual: Boolean = false

    companion object {
        /** The user id used when no one is being attended to. */
        const val NOBODY_ID = "nobody"
    }
}
