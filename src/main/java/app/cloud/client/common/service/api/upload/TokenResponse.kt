/*
 * The parsed upload-token answer; token stays null unless the response sets it.
 */
package app.cloud.client.common.service.api.upload

class TokenResponse {
    var token: String? = null
}
