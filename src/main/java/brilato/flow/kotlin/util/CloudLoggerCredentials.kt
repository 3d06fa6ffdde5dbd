package brilato.flow.kotlin.util

/**
 * What a client sends to have recognizer logs uploaded to an S3 bucket.
 */
class CloudLoggerCredentials(
    var accessKey: String? = null,
    var secretKey: String? = null,
    /** AWS region name of the bucket, e.g. "eu-west-1" */
    var region: String? = null,
    var bucket: String? = null
)
