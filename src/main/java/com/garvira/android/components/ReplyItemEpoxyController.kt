package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner

import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.UserReport
import com.garvira.android.ui.base.BaseEpoxyController

class `ReplyItem$EpoxyController`(
    val owner: LifecycleOwner,
    val replies: List<AnnotationReply>,
    private val sessionId: String?,
    private val userReport: UserReport?,
    private val onReplyClick: ((replyId: String) -> Unit)?
) : BaseEpoxyController() {

    override fun buildModels() {
        // Builds one model per reply, in list order. An empty list builds no models.
        replies.forEach {
            val model = ReplyItemModel(
                owner,
                it,
                sessionId,
                userReport
            )
            // The handler may be null. It is passed to every model as it stands.
            model.onReplyClick(onReplyClick)
            model.addTo(this)
        }
    }
}
