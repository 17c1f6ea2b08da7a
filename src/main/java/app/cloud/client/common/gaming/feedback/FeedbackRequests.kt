package app.cloud.client.common.gaming.feedback

import app.cloud.client.common.service.api.upload.TokenResponse
import com.netease.android.cloudgame.network.SimpleHttp

/** Posts one feedback form. */
class FeedbackRequest(url: String) : SimpleHttp.Request(url)

/** Asks for a fresh upload token. */
class UploadTokenRequest(url: String) : SimpleHttp.JsonRequest<TokenResponse>(url)
