/*
 * id() and text() return sentenceId and text, the same values as the properties.
 */
package tts

/**
 * One sentence for TtsController: [sentenceId] is also the utterance id that TextToSpeech reports
 * back with the start, done and error callbacks.
 */
data class SpeechRequest(val sentenceId: Int, val text: String) {
  fun id(): Int = sentenceId

  fun text(): String = text
}
