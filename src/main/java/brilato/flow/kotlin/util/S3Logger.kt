/*
 * Implements CloudLogger with the AWS SDK: the constructor builds one S3 client from the
 * credentials, and each upload is a single putObject call.
 */
package brilato.flow.kotlin.util

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder

import java.io.File

/**
 * Uploads log files to the credentials' bucket, each as "<session>/<file name>".
 */
class S3Logger(private val creds: CloudLoggerCredentials) : CloudLogger {

    /**
     * Built once per logger, so the region and keys stay fixed for the logger's lifetime.
     */
    private val client: AmazonS3 = AmazonS3ClientBuilder.standard()
            .withRegion(creds.region)
            .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials(creds.accessKey, creds.secretKey)))
            .build()

    override fun upload(file: File, sessionName: String) {
        client.putObject(creds.bucket, "$sessionName/${file.name}", file)
    }
}
