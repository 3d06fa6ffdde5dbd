package brilato.util

import java.util.LinkedList

/**
 * Filter that use the median operator to filter out outliners
 *
 * @property maxWidth Length of the buffer
 */
class AccordionFilter<T: Comparable<T>>(val maxWidth: Int, var lastKnownValue : T, val ignoredValue: T, val returnFunction : ((AccordionFilter<T>) -> T)? = null) {

    private val valueQueue = LinkedList<T>()

    /**
     * Get value from filter
     *
     * @return Calculated value or last known value if filter is empty
     */
    fun getValue() : T {
        return if (valueQueue.isEmpty()){
            lastKnownValue
        } else if ( returnFunction == null ) {
            calculateMedian()
        } else {
            returnFunction.invoke(this)
        }
    }

    /**
     * Add value to filter
     *
     * @param value New value
     */
    fun add(value : T?) {
        // Null or ignoredValue counts as a missing sample: nothing is stored and the window
        // shrinks by its oldest value.
        if (value != null && value != ignoredValue) {
            valueQueue.add(value)
            if (valueQueue.size > maxWidth){
                valueQueue.removeFirst()
            }
        } else if (!valueQueue.isEmpty()){
            if (valueQueue.size == 1) {
                // Keep the final value before emptying, so getValue still answers after a run of
                // missing samples.
                lastKnownValue = valueQueue.first
                valueQueue.clear()
            } else {
                valueQueue.removeFirst()
            }
        }
    }

    /**
     * Calculate median value of filter
     *
     * @return Median value
     */
    fun calculateMedian() : T {
        // Even sizes pick the upper middle: [1, 3, 5, 7] gives 5.
        return valueQueue.sorted()[valueQueue.size / 2]
    }

}
