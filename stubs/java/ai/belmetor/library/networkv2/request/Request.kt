// Stand-in for the host SDK's request model.
package ai.belmetor.library.networkv2.request

import ai.belmetor.library.model.State

class RequestParameter(val key: String?, val value: Any?)

class FileToUpload(val key: String, val name: String, val filePath: String, val fileType: String?)

class Request private constructor(
    val endpoint: String,
    val method: String,
    val headers: List<RequestParameter>,
    val parameters: List<RequestParameter>,
    val fileToUpload: FileToUpload?,
) {
    interface Callbacks<T, E> {
        fun onSucceeded(response: T)

        fun onFailed(error: E)
    }

    class Builder {
        private var endpoint = ""
        private var method = "GET"
        private val headers = ArrayList<RequestParameter>()
        private val parameters = ArrayList<RequestParameter>()
        private var fileToUpload: FileToUpload? = null

        /** A path relative to the backend's base URL, as [endpoint]. */
        fun url(url: String) = endpoint(url)

        fun endpoint(endpoint: String) = apply { this.endpoint = endpoint }

        fun method(method: String) = apply { this.method = method }

        /** The host would add its own uuid header; the plug-in asks for none. */
        fun hasUuid(hasUuid: Boolean) = this

        /** The host picks its encoding by type; here NetworkManager's request type decides. */
        fun type(type: Int) = this

        fun addHeader(header: RequestParameter) = apply { headers += header }

        fun addParameter(parameter: RequestParameter) = apply { parameters += parameter }

        fun fileToUpload(file: FileToUpload) = apply { fileToUpload = file }

        fun build() = Request(endpoint, method, headers, parameters, fileToUpload)
    }
}

/** The host takes the app token from the state; this stand-in's backend needs none. */
fun Request.Builder.getTokenFromState(state: State?): Request.Builder = this
