/*
 * Supplies a one-row list whose only row binds the author id given at construction to an
 * AuthorBioViewHolder.
 */
package com.garvira.android.features.author.controllers

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class AuthorBioAdapter(private val authorId : String) : RecyclerView.Adapter<AuthorBioViewHolder>() {

    override fun getItemCount() = 1

    override fun onViewRecycled(holder: AuthorBioViewHolder) {
        // Clears the bio text before the view is reused, so a stale biography does not show.
        holder.unbind()
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: AuthorBioViewHolder, position: Int) {
        holder.bind(authorId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AuthorBioViewHolder(parent)
}
