package brilato.records

/**
 * The credentials of a cloud voice service (Amazon Polly's access key and secret).
 */
class SynthesizerAuthDetails : Record() {

    var key: String? = null

    var secret: String? = null
}
