/*
 * Shows episodes to continue watching as RecyclerView rows with a cover, series title, meta line
 * and a progress bar whose percentage comes from the caller's progressPercent function. Unlike the
 * channel list, it tracks only a focused index. submit and clearFocusVisual reset that index,
 * focus changes move it, and the row that lost it is repainted through notifyItemChanged. Focus
 * and click events reach the caller as adapter positions.
 */
package com.jalnodex.androidtv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContinueEpisode

class ContinueEpisodeAdapter(
    private val theme: BrandTheme,
    private val onFocused: (index: Int) -> Unit,
    private val onClick: (index: Int) -> Unit,
    private val progressPercent: (ContinueEpisode) -> Int
) : RecyclerView.Adapter<ContinueEpisodeAdapter.Holder>() {

    private val items = mutableListOf<ContinueEpisode>()
    /**
     * -1 means no row has focus.
     */
    private var focusedIndex = -1

    fun submit(data: List<ContinueEpisode>) {
        items.clear()
        items.addAll(data)
        // Focus is reset because old positions may not exist in the new list.
        focusedIndex = -1
        notifyDataSetChanged()
    }

    fun getItem(index: Int): ContinueEpisode? = items.getOrNull(index)

    fun clearFocusVisual() {
        val old = focusedIndex
        focusedIndex = -1
        // The old row is rebound only if its index is still valid, so -1 or a shrunk list notifies
        // nothing.
        if (old in items.indices) notifyItemChanged(old)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_continue_episode, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ep = items[position]
        val density = holder.itemView.resources.displayMetrics.density

        // A blank series name falls back to the word Serie.
        holder.title.text = ep.seriesName.ifBlank { "Serie" }
        holder.meta.text = ep.metaLine()

        if (ep.seriesCover.isNotBlank()) {
            holder.thumb.load(ep.seriesCover) { crossfade(true) }
        } else {
            holder.thumb.setImageDrawable(null)
        }

        // The caller's value is clamped to 0..100, so 130 shows 100% and -5 hides the bar.
        val pct = progressPercent(ep).coerceIn(0, 100)
        if (pct > 0) {
            holder.pct.text = "$pct%"
            holder.progressTrack.setVisibility(View.VISIBLE)
            // Ancho del fill según el %; se mide tras el layout del track
            holder.progressTrack.post {
                val trackW = holder.progressTrack.width
                // The fill width is truncated to whole pixels: a 301 px track at 33% gives 99.33,
                // so 99 px.
                val fillW = (trackW * pct / 100f).toInt()
                val lp = holder.progressFill.layoutParams as FrameLayout.LayoutParams
                lp.width = fillW
                holder.progressFill.layoutParams = lp
            }
        } else {
            holder.pct.text = ""
            // Zero progress clears the text and removes the track from layout with GONE.
            holder.progressTrack.setVisibility(View.GONE)
        }

        holder.root.nextFocusLeftId = View.NO_ID
        holder.root.nextFocusRightId = View.NO_ID

        // A row is highlighted if its position is the stored focus or if its root view currently
        // holds focus.
        paint(holder, density, highlighted = position == focusedIndex || holder.root.isFocused)

        holder.root.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            // The position is read when the event fires; NO_POSITION means the holder is unbound
            // and the event is dropped. The density used here is the value captured at bind.
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
            if (hasFocus) {
                val prev = focusedIndex
                focusedIndex = pos
                // The previously focused row is rebound so it loses its highlight, while this row
                // is painted in place.
                if (prev != -1 && prev != pos) notifyItemChanged(prev)
                paint(holder, density, highlighted = true)
                onFocused(pos)
            } else {
                // The index is cleared only if it still points at this row.
                if (focusedIndex == pos) focusedIndex = -1
                paint(holder, density, highlighted = false)
            }
        }

        holder.root.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            // Taps on an unbound holder are ignored.
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
    }

    private fun paint(holder: Holder, density: Float, highlighted: Boolean) {
        val mode = if (highlighted) FocusDrawables.RowMode.FOCUSED else FocusDrawables.RowMode.IDLE
        FocusDrawables.applyPanelRow(holder.root, theme, density, mode)
        val tc = if (highlighted) theme.panelTextActive() else theme.panelTextIdle()
        holder.title.setTextColor(tc)
        // When not highlighted, the meta line uses the home idle colour, unlike the title and
        // percent, which use the panel idle colour; highlighted rows use the active colour for all
        // three.
        holder.meta.setTextColor(if (highlighted) theme.panelTextActive() else theme.homeTextIdle())
        holder.pct.setTextColor(tc)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Views are looked up once per created holder, including the track and fill that the progress
     * bar resizes.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.rowRoot)
        val thumb: ImageView = view.findViewById(R.id.imgThumb)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val meta: TextView = view.findViewById(R.id.txtMeta)
        val pct: TextView = view.findViewById(R.id.txtPct)
        val progressTrack: FrameLayout = view.findViewById(R.id.progressTrack)
        val progressFill: View = view.findViewById(R.id.progressFill)
    }
}
