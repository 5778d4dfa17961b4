// Stand-in for the host SDK's attachment model.
package ai.belmetor.library.model

class Attachment {
    enum class Type { AUDIO, VISUAL_USER_STEPS }

    var name: String? = null
    var localPath: String? = null
    var type: Type? = null
    var duration: String? = null
    var fileType: String? = null
    var isEncrypted = false
}
