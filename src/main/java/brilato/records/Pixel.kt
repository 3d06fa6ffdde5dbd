package brilato.records

/**
 * One LED colour, each channel from 0 to 255.
 */
class Pixel(var red: Int = 0, var green: Int = 0, var blue: Int = 0) : Record()
