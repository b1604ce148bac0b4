/*
 * Does the same grid binding as PosterGridAdapter for ProgressPosterItem cards, which add a
 * progress bar and an optional progress label. submit replaces the list wholesale. Each bind sets
 * the image, the title, the progress views and the click, focus and key listeners, which report
 * the holder's current adapter position. The bar's fill width is computed after binding from the
 * track's measured width. There is no long-click callback here, and D-pad left in the first column
 * goes to onMoveLeftFromFirstColumn as in the plain grid.
 */
package com.jalnodex.androidtv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.jalnodex.androidtv.data.BrandTheme

class ProgressPosterGridAdapter(
    private val theme: BrandTheme,
    private val spanCount: Int,
    private val onClick: (Int) -> Unit,
    private val onFocused: ((Int) -> Unit)? = null,
    private val onMoveLeftFromFirstColumn: (() -> Unit)? = null,
) : RecyclerView.Adapter<ProgressPosterGridAdapter.Holder>() {

    /**
     * Holds a copy of the last submitted list, and both getItem and the listener positions index
     * into it.
     */
    private val items = ArrayList<ProgressPosterItem>()

    fun submit(data: List<ProgressPosterItem>) {
        items.clear()
        items.addAll(data)
        // Every card rebinds, which runs the progress width calculation again for each one.
        notifyDataSetChanged()
    }

    /**
     * Returns null for an index outside the list.
     */
    fun getItem(index: Int): ProgressPosterItem? = items.getOrNull(index)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_progress, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val d = holder.itemView.resources.displayMetrics.density
        holder.root.background = FocusDrawables.poster(theme, d)
        holder.title.text = item.title
        // A blank URL cancels any load still running and clears the view, so a recycled card
        // drops the previous poster.
        if (item.imageUrl.isNotBlank()) {
            holder.image.load(item.imageUrl) { crossfade(true) }
        } else {
            holder.image.dispose()
            holder.image.setImageDrawable(null)
        }

        // Clamping keeps the fill inside the track: 150 becomes 100, and -5 becomes 0, which hides
        // the bar.
        val pct = item.progressPercent.coerceIn(0, 100)
        if (pct > 0) {
            holder.progressTrack.visibility = View.VISIBLE
            // This is deferred with post so the width is read later on the UI thread rather than
            // during binding, when a freshly inflated track has not been measured yet and reports
            // 0.
            holder.progressTrack.post {
                // width * pct is integer math before the float divide. A 300 px track at 40 gives
                // 12000 / 100f = 120 px, and toInt truncates any fraction.
                val w = (holder.progressTrack.width * pct / 100f).toInt()
                val lp = holder.progressFill.layoutParams as FrameLayout.LayoutParams
                lp.width = w
                holder.progressFill.layoutParams = lp
            }
        } else {
            // The fill width is left as it is while the bar is hidden, and the next bind with
            // progress overwrites it.
            holder.progressTrack.visibility = View.GONE
        }

        // A blank label is set to GONE so it takes no space.
        if (item.progressLabel.isNotBlank()) {
            holder.progressLabel.visibility = View.VISIBLE
            holder.progressLabel.text = item.progressLabel
        } else {
            holder.progressLabel.visibility = View.GONE
        }

        holder.title.setTextColor(theme.panelTextIdle())
        // Both are reset so horizontal focus uses the default search, not a target left over from
        // an earlier bind.
        holder.root.nextFocusLeftId = View.NO_ID
        holder.root.nextFocusRightId = View.NO_ID

        holder.root.setOnFocusChangeListener { _, hasFocus ->
            FocusDrawables.applyPanelRow(
                holder.root,
                theme,
                d,
                if (hasFocus) FocusDrawables.RowMode.FOCUSED else FocusDrawables.RowMode.IDLE,
                8f,
            )
            holder.title.setTextColor(if (hasFocus) theme.panelTextActive() else theme.panelTextIdle())
            holder.title.isSelected = hasFocus
            // The position is read at focus time so it follows moved items, and NO_POSITION is
            // skipped.
            if (hasFocus && holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                onFocused?.invoke(holder.bindingAdapterPosition)
            }
        }
        holder.root.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onClick(p)
        }
        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val p = holder.bindingAdapterPosition
            if (p == RecyclerView.NO_POSITION) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // This is the first-column test. With spanCount 4, left-presses at positions
                    // 0, 4 and 8 go to the callback, and without the callback focus moves
                    // normally.
                    if (p % spanCount == 0 && onMoveLeftFromFirstColumn != null) {
                        onMoveLeftFromFirstColumn.invoke()
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The inflated layout must contain all six ids, or building the holder throws when
     * findViewById finds nothing.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.posterRoot)
        val image: ImageView = view.findViewById(R.id.imgPoster)
        val title: TextView = view.findViewById(R.id.txtTitle)
        val progressLabel: TextView = view.findViewById(R.id.txtProgress)
        val progressTrack: FrameLayout = view.findViewById(R.id.progressTrack)
        val progressFill: View = view.findViewById(R.id.progressFill)
    }
}
