/*
 * Lets subclass fragments reach their host as a BaseActivity.
 */
package app.core.common.fragment

import androidx.fragment.app.Fragment
import app.core.common.activity.BaseActivity

open class BaseFragment : Fragment() {
    /**
     * Throws when the fragment is detached or its host is another type.
     */
    protected fun getBaseActivity(): BaseActivity = requireActivity() as BaseActivity
}
