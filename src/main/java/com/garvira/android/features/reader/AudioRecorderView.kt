/*
 * Shows either the audio annotation UI or the recording UI, depending on the audio content held in
 * the app store. attachToOwner subscribes to the store, which maps AppState through
 * Props.fromState into render, and keeps the host MotionLayout that the render paths animate and
 * constrain. render swaps a fragment into the container whose id is this view's own id, or removes
 * the fragments and hides the view. Both fragments receive the single recorder created in
 * prepareRecorder. release ends the subscription and releases that recorder.
 */
package com.garvira.android.features.reader

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.LifecycleOwner
import app.audio.AudioContentFragment
import app.audio.AudioRecordingFragment
import app.audio.ElapsedMediaRecorder
import app.audio.RecordingDisplay
import app.core.AppComponent
import com.garvira.android.R.anim as Anims
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.id as Ids
import com.garvira.android.extensions.supportFragmentManager
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import java.io.IOException
import app.core.Logger

class AudioRecorderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {

    private var storeSubscription: StoreConnection? = null
    private var recorder: ElapsedMediaRecorder? = null
    private var hostLayout: MotionLayout? = null
    private var annotationFragment: AudioContentFragment? = null
    private var recordingFragment: AudioRecordingFragment? = null

    /**
     * Any earlier subscription is terminated first, so that repeated calls do not leave two
     * connections rendering into this view.
     */
    fun attachToOwner(owner: LifecycleOwner, hostLayout: MotionLayout) {
        storeSubscription?.terminate()
        storeSubscription = store.connect(owner, { Props.fromState(it) }, ::render)
        this.hostLayout = hostLayout
    }

    /**
     * The recorder field is set back to null only by the onRecordingReleased callback in
     * prepareRecorder.
     */
    fun release() {
        storeSubscription?.terminate()
        recorder?.release()
        storeSubscription = null
        hostLayout = null
    }

    /**
     * States not listed fall into the empty branch and leave the view as it is.
     */
    private fun render(props: Props, prevProps: Props?) {
        when (props.audioContent?.state) {
            AudioContent.State.ASKING_FOR_RECORD, AudioContent.State.RECORDED -> showAnnotationFragment(props)
            AudioContent.State.RECORDING -> showRecordingFragment(props)
            AudioContent.State.ASKING_FOR_PERMISSION, null -> hideAudio()
            else -> {
            }
        }
    }

    private fun showAnnotationFragment(props: Props) {
        visibility = View.VISIBLE
        hostLayout?.visibility = View.VISIBLE
        // Clears the listener installed by showRecordingFragment, so that finishing a transition
        // here does not switch the background to the recording drawable.
        hostLayout?.setTransitionListener(null)

        updateConstraints(props)
        setBackgroundResource(Drawables.audioAnnotationBackground)

        val filename = props.audioContent?.filename

        // When a recorded file exists, the host animates back to its start state. Without a file,
        // the progress jumps to 0 and a fresh slide-in plays, with any running animation cancelled
        // first.
        if (filename != null) {
            hostLayout?.transitionToStart()
        } else {
            hostLayout?.progress = 0F
            animation?.cancel()
            startAnimation(AnimationUtils.loadAnimation(context, Anims.slideIn))
        }

        // Elevate the audio fragment
        val dimension = resources.getDimension(Dimens.elevation)
        elevation = dimension
        val newFragment = AudioContentFragment()
        newFragment.setRecorder(recorder)
        // commitAllowingStateLoss avoids an exception if the state is already saved, but the
        // transaction can be lost on restore. The fragment reference is kept so that hideAudio can
        // remove it.
        context.supportFragmentManager.beginTransaction()
            .replace(id, newFragment)
            .commitAllowingStateLoss()
        annotationFragment = newFragment
    }

