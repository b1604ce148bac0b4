/*
 * Feeds a RecyclerView with episode cards. submit replaces the whole list and season label and
 * clears the stored focus. Each bind fills the title and meta text and paints the card through
 * FocusDrawables. Focus and click listeners pass the holder's current position to the two
 * callbacks given at construction. Focus changes switch the card between the idle and focused
 * backgrounds and title colours of the shared theme.
 */
package com.jalnodex.androidtv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.SeriesEpisode

class EpisodeCardAdapter(
    private val theme: BrandTheme,
    private val onFocused: (Int) -> Unit,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<EpisodeCardAdapter.Holder>() {

    private val items = mutableListOf<SeriesEpisode>()
    private var seasonLabel: String = ""
    /**
     * -1 means no card has gained focus since the last submit.
     */
    private var focusedIndex: Int = -1

    /**
     * Season "0" gets its own label; any other value is prefixed, so "3" becomes "Temporada 3".
     * The full notifyDataSetChanged redraws every card with the new label.
     */
    fun submit(data: List<SeriesEpisode>, season: String) {
        items.clear(); items.addAll(data)
        seasonLabel = if (season == "0") "Especiais" else "Temporada $season"
        focusedIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Returns null instead of throwing for an out-of-range index, e.g. index 5 on a four-item
     * list.
     */
    fun getItem(index: Int): SeriesEpisode? = items.getOrNull(index)
    fun itemCountSafe(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_episode_card, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val dp = holder.itemView.resources.displayMetrics.density
        val ep = items[position]
        // A blank title falls back to a one-based number, so position 0 shows "Episodio 1"; the
        // meta line uses the same numbering.
        holder.title.text = ep.title.ifBlank { "Episodio ${position + 1}" }
        holder.meta.text = "$seasonLabel  ·  Ep ${position + 1}"

        // Every bind starts with the idle look, including a recycled view that was focused before.
        paint(holder, dp, false)

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
            if (hasFocus) {
                focusedIndex = pos
                onFocused(pos)
            }
            paint(holder, dp, hasFocus)
        }
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
    }

    private fun paint(holder: Holder, dp: Float, focused: Boolean) {
        FocusDrawables.applyPanelRow(
            holder.itemView, theme, dp,
            if (focused) FocusDrawables.RowMode.FOCUSED else FocusDrawables.RowMode.IDLE,
            radiusDp = 12f
        )
        holder.title.setTextColor(if (focused) theme.panelTextActive() else theme.panelTextIdle())
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtEpisodeTitle)
        val meta: TextView = view.findViewById(R.id.txtEpisodeMeta)
    }
}
