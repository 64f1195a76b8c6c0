/*
 * Feeds a list of book ids to PinnedBookViewHolder cells. setBooks swaps in a new list and redraws
 * every row, and a recycled cell is unbound before it is reused.
 */
package app.eltevia

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

class PinnedBookAdapter(
    private val owner: LifecycleOwner,
    private var books: List<String>,
    private val isCurrentUser: Boolean
) : RecyclerView.Adapter<PinnedBookViewHolder>()
{

    override fun getItemCount(): Int
    {
        // The current user always gets 5 rows, so with 3 books the last 2 rows are empty slots.
        return if(isCurrentUser)
            5
        else
            books.size
    }


    override fun onBindViewHolder(holder: PinnedBookViewHolder, position: Int)
    {
        // Rows past the end of the list get an empty id, which marks the cell as a free slot.
        holder.bind(if(position < books.size) books[position] else "")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinnedBookViewHolder
    {
        return PinnedBookViewHolder(owner, parent, isCurrentUser)
    }

    override fun onViewRecycled(holder: PinnedBookViewHolder)
    {
        holder.unbind()
        super.onViewRecycled(holder)
    }

    fun setBooks(newBooks: List<String>)
    {
        books = newBooks
        notifyDataSetChanged()
    }
}
