package app.cloud.client.common.gaming.databinding

import com.netease.android.cloudgame.commonui.view.IconButton

/** The views of gaming_mobile_faq_question_type_item: the button is the root. */
class GamingMobileFaqQuestionTypeItemBinding(val root: IconButton, val gamingMobileFaqQuestionTypeItem: IconButton)
