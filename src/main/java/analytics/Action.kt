/*
 * Defines a sealed analytics action whose only subtype, MetadataAction, pairs an event name with
 * an optional metadata map, with equality and hashing over both fields. Its factory builds a "Set
 * Reading Context" event by first writing a label for the reading context, then merging any
 * metadata from the form found in app state, then the context's own metadata.
 */
package analytics

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

sealed class Action {
    abstract val name: String
    abstract val metadata: Map<String, Any?>?

    fun resolveName(): String {
        // The when needs no else branch because MetadataAction is the only subclass; adding
        // another makes this fail to compile until it is handled.
        return when (this) {
            is MetadataAction -> name
        }
    }

    class MetadataAction(override val name: String, override val metadata: Map<String, Any?>? = null) : Action() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MetadataAction) return false

            if (name != other.name) return false
            if (metadata != other.metadata) return false

            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            // A null metadata map hashes as 0, which agrees with equals treating two null maps as
            // equal.
            result = 31 * result + (metadata?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Action(name=$name, metadata=$metadata)"
        }

        companion object {
            fun create(formId: String, readingContext: ReadingContext, state: AppState): MetadataAction {
                return MetadataAction(
                        name = "Set Reading Context",
                        metadata = mutableMapOf<String, Any?>().also {
                            it["context"] = when (readingContext) {
                                is ReadingContext.Everybody -> "Everybody"
                                is ReadingContext.Friends -> "Friends"
                                is ReadingContext.Me -> "Me"
                                is ReadingContext.Group -> "Reading Group"
                                is ReadingContext.Course -> "Course"
                                is ReadingContext.School -> "School"
                                is ReadingContext.Unknown -> "Unknown"
                            }
                            // A form id missing from state, or a form with no metadata, adds
                            // nothing; otherwise form entries can overwrite the "context" label if
                            // they share its key.
                            state.forms.objects[formId]?.let { form ->
                                form.metadata()?.let { metadata ->
                                    it.putAll(metadata)
                                }
                            }
                            // Merged last, so the context's own metadata wins over both the label
                            // and any form entries with the same keys.
                            it.putAll(readingContext.metadata(state))
                        })
            }
        }
    }
}
