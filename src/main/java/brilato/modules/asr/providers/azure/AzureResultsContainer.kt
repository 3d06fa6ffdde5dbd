/*
 * Accumulates a stream of detailed JSON recognition results into running values: each update folds
 * the top hypothesis confidence into a running mean, appends that hypothesis's masked text to the
 * joiner, replaces the language and merges the n-best list. The companion's fetch helpers read
 * fields from the JSON and return 0f, an empty string, an empty list or null when a JSONException
 * occurs. callsToUpdate is the shared count that every running average divides by.
 */
package brilato.modules.asr.providers.azure

import brilato.util.BadLanguageException
import brilato.util.CommonUtils
import brilato.util.Language
import org.apache.logging.log4j.Logger
import org.json.JSONObject
import java.util.StringJoiner

/**
 * Class to keep track of the latest streamed results and
 * fetch important values such as confidence, averaged over the received results.
 *
 * Method [update()][update] accepts the detailed json results of a recognition
 * and incorporates data from them.
 *
 * @param confidence The calculated average confidence
 * @param textCollector Collection (burst-buffer) of text which was given in the streamed response. Used for streaming recognized text.
 *
 */

data class AzureResultsContainer(var confidence: Float = 0f, var textCollector: StringJoiner = StringJoiner(" ")) {
    /**
     * Its length is fixed by the first non-empty n-best list received; later lists only update
     * these entries.
     */
    val nbest: MutableList<AzureRecHyp> = mutableListOf()
    /**
     * Number of results merged so far; serves as the weight of the old average.
     */
    var callsToUpdate = 0
    var lastInterim = ""
    var language: Language? = null


    fun update(newAzureResults: JSONObject) {
        // On the first call callsToUpdate is 0, so the result is just the new confidence:
        // (0*0+x)/1 = x.
        confidence = calculateStreamingAverage(confidence, fetchConfidenceFromJson(newAzureResults), callsToUpdate)
        textCollector.add(fetchMaskedITN(newAzureResults))
        // Overwritten on every call, so a result without a usable PrimaryLanguage resets this to
        // null.
        language = fetchPrimaryLanguage(newAzureResults)
        val newNbest = fetchNBestList(newAzureResults)

        when (nbest.isEmpty()) {
            true -> nbest.addAll(newNbest)
            false -> updateNbest(newNbest)
        }
        // Incremented last so the averages above weigh the old value by the count of earlier
        // results only.
        callsToUpdate += 1
    }

    fun updateNbest(newNbest: List<AzureRecHyp>) {
        // Nothing to merge when the result carried no n-best list
        if (newNbest.isEmpty()) return
        for (index in nbest.indices) {
            // Extra new hypotheses are ignored, and short lists reuse their last entry: with 3
            // stored and 2 new, index 2 takes newNbest[1].
            val newRecHyp: AzureRecHyp = newNbest.getOrNull(index) ?: newNbest.last()
            nbest[index].conf = calculateStreamingAverage(nbest[index].conf, newRecHyp.conf, callsToUpdate)
            nbest[index].stringJoiner.add(newRecHyp.text)
        }
    }

    fun updateLanguageFromJsonObject(jsonObject: JSONObject){
       language = fetchPrimaryLanguage(jsonObject)
    }

    companion object{

        val logger: Logger = CommonUtils.getLogger(AzureResultsContainer::class.java)

        /**
         * Incremental mean: with an old average of 0.8 over 2 values and a new value of 0.5, the
         * result is (1.6+0.5)/3 = 0.7.
         */
        fun calculateStreamingAverage(oldAverage: Float, newValue: Float, values: Int): Float {
            return (oldAverage * values + newValue) / (values + 1)
        }

        fun fetchConfidenceFromJson(jsonObject: JSONObject): Float {
            return try {
                // Only the first NBest entry, the top hypothesis, counts toward the container's
                // confidence.
                jsonObject.getJSONArray("NBest").getJSONObject(0).getFloat("Confidence")
            } catch (jsonException: org.json.JSONException) {
                logger.warn("Failed to fech float field 'Confidence', using 0f. Problematic json is $jsonObject")
                0f
            }
        }

        fun fetchMaskedITN(jsonObject: JSONObject): String {

            return try {
                jsonObject.getJSONArray("NBest").getJSONObject(0).getString("MaskedITN")
            } catch (jsonException: org.json.JSONException) {
                logger.warn("Could not fetch confidence score from detailed json result : $jsonObject")
                ""
            }
        }

        fun fetchNBestList(jsonObject: JSONObject): List<AzureRecHyp> {
            return try {
                // A JSONException from any single entry discards the whole list rather than just
                // that entry.
                val nbest = jsonObject.getJSONArray("NBest")
                val hypotheses = mutableListOf<AzureRecHyp>()
                for (i in 0..<nbest.length()) {
                    val alternative = nbest.getJSONObject(i)
                    hypotheses.add(
                        AzureRecHyp(
                            alternative.getString("MaskedITN"),
                            alternative.getFloat("Confidence")
                        )
                    )

                }
                hypotheses
            } catch (jsonException: org.json.JSONException) {
                logger.warn("Could not fetch nbestList from detailed json result : $jsonObject")
                mutableListOf()
            }
        }

        fun fetchPrimaryLanguage(jsonObject: JSONObject): Language? {
            return try {
                val primaryLanguage = jsonObject
                    .getJSONObject("PrimaryLanguage")

                // Only JSONException is caught below, so a non-string value here is not turned
                // into null.
                val languageCode = primaryLanguage.get("Language") as String
                parseLanguageCode(languageCode)

            } catch (jsonException: org.json.JSONException) {
                //TODO warn: throws exceptions unnecessarily for the case where the field isn't present
                null
            }
        }

        private fun parseLanguageCode(languageCode: String) : Language? {
            return try {
                // A code the Language constructor rejects yields null, so update still completes.
                Language(languageCode)
            } catch (ble: BadLanguageException){
                logger.debug("Could not fetch PrimaryLanguage, bad language code ($languageCode).")
                null
            }
        }
    }
}
