/*
 * Renders a list of strings as focusable rows for a TV interface, using BrandTheme colours.
 * Callers replace the whole list through submit, which rebinds every row. Each bind sets the text,
 * the colours, a state-based background and the listeners. A click reports the bound position to
 * the supplied callback.
 */
package com.jalnodex.androidtv

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.data.BrandTheme

class SimpleTextAdapter(private val theme: BrandTheme, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<SimpleTextAdapter.Holder>() {
    private val items = mutableListOf<String>()

    /**
     * There is no diffing, so any change rebinds every visible row.
     */
    fun submit(data: List<String>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Density converts dp values to pixels for the corner radius and stroke widths.
        val density = holder.itemView.resources.displayMetrics.density
        holder.text.text = items[position]
        // Idle text colour here; the focus-change listener switches it to the
        // active colour while the row has focus.
        holder.text.setTextColor(theme.panelTextIdle())
        // A new drawable is built on each bind, so no two rows share one instance.
        holder.text.background = buildRowBackground(density)
        holder.text.setOnFocusChangeListener { view, hasFocus ->
            (view as TextView).setTextColor(
                if (hasFocus) theme.panelTextActive() else theme.panelTextIdle()
            )
        }
        // Uses the position captured at bind time, which goes stale if items move without a
        // rebind.
        holder.itemView.setOnClickListener { onClick(position) }
    }

    override fun getItemCount(): Int = items.size

    private fun createShape(density: Float, fill: Int, stroke: Int, strokeWidthDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // For example, at density 2.0 the corner radius is 24px.
            cornerRadius = 12f * density
            setColor(fill)
            // The stroke width rounds down to whole pixels but never goes below 1; for example,
            // 1dp at density 0.75 gives 0, which is raised to 1.
            setStroke((strokeWidthDp * density).toInt().coerceAtLeast(1), stroke)
        }
    }

    private fun buildRowBackground(density: Float): StateListDrawable {
        // Focused and pressed rows share a 2dp border in the focus colour; idle
        // rows get a 1dp border in the same colour at reduced alpha.
        val focus = createShape(
            density,
            theme.panelFocusFill(),
            theme.panelFocusBorder(),
            2f
        )
        val idleAlpha = 0x57000000
        // Keeps the border colour's RGB and replaces its alpha byte with idleAlpha.
        val idleStroke = (theme.panelFocusBorder() and 0x00FFFFFF) or idleAlpha
        val idle = createShape(
            density,
            theme.panelIdle(),
            idleStroke,
            1f
        )
        // The first matching state wins, so the empty fallback state must come last.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focus)
            addState(intArrayOf(android.R.attr.state_pressed), focus)
            addState(intArrayOf(), idle)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.txtItem)
    }
}
