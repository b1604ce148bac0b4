package com.jalnodex.androidtv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.data.BrandTheme

/**
 * Lista vertical de Categorías pintada vía [FocusDrawables.applyPanelRow]:
 *
 * - FOCUSED: la fila con foco.
 * - CURRENT: la categoría seleccionada, cuando `showCurrentMarker` está activo
 *   y la fila no tiene foco.
 * - IDLE:    el resto.
 *
 * - `submit()` reutiliza el MutableList `items` existente con
 *   `clear()+addAll()`.
 * - `focusedIndex` se rastrea por foco real (`setOnFocusChangeListener`)
 *   y se usa al pintar para decidir entre FOCUSED y CURRENT.
 */
class CategoryListAdapter(
    private val theme: BrandTheme,
    private val onFocused: (Int) -> Unit,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<CategoryListAdapter.Holder>() {

    private val items = mutableListOf<String>()
    private var selectedIndex = 0
    private var focusedIndex = -1
    private var showCurrentMarker = false

    fun submit(data: List<String>, select: Int = 0) {
        items.clear()
        items.addAll(data)
        // With an empty list the upper bound would be -1 and coerceIn would throw, so it is raised
        // to 0. For example, select 5 on 3 items gives 2.
        selectedIndex = select.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        focusedIndex = -1
        showCurrentMarker = false
        notifyDataSetChanged()
    }

    fun selectedIndex() = selectedIndex

    fun setSelected(index: Int) {
        // Required guard: lastIndex is -1 on an empty list, and coerceIn(0, -1) would throw.
        if (items.isEmpty()) return
        val old = selectedIndex
        selectedIndex = index.coerceIn(0, items.lastIndex)
        // Only rows whose selection state actually changed are redrawn.
        if (old != selectedIndex) {
            if (old in items.indices) notifyItemChanged(old)
            notifyItemChanged(selectedIndex)
        }
    }

    /**
     * Activa/desactiva el marker "CURRENT" sobre la categoría seleccionada.
     * Sólo redibuja el ítem seleccionado.
     */
    fun setShowCurrentMarker(show: Boolean) {
        // A repeated call with the same value causes no redraw.
        if (showCurrentMarker == show) return
        showCurrentMarker = show
        val size = items.size
        selectedIndex.takeIf { it in 0 until size }?.let { notifyItemChanged(it) }
    }

    /**
     * Apaga el FOCUSED (borra `focusedIndex`) y enciende el CURRENT
     * (`showCurrentMarker = true`). Sólo redibuja la celda enfocada previa
     * y la celda seleccionada (si es otra).
     */
    fun clearFocusVisual() {
        val prevFocused = focusedIndex
        focusedIndex = -1
        showCurrentMarker = true
        if (prevFocused in 0 until items.size) notifyItemChanged(prevFocused)
        // Mantener sincronizado el highlight de la celda cargada.
        val selIdx = selectedIndex
        // Skipped when it equals prevFocused, which was already notified above.
        if (selIdx in 0 until items.size && selIdx != prevFocused) notifyItemChanged(selIdx)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val density = holder.itemView.resources.displayMetrics.density
        holder.text.text = items[position]
        // Sin destinos de foco laterales explícitos: se usa la búsqueda por defecto.
        holder.text.nextFocusLeftId = View.NO_ID
        holder.text.nextFocusRightId = View.NO_ID
        paint(holder, density, position)
        // Focus also moves the selection: the focused row becomes selectedIndex and the CURRENT
        // marker turns off.
        holder.text.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
            if (hasFocus) {
                val prevFocused = focusedIndex
                focusedIndex = pos
                // Apaga el CURRENT al enfocar cualquier categoría.
                showCurrentMarker = false
                val previousSelected = selectedIndex
                // selectedIndex sigue al foco.
                selectedIndex = pos
                // Only one stale row is repainted: the previously focused one, or the previous
                // selection if nothing had focus.
                if (prevFocused != -1 && prevFocused != pos) notifyItemChanged(prevFocused)
                else if (previousSelected != pos && previousSelected in 0 until items.size) {
                    notifyItemChanged(previousSelected)
                }
                paint(holder, density, pos)
                onFocused(pos)
            } else {
                // Clears focusedIndex only if it still points at this row, since another row may
                // already have taken focus.
                if (focusedIndex == pos) focusedIndex = -1
                paint(holder, density, pos)
            }
        }
        holder.text.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            setSelected(pos)
            onClick(pos)
        }
    }

    private fun paint(holder: Holder, density: Float, position: Int) {
        // A row counts as focused if its view is focused or its position matches focusedIndex,
        // which keeps the highlight after a rebind.
        val hasFocus = holder.text.isFocused || position == focusedIndex
        val isLoaded = showCurrentMarker && position == selectedIndex && !hasFocus
        val mode = when {
            hasFocus -> FocusDrawables.RowMode.FOCUSED
            isLoaded -> FocusDrawables.RowMode.CURRENT
            else -> FocusDrawables.RowMode.IDLE
        }
        FocusDrawables.applyPanelRow(holder.text, theme, density, mode)
        holder.text.setTextColor(if (hasFocus || isLoaded) theme.panelTextActive() else theme.panelTextIdle())
        holder.text.isSelected = false
    }

    override fun getItemCount(): Int = items.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = itemView.findViewById(R.id.txtCategory)
    }
}
