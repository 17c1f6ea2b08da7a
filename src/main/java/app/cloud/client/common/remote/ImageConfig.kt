package app.cloud.client.common.remote

/** Where images of one kind are stored: a bucket and its public or private scene. */
class ImageConfig(val bucket: String, val scene: String) {
    companion object {
        fun obtain(bucket: String, private: Boolean) = ImageConfig(bucket, if (private) "private" else "public")
    }
}
