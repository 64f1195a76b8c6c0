/*
 * Speaks a list of SpeechRequest objects through an Android TextToSpeech engine and reports
 * progress to a SentenceListener. speak() stores the batch, language and listener, then queues
 * every request at once, or creates an engine and leaves queuing to the init callback. The
 * progress listener maps each utterance id back to a request and posts start, done and error work
 * to the main thread. Shared state is guarded by the controller's monitor, and release() clears
 * everything, so the next speak() starts a fresh engine.
 */
package tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.core.AppComponent
import com.garvira.android.flux.actions.FeedbackAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.core.Logger
import java.util.Locale

class TtsController(private val context: Context) : AppComponent {
  private var engine: TextToSpeech? = null
  /**
   * Set only by a successful init callback. applyLanguage does nothing while it is false, so the
   * language is first applied in onEngineInit.
   */
  private var ready: Boolean = false
  /**
   * The current batch. speak() replaces it and release() empties it, and onDone compares list
   * identity to detect a newer batch.
   */
  private var sentences: List<SpeechRequest> = emptyList()
  /**
   * The request the engine last reported as started. Done and error callbacks for any other id are
   * ignored.
   */
  private var currentSentence: SpeechRequest? = null
  private var callback: SentenceListener? = null
  private var language: Locale? = null
  private val initListener = TextToSpeech.OnInitListener { onEngineInit(it) }
  private val utteranceListener = object : UtteranceProgressListener() {
    override fun onDone(utteranceId: String?) {
      synchronized(this@TtsController) {
        // Utterance ids are request ids that speakSentence wrote as strings, so toInt parses them
        // back. An id that is not in the current batch returns early.
        val sentence: SpeechRequest = sentences.firstOrNull { (utteranceId != null) && (it.id() == utteranceId.toInt()) }
          ?: return
        if ((currentSentence == null) || (sentence.id() != currentSentence?.id())) return
        currentSentence = null
        val listener: SentenceListener? = callback
        if (listener != null) {
          // Both values are captured under the lock, because the coroutine runs later, when
          // speak() or release() may have replaced the list.
          val isLastSentence: Boolean = sentence == sentences.last()
          val batch: List<SpeechRequest> = sentences
          GlobalScope.launch(Dispatchers.Main) {
            listener.onSentenceDone(sentence)
            // Shut the engine down once the last queued sentence has been spoken.
            // A batch started by a later speak() is left playing.
            if (isLastSentence) synchronized(this@TtsController) { if (sentences === batch) release() }
          }
        }
      }
    }

    override fun onStart(utteranceId: String?) {
      synchronized(this@TtsController) {
        val sentence: SpeechRequest? = sentences.firstOrNull { (utteranceId != null) && (it.id() == utteranceId.toInt()) }
        // Set even when the id matches no request. It then becomes null, and later done or error
        // callbacks are ignored.
        currentSentence = sentence
        val listener: SentenceListener? = callback
        if ((sentence != null) && (listener != null)) {
          GlobalScope.launch(Dispatchers.Main) {
            listener.onSentenceStart(sentence)
          }
        }
      }
    }

    override fun onError(utteranceId: String?) {
      eventReporter.logError("tts utterance error")
      synchronized(this@TtsController) {
        val sentence: SpeechRequest = sentences.firstOrNull { (utteranceId != null) && (it.id() == utteranceId.toInt()) }
          ?: return
        if ((currentSentence == null) || (sentence.id() != currentSentence?.id())) return
        currentSentence = null
        // The dialog and release happen only while a listener is registered. Without one, the
        // error is only logged.
        if (callback != null) {
          GlobalScope.launch(Dispatchers.Main) {
            showErrorDialog()
            release()
          }
        }
      }
    }

    // Same handling as the one-argument overload, with the engine's error code added to the log.
    override fun onError(utteranceId: String?, errorCode: Int) {
      eventReporter.logError("tts utterance error", metadata = mapOf("code" to "$errorCode"))
      synchronized(this@TtsController) {
        val sentence: SpeechRequest = sentences.firstOrNull { (utteranceId != null) && (it.id() == utteranceId.toInt()) }
          ?: return
        if ((currentSentence == null) || (sentence.id() != currentSentence?.id())) return
        currentSentence = null
        if (callback != null) {
          GlobalScope.launch(Dispatchers.Main) {
            showErrorDialog()
            release()
          }
        }
      }
    }
  }

