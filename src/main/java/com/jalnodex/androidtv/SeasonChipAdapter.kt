/*
 * Shows a row of season chips whose labels come from season-number strings, and tracks one
 * selected chip and the last focused chip. `submit` replaces the list, clamps the selection and
 * clears focus. Each bound chip gets focus and click listeners that report the adapter position
 * through `onFocused` and `onClick`. `paint` restyles a chip from its focus and selection state.
 * Selection and focus changes repaint only the affected rows instead of the whole list.
 */
package com.jalnodex.androidtv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalnodex.androidtv.data.BrandTheme

/**
 * Tiras horizontais de selecao de temporada, desenhadas como paineis focaveis.
 */
class SeasonChipAdapter(
    private val theme: BrandTheme,
    private val onFocused: (Int) -> Unit,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<SeasonChipAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.txtSeason)
    }

    private val items = ArrayList<String>()
    private var selectedIndex = 0
    private var focusedIndex = -1

    fun submit(data: List<String>, select: Int = 0) {
        items.clear()
        items.addAll(data)
        // Clamps the requested selection into range: with 3 items, `select = 5` becomes 2. An
        // empty list gives `coerceIn(0, 0)`, so the index is 0 even though no row exists.
        selectedIndex = select.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Focus is cleared because positions from the old list no longer mean the same rows.
        focusedIndex = -1
        notifyDataSetChanged()
    }

    fun selectedIndex(): Int = selectedIndex

    fun setSelected(index: Int) {
        // Without this guard, `lastIndex` would be -1 and `coerceIn(0, -1)` would throw.
        if (items.isEmpty()) return
        val old = selectedIndex
        selectedIndex = index.coerceIn(0, items.lastIndex)
        // Only the previous and new rows are rebound, and only when the selection actually moved.
        if (old != selectedIndex) {
            notifyItemChanged(old)
            notifyItemChanged(selectedIndex)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season_chip, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val density = holder.itemView.resources.displayMetrics.density
        holder.text.text = seasonLabel(items[position])
        paint(holder, density, position)
        // Position is read at event time, because a recycled holder may now sit at a different
        // position than when it was bound.
        holder.text.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
            if (hasFocus) {
                val old = focusedIndex
                focusedIndex = pos
                // Repaints the previously focused row so it drops its focused look. The range
                // check skips the initial -1 and any index left stale after the list shrank.
                if (old != pos && old in items.indices) notifyItemChanged(old)
                onFocused(pos)
            }
            // Runs on both focus gain and focus loss, so the chip switches between FOCUSED and
            // CURRENT/IDLE.
            paint(holder, density, pos)
        }
        holder.text.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // Selection is updated before the callback, so `selectedIndex()` already returns the
            // clicked position inside `onClick`.
            setSelected(pos)
            onClick(pos)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Season "0" is labelled as specials. Any other value is shown after "Temporada".
     */
    private fun seasonLabel(number: String): String =
        if (number == "0") "Especiais" else "Temporada $number"

    private fun paint(holder: Holder, density: Float, position: Int) {
        val focused = holder.text.hasFocus()
        val current = position == selectedIndex
        FocusDrawables.applyPanelRow(
            holder.text,
            theme,
            density,
            when {
                // Focus outranks selection, so a selected chip that has focus is drawn as FOCUSED.
                focused -> FocusDrawables.RowMode.FOCUSED
                current -> FocusDrawables.RowMode.CURRENT
                else -> FocusDrawables.RowMode.IDLE
            },
            12f,
        )
        holder.text.setTextColor(
            if (focused || current) theme.panelTextActive() else theme.panelTextIdle()
        )
    }
}
