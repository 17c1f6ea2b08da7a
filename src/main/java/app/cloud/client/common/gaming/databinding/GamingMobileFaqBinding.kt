package app.cloud.client.common.gaming.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.netease.android.cloudgame.commonui.view.CountPromptEditText
import com.netease.android.cloudgame.commonui.view.LoaderLayout
import com.netease.android.cloudgame.gaming.view.HideKeyBoardConstraintLayout

/** The views of gaming_mobile_faq. */
class GamingMobileFaqBinding(
    val root: HideKeyBoardConstraintLayout,
    val gamingFeedbackHistory: TextView,
    val gamingFeedbackHistoryRed: View,
    val gamingMobileFaqBack: ImageView,
    val gamingMobileFaqBtn: Button,
    val gamingMobileFaqEdit1: CountPromptEditText,
    val gamingMobileFaqEdit2: CountPromptEditText,
    val gamingMobileFaqLoaderLayout: LoaderLayout,
    val gamingMobileFaqPortraitGap: View,
    val gamingMobileFaqRvPhotos: RecyclerView,
    val gamingMobileFaqRvQuestionType: RecyclerView,
    val gamingMobileFaqUploadPhoto: ImageView,
    val noneUseId1: ConstraintLayout,
    val titleTv: TextView,
)