    private fun showRecordingFragment(props: Props) {
        prepareRecorder(props)
        visibility = View.VISIBLE
        hostLayout?.visibility = View.VISIBLE
        hostLayout?.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(motionLayout: MotionLayout?, i: Int, i1: Int) {

            }

            override fun onTransitionChange(
                motionLayout: MotionLayout?,
                i: Int,
                i1: Int,
                v: Float
            ) {

            }

            // The background changes to the recording drawable only once the motion transition
            // completes.
            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                setBackgroundResource(Drawables.audioRecordingBackground)
            }

            override fun onTransitionTrigger(
                motionLayout: MotionLayout?,
                triggerId: Int,
                b: Boolean,
                v: Float
            ) {

            }
        })
        hostLayout?.transitionToEnd()

        updateConstraints(props)

        // Turn off the elevation of the audio fragment
        elevation = 0F
        val newFragment = AudioRecordingFragment()
        newFragment.setRecorder(recorder)
        context.supportFragmentManager.beginTransaction()
            .replace(id, newFragment)
            .commitAllowingStateLoss()
        recordingFragment = newFragment
    }

    /**
     * Each fragment is removed in its own transaction. This view becomes GONE, but the host
     * becomes INVISIBLE, so the host keeps its layout space.
     */
    private fun hideAudio() {
        annotationFragment?.let {
            context.supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
        recordingFragment?.let {
            context.supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
        annotationFragment = null
        recordingFragment = null

        visibility = View.GONE
        hostLayout?.visibility = View.INVISIBLE
    }

    private fun prepareRecorder(props: Props) {
        // A recorder is created only when none exists and the content has no filename yet, so a
        // recorded clip never starts a new recording.
        if (recorder == null && props.audioContent?.filename == null) {
            val newRecorder = ElapsedMediaRecorder(object : RecordingDisplay(null) {
                override fun onRecordingReleased() {
                    super.onRecordingReleased()
                    recorder = null
                }

                override fun onRecordingResumed() {
                    super.onRecordingResumed()
                    showRecordingFragment(props)
                    store.dispatch(AudioActions.SetAudioContentState(AudioContent.State.RECORDING))
                }

            })
            try {
                newRecorder.prepare()
            } catch (e: IOException) {
                // A prepare failure is logged and the recorder is released without starting.
                Logger.error("prepare() failed")
                newRecorder.release()
                return
            }
            newRecorder.start()
            recorder = newRecorder
        }
    }

    /**
     * Both constraint sets get the same bias, so the placement holds at either end of the motion
     * transition.
     */
    private fun updateConstraints(props: Props) {
        hostLayout?.getConstraintSet(Ids.annotationConstraints)?.apply {
            applyVerticalBias(this, props)
        }

        hostLayout?.getConstraintSet(Ids.recordingConstraints)?.apply {
            applyVerticalBias(this, props)
        }
    }

    /**
     * Places the view away from the selection. For example, with a host 1000 px tall, a selection
     * top of 300 is below 500 and gives bias 1, which puts the view at the bottom, while a top of
     * 700 gives bias 0, which puts it at the top. Content that is not an annotation, or has no
     * selection, counts as top 0 and goes to the bottom. The half height uses integer division, so
     * 1001 px gives 500.
     */
    private fun applyVerticalBias(constraintSet: ConstraintSet, props: Props) {
        hostLayout?.let { hostLayout ->
            val rect = (props.audioContent as? AudioContent.Annotation)?.selection?.boundingRect
            val top = rect?.top ?: 0F
            if (top < hostLayout.height / 2) {
                constraintSet.setVerticalBias(id, 1F)
            } else {
                constraintSet.setVerticalBias(id, 0F)
            }
        }
    }

    data class Props(val audioContent: AudioContent? = null) {
        companion object {
            /**
             * Props reads only the nested audio content from AppState, so render sees nothing else
             * from the store.
             */
            fun fromState(state: AppState): Props {
                return Props(
                    state.audioContent.audioContent
                )
            }
        }
    }
}
