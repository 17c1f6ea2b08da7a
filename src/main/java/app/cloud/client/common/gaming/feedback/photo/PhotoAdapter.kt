/*
 * Shows each picked photo as a 72dp square built in code: a thumbnail, an upload-state label at
 * the bottom and a delete mark at the top end. Thumbnail and delete taps go to the listeners with
 * the holder's position. updateItem changes one photo's state and redraws only that row.
 */
package app.cloud.client.common.gaming.feedback.photo

import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cloud.client.common.gaming.model.PhotoItem
import com.netease.android.cloudgame.gaming.R
import com.netease.android.cloudgame.utils.dpToPx

/**
 * The picked photos, each with its upload state and a delete mark. A tap on a failed photo asks
 * for a retry, on any other for a preview.
 */
class PhotoAdapter(val photos: ArrayList<PhotoItem>) : RecyclerView.Adapter<PhotoAdapter.Holder>() {
    /**
     * Each listener is optional, so a tap with none set does nothing.
     */
    var onDeleteListener: OnItemClickListener? = null
    var onRetryListener: OnItemClickListener? = null
    var onPreviewListener: OnItemClickListener? = null

    class Holder(val layout: FrameLayout) : RecyclerView.ViewHolder(layout) {
        /**
         * CENTER_CROP fills the square and crops whatever overflows.
         */
        val image = ImageView(layout.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val status = TextView(layout.context)
        val delete = TextView(layout.context).apply { text = "\u00d7" }
    }

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The same pixel size serves for both the cell and its image.
        val size = dpToPx(72)
        val holder = Holder(FrameLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(size, size) })
        holder.layout.addView(holder.image, FrameLayout.LayoutParams(size, size))
        // A size of -2 is WRAP_CONTENT, so the label and the mark only take the room their text
        // needs.
        holder.layout.addView(holder.status, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM))
        holder.layout.addView(holder.delete, FrameLayout.LayoutParams(-2, -2, Gravity.END))
        holder.image.setOnClickListener {
            // The state is read at tap time, so a photo that failed after it was bound goes to
            // retry rather than preview.
            val listener = if (photos[holder.bindingAdapterPosition].state == 3) onRetryListener else onPreviewListener
            listener?.onItemClick(it, holder.bindingAdapterPosition)
        }
        holder.delete.setOnClickListener { onDeleteListener?.onItemClick(it, holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val photo = photos[position]
        // An inSampleSize of 8 decodes at one eighth of the width and height (1/64 of the pixels),
        // which is enough for a 72dp thumbnail. The file is decoded again on each bind.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(photo.path, BitmapFactory.Options().apply { inSampleSize = 8 }))
        // Any state other than 2 or 3, such as 0, shows as uploading.
        holder.status.setText(when (photo.state) {
            2 -> R.string.gaming_mobile_faq_photo_uploaded
            3 -> R.string.gaming_mobile_faq_photo_failed
            else -> R.string.gaming_mobile_faq_photo_uploading
        })
    }

    /**
     * The index must lie within photos.
     */
    fun updateItem(index: Int, state: Int, progress: Int) {
        photos[index].state = state
        photos[index].progress = progress
        notifyItemChanged(index)
    }
}