  private fun initEngine() {
    // Reuses an existing engine. A new one is created only after release() or a failed init has
    // cleared the field.
    if (engine != null) return
    Logger.log("Initializing TTS")
    // Initialization is asynchronous: onEngineInit runs later and queues whatever batch is stored
    // at that time.
    engine = TextToSpeech(context, initListener)

    val status: Int = engine!!.setOnUtteranceProgressListener(utteranceListener)
    if (status != TextToSpeech.SUCCESS)
      eventReporter.logError("tts utterance listener error")
  }

  private fun onEngineInit(status: Int) {
    synchronized(this@TtsController) {
      if (status == TextToSpeech.SUCCESS) {
        Logger.log("TTS initialized")
        ready = true
        // Passes true only here, so the missing-data and unsupported-language dialogs appear only
        // when a new engine starts. Later speak() calls only log.
        applyLanguage(true)
        sentences.forEach { speakSentence(it) }
      } else {
        eventReporter.logError("tts init error")
        showErrorDialog()
        // Drops the failed engine and clears the pending batch and listener, so the next speak()
        // tries a new engine.
        engine = null
        sentences = emptyList()
        callback = null
      }
    }
  }

  @Synchronized
  fun speak(sentences: List<SpeechRequest>, language: Locale, callback: SentenceListener? = null) {
    this.sentences = sentences
    this.language = language
    this.callback = callback
    // An empty list acts as a stop request: release() halts speech and frees the engine.
    if (sentences.isEmpty()) {
      release()
    } else if (engine == null) {
      // The sentences are queued once the engine reports it is initialized.
      initEngine()
    } else {
      applyLanguage()
      // QUEUE_ADD appends after anything still queued from an earlier batch. Old utterances whose
      // ids are not in the new list are then ignored by the progress listener.
      sentences.forEach { speakSentence(it) }
    }
  }

  private fun speakSentence(sentence: SpeechRequest) {
    val tts: TextToSpeech = engine ?: return
    Logger.log("Enqueuing TTS sentence: %d, \"%s\"", sentence.id(), sentence.text())
    // The utterance id is the request id as a string, which the progress callbacks parse back to
    // match requests.
    val params: HashMap<String, String> = hashMapOf("utteranceId" to sentence.id().toString())
    val status: Int = tts.speak(sentence.text(), TextToSpeech.QUEUE_ADD, params)
    // A failed enqueue is only logged, and the request stays in the batch.
    if (status != TextToSpeech.SUCCESS) {
      eventReporter.logError("tts speak error")
    }
  }

  @Synchronized
  fun release() {
    // stop() discards queued utterances before shutdown() frees the engine. Every field is then
    // reset, so late callbacks find no matching request.
    engine?.stop()
    engine?.shutdown()
    engine = null
    ready = false
    sentences = emptyList()
    callback = null
    currentSentence = null
  }

  @Synchronized
  fun isSpeaking(): Boolean = engine?.isSpeaking ?: false

  private fun applyLanguage(showDialog: Boolean = false) {
    val tts: TextToSpeech = engine ?: return
    if (!ready) return
    val language: Locale = language ?: return
    // Skips setLanguage when the engine already uses this locale.
    if (language.equals(tts.language)) return
    when (val status: Int = tts.setLanguage(language)) {
      TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> {
      }
      // The language is available, but not the requested country.
      TextToSpeech.LANG_AVAILABLE -> {
        eventReporter.logInfo("tts lang country unavailable", metadata = mapOf("lang" to "$language"))
      }
      // The language and country are available, but not the requested variant.
      TextToSpeech.LANG_COUNTRY_AVAILABLE -> {
        eventReporter.logInfo("tts lang variant unavailable", metadata = mapOf("lang" to "$language"))
      }
      TextToSpeech.LANG_MISSING_DATA -> {
        eventReporter.logInfo("tts missing lang data", metadata = mapOf("lang" to "$language"))
        if (showDialog) {
          store.dispatch(FeedbackAction.ShowDialog(InstallDataDialogProvider))
        }
      }
      TextToSpeech.LANG_NOT_SUPPORTED -> {
        eventReporter.logInfo("tts lang unsupported", metadata = mapOf("lang" to "$language"))
        if (showDialog) {
          store.dispatch(FeedbackAction.ShowDialog(UnsupportedLanguageDialogProvider))
        }
      }
      else -> {
        // Any status not handled above is logged with its raw value.
        eventReporter.logError("tts lang error", metadata = mapOf("lang" to "$language", "status" to "$status"))
        if (showDialog) {
          showErrorDialog()
        }
      }
    }
  }

  private fun showErrorDialog() {
    store.dispatch(FeedbackAction.ShowDialog(TtsErrorDialogProvider))
  }
}
