/*
 * Shows one category's app list in a RecyclerView, picking the category by the index that
 * newInstance stores in the arguments. The category and its Adapter are created lazily on first
 * use and kept for the fragment's lifetime. onStart refreshes the adapter from PackageManager each
 * time the fragment starts, so apps uninstalled since the last start drop out.
 */
package app.unhook.android.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.unhook.android.R
import app.unhook.android.model.categories

private const val ARG_CATEGORY_INDEX = "category_index"

class CategoryFragment : Fragment() {
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?): View? =
		inflater.inflate(R.layout.fragment_category, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		view.findViewById<RecyclerView>(android.R.id.list)!!.adapter = adapter
	}

	override fun onStart() {
		super.onStart()
		adapter?.let {
			context?.packageManager?.let { packageManager ->
				it.refreshData(packageManager)
			}
		}
	}

	private val category by lazy {
		// Without arguments the category, and with it the adapter, stays null, and the list is
		// given no adapter.
		arguments?.let { categories[it.getInt(ARG_CATEGORY_INDEX)] }
	}
	private val adapter by lazy { category?.let { Adapter(it) } }

	companion object {
		@JvmStatic
		fun newInstance(categoryIndex: Int): CategoryFragment = CategoryFragment().apply {
			arguments = Bundle().apply { putInt(ARG_CATEGORY_INDEX, categoryIndex) }
		}
	}
}
