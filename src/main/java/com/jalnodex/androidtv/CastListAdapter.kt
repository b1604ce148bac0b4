package com.jalnodex.androidtv

import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.CastMember

/**
 * Lista vertical densa de Cast — máx 12 nombres. Foto OPCIONAL (sin foto =>
 * iniciales). Foco: borde de 3dp + scale suave, colores del tema.
 */
class CastListAdapter(
    private val theme: BrandTheme,
    private val onFocused: (Int) -> Unit = {}
) : RecyclerView.Adapter<CastListAdapter.Holder>() {

    private val items = mutableListOf<CastMember>()

    private var focusedIndex: Int = -1

    fun submit(data: List<CastMember>) {
        items.clear()
        // Caps the list at 12 and resets focusedIndex, because old indices no longer match the new
        // items.
        items.addAll(data.take(12))
        focusedIndex = -1
        notifyDataSetChanged()
    }

    fun itemCountSafe() = items.size

    fun focusedIndex() = focusedIndex

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_cast, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cm = items[position]
        // Density converts dp to pixels; at density 2.0, the 10dp corner radius becomes 20px.
        val d = holder.itemView.resources.displayMetrics.density

        holder.name.text = cm.name
        if (cm.character.isNotBlank()) {
            holder.role.visibility = View.VISIBLE
            holder.role.text = cm.character
        } else {
            holder.role.visibility = View.GONE
        }
        holder.initials.text = initials(cm.name)
        // Clears the old drawable first so a recycled row never shows another member's photo while
        // the new one loads.
        holder.photo.setImageDrawable(null)
        if (cm.photo.isNotBlank()) {
            holder.photo.visibility = View.VISIBLE
            val loader: ImageLoader = Coil.imageLoader(holder.photo.context)
            val request = ImageRequest.Builder(holder.photo.context)
                .data(cm.photo)
                .target(holder.photo)
                .crossfade(true)
                .transformations(RoundedCornersTransformation(10f * d))
                .listener(
                    onError = { _, _ -> holder.photo.visibility = View.GONE },
                    onSuccess = { _, _ -> holder.photo.visibility = View.VISIBLE }
                )
                .build()
            // If loading fails, the photo is hidden and the initials remain as the fallback.
            loader.enqueue(request)
        } else {
            // Sin foto => fallback de iniciales (bloque vacío NO aparece).
            holder.photo.visibility = View.GONE
        }

        // Every row takes focus, also in touch mode, because focus drives both the highlight and
        // onFocused.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.isClickable = true

        // Initial paint AND rebind sync: if the view is recycled while focused,
        // the focus listener will not re-fire — so paintFocus MUST be called here.
        paintFocus(holder, d, position == focusedIndex && holder.itemView.hasFocus())

        // The position is read when the event fires, not at bind time, since rows can shift.
        // NO_POSITION means the holder is no longer bound, so nothing is painted or reported.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
            if (hasFocus) { focusedIndex = pos; onFocused(pos) }
            paintFocus(holder, d, hasFocus)
        }
    }

    override fun getItemCount(): Int = items.size

    private fun paintFocus(holder: Holder, d: Float, focused: Boolean) {
        val radiusPx = 10f * d
        // Idle stroke is 1dp. At density 0.75 that is 0.75px, which toInt() truncates to 0, so the
        // stroke width is forced to at least 1px.
        val strokePx = if (focused) 3f * d else 1f * d
        val fill = if (focused) theme.panelFocusFill() else Color.TRANSPARENT
        val stroke = if (focused) theme.panelFocusBorder() else Color.argb(40, 146, 168, 210)

        holder.focusRing.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx
            setColor(fill)
            setStroke(strokePx.toInt().coerceAtLeast(1), stroke)
        }
        // Padding simétrico: 4dp con foco, 2dp sin foco.
        val pL = ((if (focused) 4f else 2f) * d).toInt()
        val pR = ((if (focused) 4f else 2f) * d).toInt()
        holder.focusRing.setPadding(pL, pL, pR, pR)
        // Clip OUTLINE redondeado en la caja de la foto y en la foto. Se
        // hace vía post{} para que el outline se calcule sobre el tamaño
        // real del View (puede no estar medido en el primer bindView).
        holder.photoBox.post { clipRounded(holder.photoBox, radiusPx) }
        holder.photo.post { clipRounded(holder.photo, radiusPx) }

        // Iniciales bg
        holder.initials.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx
            setColor(Color.parseColor("#33405C8C"))
        }
        holder.name.setTextColor(if (focused) theme.panelTextActive() else theme.panelTextIdle())
        // Scale suave del itemView completo al enfocar.
        holder.itemView.scaleX = if (focused) 1.05f else 1.0f
        holder.itemView.scaleY = if (focused) 1.05f else 1.0f
    }

    /**
     * Clip OUTLINE redondeado (radiusPx) en cualquier View del item; sin
     * tamaño medido el outline queda vacío.
     */
    private fun clipRounded(view: View, radiusPx: Float) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                if (v.width > 0 && v.height > 0) {
                    outline.setRoundRect(0, 0, v.width, v.height, radiusPx)
                } else {
                    outline.setEmpty()
                }
            }
        }
        view.clipToOutline = true
        // Forces getOutline to run again so the clip uses the current width and height.
        view.invalidateOutline()
    }

    private fun initials(name: String): String {
        // For example, "  mary  ann lee " gives "MA", a single word gives one letter, and a blank
        // name gives "?".
        val parts = name.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
        if (parts.isEmpty()) return "?"
        val a = parts[0].firstOrNull()?.uppercaseChar()
        val b = parts.getOrNull(1)?.firstOrNull()?.uppercaseChar()
        return listOfNotNull(a, b).joinToString("")
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val focusRing: FrameLayout = itemView.findViewById(R.id.castFocusRing)
        val photoBox: FrameLayout = itemView.findViewById(R.id.castPhotoBox)
        val photo: ImageView = itemView.findViewById(R.id.imgPhoto)
        val initials: TextView = itemView.findViewById(R.id.txtInitials)
        val name: TextView = itemView.findViewById(R.id.txtName)
        val role: TextView = itemView.findViewById(R.id.txtRole)
    }
}
