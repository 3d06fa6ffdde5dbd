package brilato.records

/**
 * What identifies a user's face. Virtual users get an empty one.
 */
class Faceprint : Record()
