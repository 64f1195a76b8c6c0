/*
 * Callbacks that TtsController posts on the main thread as each queued request starts and
 * finishes.
 */
package tts

interface SentenceListener {
  fun onSentenceDone(sentence: SpeechRequest)
  fun onSentenceStart(sentence: SpeechRequest)
}
