// Stand-in for khttp (a Kotlin HTTP library that no registry serves): the response of a request,
// with the members the code reads.
package khttp.responses

class Response(val statusCode: Int, val content: ByteArray)
