package brilato.util

import java.util.ArrayDeque
import java.util.Queue

/**
 * Filter that use the median operator to filter out outliners
 *
 * @property length Length of the buffer
 */
class MedianFilter(private val length: Int) {

    private val orderOfArrival: Queue<Int> = ArrayDeque<Int>(length)
    private val sorted: MutableList<Int> = mutableListOf()

    fun getSortedElements(): List<Int> {
        return sorted.toList()
    }

    fun getElementsByOrderOfArrival(): List<Int> {
        return orderOfArrival.toList()
    }

    fun getSize(): Int = sorted.size

    /**
     * Get median value of the filter
     *
     * @return Median value or 0 if empty
     */
    fun getMedian(): Int {
        // Even sizes pick the upper middle: [2, 4, 6, 8] gives 6.
        return if (getSize() > 0) sorted.get(sorted.size / 2) else 0
    }

    /**
     * Add a value to the filter
     *
     * @param value Value to add
     */
    fun add(value: Int) {
        orderOfArrival.add(value)
        val insertionPoint = sorted.binarySearch(value)
        // binarySearch returns -(insertion point) - 1 for an absent value, so this keeps sorted
        // ascending; an equal value lands beside its match.
        sorted.add(if (insertionPoint < 0) -(insertionPoint + 1) else insertionPoint, value)
        if (orderOfArrival.size > length) {
            // Evicts the oldest arrival. Removing by value may take a different but equal element,
            // which leaves the same sorted contents. Both collections hold the same values, at
            // most length of them.
            sorted.remove(orderOfArrival.poll())
        }
    }

    /**
     * Check if filter is empty
     *
     * @return True or false
     */
    fun isEmpty(): Boolean {
        return (sorted.isEmpty() && orderOfArrival.isEmpty());
    }

    /**
     * Check if filter is not empty
     *
     * @return True or false
     */
    fun isNotEmpty(): Boolean {
        return (sorted.isNotEmpty() && orderOfArrival.isNotEmpty());
    }

    /**
     * Add values to the filter
     *
     * @param values Values to add, in order of arrival
     */
    fun add(vararg values: Int) {
        values.forEach(this::add)
    }

    /**
     * Clears the filter
     */
    fun clear() {
        sorted.clear()
        orderOfArrival.clear()
    }

    override fun toString(): String {
        return orderOfArrival.toString() + "->" + sorted
    }

}
