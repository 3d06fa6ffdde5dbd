package brilato.util

/**
 * Aligns two word sequences at the least cost of edits turning [p1] into [p2]: a kept word costs
 * nothing, a replaced or deleted word 1, an inserted word (one of p2 only) insertionCost(w).
 * Words are compared ignoring case.
 */
open class EditDistance(private val p1: Array<String>, private val p2: Array<String>) {

    /**
     * For each word of p2, the index of the p1 word it is aligned with; for an inserted word, the
     * index of the last p1 word before it (-1 if none).
     */
    private val p2toP1: IntArray by lazy { align() }

    protected open fun insertionCost(w: String): Float = 1f

    private fun substitutionCost(a: String, b: String): Float = if (a.equals(b, ignoreCase = true)) 0f else 1f

    /**
     * @return for the word at [index] in p2, the position it is aligned to in p1 (see [p2toP1])
     */
    fun mapP2toP1(index: Int): Int = p2toP1[index]

    private fun align(): IntArray {
        // cost[i][j]: the least cost of turning the first i words of p1 into the first j of p2.
        val cost = Array(p1.size + 1) { FloatArray(p2.size + 1) }
        for (i in 1..p1.size) cost[i][0] = cost[i - 1][0] + DELETION_COST
        for (j in 1..p2.size) cost[0][j] = cost[0][j - 1] + insertionCost(p2[j - 1])
        for (i in 1..p1.size) {
            for (j in 1..p2.size) {
                cost[i][j] = minOf(
                    cost[i - 1][j - 1] + substitutionCost(p1[i - 1], p2[j - 1]),
                    cost[i - 1][j] + DELETION_COST,
                    cost[i][j - 1] + insertionCost(p2[j - 1])
                )
            }
        }
        // Back from the end, preferring a kept or replaced word, then a deletion, then an insertion.
        val map = IntArray(p2.size)
        var i = p1.size
        var j = p2.size
        while (j > 0) {
            if (i > 0 && cost[i][j] == cost[i - 1][j - 1] + substitutionCost(p1[i - 1], p2[j - 1])) {
                map[--j] = --i
            } else if (i > 0 && cost[i][j] == cost[i - 1][j] + DELETION_COST) {
                i--
            } else {
                map[--j] = i - 1
            }
        }
        return map
    }

    companion object {
        private const val DELETION_COST = 1f
    }
}
