/*
 * Builds Picasso requests for form covers and other images by passing the URL and a pixel
 * dimension from the app context's resources to ImageUrls. Form variants use the form's
 * imageUrlOrDefault. Width-based loads serve full images, and smallest-side loads serve
 * thumbnails. The CoverImages object and the top-level and extension functions after it all
 * delegate to loadFormImage or loadImageUrl.
 */
package com.garvira.android.extensions

import com.garvira.android.models.Form

import app.image.ImageUrls

import com.garvira.android.R.dimen as Dimens

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

fun Picasso.loadFormImage(form: Form): RequestCreator {
    return loadImageUrl(form.imageUrlOrDefault)
}

/**
 * getDimensionPixelOffset truncates to whole pixels, while the thumbnail loads use
 * getDimensionPixelSize, which rounds and keeps a nonzero size at least one pixel.
 */
fun Picasso.loadImageUrl(urlString: String): RequestCreator {
    return load(ImageUrls.withWidth(urlString,
            getAppContext().resources.getDimensionPixelOffset(Dimens.image_width)))
}

fun Picasso.loadFormThumbnail(form: Form): RequestCreator {
    return loadThumbnailUrl(form.imageUrlOrDefault)
}

fun Picasso.loadThumbnailUrl(urlString: String): RequestCreator {
    return load(ImageUrls.withSmallestSide(urlString,
            getAppContext().resources.getDimensionPixelSize(Dimens.thumbnail_size)))
}

fun Picasso.loadSmallThumbnailUrl(urlString: String): RequestCreator {
    return load(ImageUrls.withSmallestSide(urlString,
            getAppContext().resources.getDimensionPixelSize(Dimens.small_thumbnail_size)))
}

/**
 * The cover requests above, under the names their callers use.
 */
object CoverImages {
    fun load(imageLoader: Picasso, form: Form): RequestCreator = imageLoader.loadFormImage(form)
    fun load(imageLoader: Picasso, urlString: String): RequestCreator = imageLoader.loadImageUrl(urlString)
    fun create(imageLoader: Picasso, form: Form): RequestCreator = imageLoader.loadFormImage(form)
    fun forForm(imageLoader: Picasso, form: Form): RequestCreator = imageLoader.loadFormImage(form)
    fun forUrl(imageLoader: Picasso, urlString: String): RequestCreator = imageLoader.loadImageUrl(urlString)
    fun coverRequest(imageLoader: Picasso, form: Form): RequestCreator = imageLoader.loadFormImage(form)
}

fun coverRequest(imageLoader: Picasso, form: Form): RequestCreator = imageLoader.loadFormImage(form)

/**
 * JvmName keeps this top-level function apart from the String loadCover extension below, since
 * both would otherwise compile to the same static JVM signature.
 */
@JvmName("loadCoverUrl") fun loadCover(imageLoader: Picasso, urlString: String): RequestCreator = imageLoader.loadImageUrl(urlString)

fun Picasso.loadCover(form: Form): RequestCreator = loadFormImage(form)

fun Picasso.loadCover(urlString: String): RequestCreator = loadImageUrl(urlString)

fun Picasso.loadImage(urlString: String): RequestCreator = loadImageUrl(urlString)

fun Picasso.load(form: Form): RequestCreator = loadFormImage(form)
