/*
 * A reusable dialog fragment whose layout and texts travel in its arguments bundle. Callers check
 * beginTransaction for a usable transaction, build the dialog with newInstance and show it.
 * onCreateView then fills the title, the optional cancel view and the confirm view from those
 * arguments.
 */
package cloud.gaming.client.core.mini

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import com.netease.android.cloudgame.mini.R

/** A dialog from a layout with a title, an optional cancel button and a confirm button. */
class SimpleDialogFragment : DialogFragment() {

    /**
     * The layout must contain mini_dialog_title and mini_dialog_confirm; the cancel view is
     * optional.
     */
    class Params(val layoutRes: Int, val title: String, val cancelText: String = "", val confirmText: String = "")

    private var confirmListener: View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Requires arguments built by newInstance; requireArguments throws otherwise.
        val view = inflater.inflate(args.getInt("layout"), container, false)
        view.findViewById<TextView>(R.id.mini_dialog_title)!!.text = args.getString("title")
        view.findViewById<TextView>(R.id.mini_dialog_cancel)?.let {
            it.text = args.getString("cancel")
            it.setOnClickListener { dismiss() }
        }
        view.findViewById<TextView>(R.id.mini_dialog_confirm)!!.let {
            it.text = args.getString("confirm")
            // Dismisses before notifying, so the listener runs with the dialog already closing.
            it.setOnClickListener { v ->
                dismiss()
                confirmListener?.onClick(v)
            }
        }
        return view
    }

    companion object {
        /** Null when the activity can no longer show a dialog. */
        fun beginTransaction(activity: AppCompatActivity): FragmentTransaction? =
            if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) null
            else activity.supportFragmentManager.beginTransaction()

        fun newInstance(params: Params, confirmListener: View.OnClickListener) = SimpleDialogFragment().apply {
            arguments = bundleOf("layout" to params.layoutRes, "title" to params.title,
                "cancel" to params.cancelText, "confirm" to params.confirmText)
            this.confirmListener = confirmListener
        }
    }
}
