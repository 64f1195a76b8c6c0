/*
 * Builds a book's about screen as a list of Epoxy models from app state. Props.fromState picks the
 * form, its first author and whether readers, other books by that author and recommendations
 * exist. buildModels turns those props into sections, each made of a spacer, a titled header and a
 * cell. The details text is put together by buildDescriptionText from optional form fields, and
 * LinkSpanFactory makes the source line's link open its URL. A Context must be assigned before
 * models are built for a loaded form.
 */
package com.garvira.android.features.book

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.CharacterStyle
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.ActionLabel
import com.garvira.android.components.BookStripCell
import com.garvira.android.components.FormData
import com.garvira.android.components.KeyedDataCell
import com.garvira.android.components.PrimaryButtonCell2
import com.garvira.android.components.ReadersSource
import com.garvira.android.components.ResumeReadingSource
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextCellData
import com.garvira.android.components.UserAvatarStripCell
import com.garvira.android.components.UserAvatarStripData
import com.garvira.android.extensions.formatIsbn
import com.garvira.android.extensions.openAuthor
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.markup.getMarkupText as getRichString
import com.garvira.android.R
import app.core.RichTextHelper
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * formId picks the form out of state and is also passed to the readers, author-books and
 * recommendations sources.
 */
internal class BookAboutEpoxyController(owner: LifecycleOwner,
                                       val formId: String
) : BaseConnectedEpoxyController<BookAboutEpoxyController.Props>(owner) {

    /**
     * Must be set before buildModels runs with a non-null form, because buildDescriptionText
     * throws IllegalStateException while it is null.
     */
    var context: Context? = null

    /**
     * Called by the readers header's view-all action; while null, that tap does nothing.
     */
    var onViewAllReadersClicked: (() -> Unit)? = null

    // ---------------------------------------------------------------------------------------------
    //  Controller Interface
    // ---------------------------------------------------------------------------------------------

    override fun mapStateToProps(state: AppState): Props = Props.fromState(state, formId)

    /**
     * Adds one rich-text line for each field that is present, in a fixed order: pages, source URL,
     * publisher, year, language, ISBN. The lines are joined with newlines. The result is empty
     * when no field qualifies, and buildModels then skips the details section.
     */
    private fun buildDescriptionText(form: Form): CharSequence {
        val context = context ?: throw IllegalStateException()

        val richTextHelper = RichTextHelper(context)

        val lines = mutableListOf<CharSequence>()

        // A page count of zero or less adds no line; for example, 0 pages is skipped, while 250 is
        // passed as the Int 250.
        form.extents?.pages?.let { pageCount ->
            if (pageCount.toInt() >= 1) {
                lines.add(
                    context.getRichString(
                        R.string.book_describer_pages_count,
                        richTextHelper, pageCount.toInt()
                    )
                )
            }
        }

        // This line uses LinkSpanFactory instead of the shared helper so its link opens sourceUrl.
        // Unlike publisher, language and ISBN, the URL is not checked for blankness.
        form.article?.source?.let { sourceUrl ->
            lines.add(
                context.getRichString(
                    R.string.book_describer_source_url,
                    LinkSpanFactory(context, sourceUrl), sourceUrl
                )
            )
        }

        form.publisher?.takeIf(String::isNotBlank)?.let { publisherName ->
            lines.add(
                context.getRichString(
                    R.string.book_describer_publisher,
                    richTextHelper, publisherName
                )
            )
        }

        // Only the year is shown. GregorianCalendar() uses the device's default time zone, so an
        // instant near midnight on New Year can show a different year than in UTC.
        form.publicationDate?.let { epochDate ->
            val calendar = GregorianCalendar()
            calendar.time = epochDate.date
            lines.add(
                context.getRichString(
                    R.string.book_describer_publication_date,
                    richTextHelper, calendar.get(Calendar.YEAR)
                )
            )
        }

        // The tag is turned into a language name in the device's locale; for example, "fr" shows
        // as "French" on an English device.
        form.language?.takeIf(String::isNotBlank)?.let { languageTag ->
            val name = Locale.forLanguageTag(languageTag).getDisplayLanguage(Locale.getDefault())
            lines.add(
                context.getRichString(
                    R.string.book_describer_language_label,
                    richTextHelper, name
                )
            )
        }

        form.isbn?.takeIf(String::isNotBlank)?.let { isbn ->
            lines.add(
                context.getRichString(
                    R.string.book_page_describer_isbn,
                    richTextHelper, isbn.formatIsbn()
                )
            )
        }

        val descriptionBuilder = SpannableStringBuilder()
        // A newline goes in only before lines after the first, so the text has no leading or
        // trailing break.
        lines.forEach { line ->
            if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("\n")
            descriptionBuilder.append(line)
        }

        return descriptionBuilder
    }

    /**
     * Sections appear in a fixed order: synopsis, details, about the author, readers, the author's
     * other books, recommendations. Each is added only when its data is present, and each model
     * gets its own string key.
     */
    override fun buildModels() {
        val props = props

        props.form?.description?.takeIf(String::isNotBlank)?.let { description ->
            SpacerModel("ResumeSpacer", 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.Data(
                    titleResId = R.string.book_page_about_synopsis_title
                )
            ).addTo(this)
            // The synopsis is stored as HTML and parsed with flags 0 before display.
            KeyedDataCell(
                "ResumeText", TextCellData(
                    text = HtmlCompat.fromHtml(description, 0),
                    textFontResId = R.font.body,
                    textColorId = R.color.textColor1
                )
            ).addTo(this)
        }

        props.form?.let {
            // buildDescriptionText runs only when a form is loaded, so a missing form never
            // reaches its Context check.
            buildDescriptionText(it).takeIf(CharSequence::isNotEmpty)?.let { description ->
                SpacerModel("DescriptionSpacer", 16f).addTo(this)
                SectionMedium.SectionMediumModel(
                    SectionMedium.Data(
                        titleResId = R.string.book_page_describer_title
                    )
                ).addTo(this)
                KeyedDataCell(
                    "DescriptionText", TextCellData(
                        text = description,
                        textColorId = R.color.textColor1
                    )
                ).addTo(this)
            }
        }

        val firstAuthor = props.firstAuthor
        run {
            // return@run leaves only this block, so the sections after it are still built when the
            // author has no biography.
            val map = firstAuthor?.biography ?: return@run
            val languageCode = Locale.getDefault().language
            // ensure that none of them are null, and that they would not be blank if used
            val biography = (
                map[languageCode]?.takeIf { it.isNotBlank() }
                    ?: map["en"]?.takeIf { it.isNotBlank() }
                    ?: map.keys.firstOrNull()?.let { map[it] }?.takeIf { it.isNotBlank() }
            ) ?: return@run

            SpacerModel("AboutAuthorSpacer", 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.Data(
                    titleResId = R.string.book_page_about_about_the_author_title,
                    avatarImageUrl = firstAuthor.image
                )
            ).addTo(this)

            // The biography is cut to five lines with an ellipsis; the read-more button below
            // opens the full About tab.
            KeyedDataCell(
                "AboutAuthorText", TextCellData(
                    text = HtmlCompat.fromHtml(biography, 0),
                    textFontResId = R.font.body,
                    textColorId = R.color.textColor1,
                    maxLines = 5,
                    truncateAt = TextUtils.TruncateAt.END
                )
            ).addTo(this)

            PrimaryButtonCell2(
                "AuthorReadMore", ActionLabel(
                    labelTextResId = R.string.global_label_read_more,
                    onClick = { context ->
                        context.openAuthor(firstAuthor.id, AuthorFragment.TabType.ABOUT)
                    }
                )
            ).addTo(this)
        }


        // The flag is nullable; null, meaning no reader list in state, is treated the same as
        // false.
        if (props.hasReaders == true) {
            SpacerModel("ReadersSpacer", 16f).addTo(this)

            SectionMedium.SectionMediumModel(
                SectionMedium.Data(
                    titleResId = R.string.book_page_about_readers_title,
                    moreButtonTitleResId = R.string.global_action_view_all
                ).apply {
                    action = {
                        onViewAllReadersClicked?.invoke()
                    }
                }
            ).addTo(this)

            // The current user's id is prepended when signed in; listOfNotNull gives an empty list
            // otherwise.
            UserAvatarStripCell(
                owner, UserAvatarStripData(
                    ReadersSource.BookReaders(
                        formId = formId,
                        prependProfileIds = listOfNotNull(props.currentUserId)
                    )
                )
            ).addTo(this)
        }

        if (props.firstAuthor != null) {
            if (props.firstAuthorHasOtherBooks == true) {
                // The id is copied to a local so the header's click lambda captures a non-null
                // value.
                val authorId = props.firstAuthor.id
                SpacerModel("AuthorBooksSpacer", 16f).addTo(this)

                SectionMedium.SectionMediumModel(
                    SectionMedium.Data(
                        titleResId = R.string.book_page_about_author_books_title,
                        moreButtonTitleResId = R.string.global_action_view_all
                    ).apply {
                        action = { context ->
                            context.openAuthor(authorId, AuthorFragment.TabType.BOOKS)
                        }
                    }
                ).addTo(this)

                // BooksByAuthor gets the author id and a list holding only the current formId.
                BookStripCell(
                    owner, FormData(
                        ResumeReadingSource.BooksByAuthor(
                            authorId,
                            listOf(formId)
                        )
                    )
                ).addTo(this)
            }
        }

        if (props.hasRecommendations == true) {
            SpacerModel("RecommendationsSpacer", 16f).addTo(this)

            SectionMedium.SectionMediumModel(
                SectionMedium.Data(
                    titleResId = R.string.book_page_about_related_title
                )
            ).addTo(this)

            BookStripCell(
                owner, FormData(
                    ResumeReadingSource.FormRecommendations(
                        formId
                    )
                )
            ).addTo(this)
        }
    }

    /**
     * Every field is nullable, so a partly loaded state still maps. As a data class, props compare
     * by value.
     */
    data class Props(
            val currentUserId: String?,
            val form: Form?,
            val firstAuthor: Author?,
            val firstAuthorHasOtherBooks: Boolean?,
            val hasReaders: Boolean?,
            val hasRecommendations: Boolean?
    ) {
        companion object {
            fun fromState(state: AppState, formId: String): Props {
                val form = state.forms.objects[formId]

                val authors = state.authors.authors

                // Only the form's first author is looked up; firstAuthor is null when the form,
                // its author list or a matching entry is missing.
                val firstAuthor = authors[form?.authors?.firstOrNull()?.id]

                // True only when the author's form list holds something besides this form; for
                // example, [A, B] with formId A gives true, and [A] gives false. It is null when
                // the author or list is absent.
                val firstAuthorOtherBooks = state.authors.authorForms[firstAuthor?.id]
                        ?.items
                        ?.minus(formId)
                        ?.isNotEmpty()

                // The signed-in user is removed first, so a book whose only reader is the current
                // user yields false.
                val readers = state.forms.readers[formId]
                        ?.minus(state.auth.id)
                        ?.isNotEmpty()

                // An empty list gives false, and no entry gives null; buildModels treats both as
                // no section.
                val recommendations = state.forms.recommendations[formId]
                        ?.isNotEmpty()

                return Props(
                        currentUserId = state.auth.id,
                        form = form,
                        firstAuthor = firstAuthor,
                        firstAuthorHasOtherBooks = firstAuthorOtherBooks,
                        hasReaders = readers,
                        hasRecommendations = recommendations
                )
            }
        }
    }

    /**
     * Extends the shared rich-text helper so one link id opens the URL given to the constructor.
     */
    class LinkSpanFactory(context: Context,
                          private val link: String
    ) : RichTextHelper(context) {

        /**
         * Returns a new lambda on each call. The id "source" opens link with ACTION_VIEW, and any
         * other id is passed to the base class handler, fetched at tap time.
         */
        override fun getLinkHandler(): ((String) -> Unit)? {
            return { linkId: String ->
                if (linkId == "source") {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    super.getLinkHandler()?.invoke(linkId)
                }
            }
        }

        /**
         * Ignores linkId and returns a single span that only sets the paint colour to textColor.
         */
        override fun getLinkSpans(linkId: String): MutableList<Any> {
            return mutableListOf(object : CharacterStyle() {
                override fun updateDrawState(tp: TextPaint?) {
                    // updateDrawState may receive a null TextPaint here, so the colour is set only
                    // when one is given.
                    if (tp != null) {
                        tp.color = textColor
                    }
                }
            })
        }
    }
}
