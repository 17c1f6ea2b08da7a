package app.cloud.client.common.gaming.model

/** A picked photo: its file path and upload state (0 uploading, 2 uploaded, 3 failed). */
class PhotoItem(var path: String, var state: Int, var progress: Int)
