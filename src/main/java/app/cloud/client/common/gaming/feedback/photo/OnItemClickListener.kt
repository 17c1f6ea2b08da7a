/*
 * Tells a listener which list item was tapped, by view and position.
 */
package app.cloud.client.common.gaming.feedback.photo

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
}
