/*
 * Shows LiveChannel rows in a RecyclerView and keeps two indices, the focused row and the selected
 * row, which decide which rows are painted highlighted. submit replaces the data and resets both
 * indices. setSelected, taps and focus gains move the selection and call notifyItemChanged on the
 * old and new rows, which rebinds them and reruns isHighlighted. Focus, click and long-click
 * events reach the caller as adapter positions. On a phone the selected row stays highlighted
 * after losing focus; otherwise only the focused row is highlighted.
 */
package com.jalnodex.androidtv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.LiveChannel

class ChannelListAdapter(
    private val theme: BrandTheme,
    private val onFocused: (index: Int) -> Unit,
    private val onClick: (index: Int) -> Unit,
    private val onLongClick: ((index: Int) -> Unit)? = null
) : RecyclerView.Adapter<ChannelListAdapter.Holder>() {

    /**
     * The adapter owns this list, and submit copies elements into it, so later changes to the
     * caller's list are not seen here.
     */
    private val items = mutableListOf<LiveChannel>()

    /** Índice con foco. */
    private var focusedIndex = -1
    /** Índice del canal seleccionado. */
    private var selectedIndex = -1

    fun submit(data: List<LiveChannel>) {
        // Both indices go back to -1 because old positions may not exist in the new data, and
        // every row is rebound.
        items.clear()
        items.addAll(data)
        focusedIndex = -1
        selectedIndex = -1
        notifyDataSetChanged()
    }

    /**
     * Returns null instead of throwing for an out-of-range index such as -1 or items.size.
     */
    fun getItem(index: Int): LiveChannel? = items.getOrNull(index)

    /** Marca un canal como seleccionado; el foco visual lo sigue. */
    fun setSelected(index: Int) {
        // An empty list has no valid index, and coerceIn(0, -1) would throw, so nothing changes.
        if (items.isEmpty()) return
        val old = selectedIndex
        // Out-of-range requests are clamped: with 5 items, setSelected(9) selects 4 and
        // setSelected(-2) selects 0.
        selectedIndex = index.coerceIn(0, items.lastIndex)
        focusedIndex = selectedIndex
        // Repintar el canal anterior si cambia
        if (old != selectedIndex && old >= 0 && old < items.size) notifyItemChanged(old)
        // Repintar el canal nuevo
        if (selectedIndex >= 0 && selectedIndex < items.size) notifyItemChanged(selectedIndex)
    }

    fun clearFocusVisual() {
        // Only the focus is dropped and the selection is kept. When the rows are rebound, a TV
        // shows neither one highlighted, while on a phone isHighlighted still highlights the
        // selected row.
        val old = focusedIndex
        val oldPlaying = selectedIndex
        focusedIndex = -1
        if (old >= 0 && old < items.size) notifyItemChanged(old)
        // The selected row is skipped when it equals the focused row, so it is not rebound twice.
        if (oldPlaying >= 0 && oldPlaying < items.size && oldPlaying != old) notifyItemChanged(oldPlaying)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ch = items[position]
        val density = holder.itemView.resources.displayMetrics.density
        val ctx = holder.itemView.context
        val isPhone = FormFactor.isPhone(ctx)

        // Numbering is 1-based, so position 0 shows 1.
        holder.index.text = (position + 1).toString()
        // A blank or spaces-only name falls back to the id, so id 12 shows Canal 12.
        val displayName = ch.name.takeIf { it.isNotBlank() } ?: "Canal ${ch.id}"
        holder.name.text = displayName

        // Logo vía Coil.
        if (ch.logo.isNotBlank()) {
            holder.logo.load(ch.logo) {
                crossfade(true)
            }
        } else {
            // A blank logo URL starts no load and leaves the image view empty.
            holder.logo.setImageDrawable(null)
        }

        // Sin destinos de foco fijos a izquierda/derecha.
        holder.root.nextFocusLeftId = View.NO_ID
        holder.root.nextFocusRightId = View.NO_ID

        // First paint comes from the stored indices; the focus listener below repaints this row in
        // place on later focus changes.
        paint(holder, density, isHighlighted(position, isPhone))

        holder.root.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            // The position is read when the event fires, so it stays correct after rows move;
            // NO_POSITION means the holder is unbound and the event is ignored.
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
            // Density and the phone check are read at event time rather than taken from the bind.
            val d = holder.itemView.resources.displayMetrics.density
            val phone = FormFactor.isPhone(holder.itemView.context)
            if (hasFocus) {
                val prev = focusedIndex
                val prevSelected = selectedIndex
                // La entrada con foco pasa también a ser la seleccionada.
                focusedIndex = pos
                selectedIndex = pos
                // Example: with focus at 2 and selection at 5, focusing row 3 rebinds rows 2 and 5
                // so both lose their highlight.
                if (prev >= 0 && prev < items.size && prev != pos) notifyItemChanged(prev)
                // A previous selection equal to the previous focus was already rebound above, so
                // it is skipped here.
                if (prevSelected >= 0 && prevSelected < items.size && prevSelected != pos && prevSelected != prev) {
                    notifyItemChanged(prevSelected)
                }
                // This row is painted in place rather than rebound, and only then is the caller
                // told the new position.
                paint(holder, d, highlighted = true)
                onFocused(pos)
            } else {
                // The index is cleared only if it still points at this row, so another row's focus
                // is never wiped.
                if (focusedIndex == pos) focusedIndex = -1
                // Al perder foco: en teléfono se mantiene resaltado el canal seleccionado.
                paint(holder, d, highlighted = phone && selectedIndex == pos)
            }
        }

        holder.root.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // Seleccionar el canal tocado; el foco visual lo sigue.
            setSelected(pos)
            onClick(pos)
        }

        holder.root.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            // Returns true, which consumes the long press, only when the holder is bound and a
            // long-click callback was given; otherwise false.
            if (pos != RecyclerView.NO_POSITION) {
                val cb = onLongClick
                if (cb != null) { cb(pos); true } else false
            } else false
        }
    }

    /** Resaltado en la entrada con foco; en teléfono también en la seleccionada. */
    private fun isHighlighted(position: Int, isPhone: Boolean): Boolean {
        // Example: with focus -1 and selection 3, row 3 is highlighted on a phone but not on a TV.
        if (position == focusedIndex) return true
        if (isPhone && position == selectedIndex) return true
        return false
    }

    private fun paint(holder: Holder, density: Float, highlighted: Boolean) {
        // One flag drives both the FOCUSED or IDLE row background and the active or idle text
        // colour for name and index.
        val mode = if (highlighted) FocusDrawables.RowMode.FOCUSED else FocusDrawables.RowMode.IDLE
        FocusDrawables.applyPanelRow(holder.root, theme, density, mode)
        val tc = if (highlighted) theme.panelTextActive() else theme.panelTextIdle()
        holder.name.setTextColor(tc)
        holder.index.setTextColor(tc)
        // The row's own selected state is always false; only the name view's selected state
        // follows the highlight.
        holder.root.isSelected = false
        holder.name.isSelected = highlighted
    }

    override fun getItemCount(): Int = items.size

    /**
     * Views are looked up once per created holder and reused on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.rowChannel)
        val index: TextView = view.findViewById(R.id.txtIndex)
        val logo: ImageView = view.findViewById(R.id.imgLogo)
        val name: TextView = view.findViewById(R.id.txtName)
    }
}
