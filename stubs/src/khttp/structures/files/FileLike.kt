// Stand-in for khttp (a Kotlin HTTP library that no registry serves): a named file's contents,
// as the code builds it.
package khttp.structures.files

class FileLike(val name: String, val contents: ByteArray)
