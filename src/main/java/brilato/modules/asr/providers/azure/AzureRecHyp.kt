package brilato.modules.asr.providers.azure

import brilato.records.RecHyp

import java.util.StringJoiner

/**
 * Recognition hypothesis whose text is built from space-joined segments; assigning the text has no effect.
 */
class AzureRecHyp(text: String = "", conf: Float = 0f): RecHyp(text, conf){
    override var text: String
        get() = stringJoiner.toString()
        set(value) {}
    internal val stringJoiner = StringJoiner(" ")

    /**
     * An empty constructor text still counts as a segment, so later segments start with a space.
     */
    init {
        stringJoiner.add(text)
    }
}
