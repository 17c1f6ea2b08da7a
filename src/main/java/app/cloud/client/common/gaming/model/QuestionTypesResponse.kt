/*
 * A Gson model of the "question_types" list, which stays null when that field is absent.
 */
package app.cloud.client.common.gaming.model

import com.google.gson.annotations.SerializedName

class QuestionTypesResponse {
    @SerializedName("question_types")
    var questionTypes: List<String>? = null
}
