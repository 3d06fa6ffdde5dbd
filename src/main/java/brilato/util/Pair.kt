package brilato.util

/**
 * Two values, as Java code builds and reads them (new Pair<>(a, b), getFirst()).
 */
data class Pair<A, B>(val first: A, val second: B)
