/*
 * Shows a coupon list that the user can filter by typing into a search field, with all data access
 * delegated to CouponCollectionPresenter. The presenter and adapter are created in onCreate, the
 * views are bound in onCreateView, and the adapter is attached in onViewCreated. Each onStart
 * tells the presenter the view is loaded, attaches the search listeners and runs a first search
 * with the field's current text. onStop removes the text watcher again. Results come back through
 * updateData, and tapping a row opens CouponViewerActivity with that coupon's id.
 */
package com.elnero.mvp.ui.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.elnero.mvp.R
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.presenter.CouponCollectionPresenter
import com.elnero.mvp.ui.activities.CouponViewerActivity
import com.elnero.mvp.ui.adapter.CouponRVAdapter
import com.elnero.mvp.ui.adapter.OnCouponClickListener

class CouponCollectionFragment : Fragment(), OnCouponClickListener {
    private lateinit var presenter: CouponCollectionPresenter
    private lateinit var adapter: CouponRVAdapter
    private lateinit var inputManager: InputMethodManager
    private lateinit var searchEditText: EditText
    private lateinit var list: RecyclerView
    /**
     * Sends every text change to a search, so the list filters as the user types; it is added in
     * initSearchComponent and removed in onStop, which keeps it registered only once per start.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Not needed for now
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            triggerSearch(s.toString())
        }

        override fun afterTextChanged(s: Editable) {
            // Not needed for now
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CouponCollectionPresenter(this)
        adapter = CouponRVAdapter(emptyList(), this)
        // activity!! relies on the fragment already being attached, which holds during onCreate.
        inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_coupon_list, container, false)

        searchEditText = rootView.findViewById(R.id.et_search_criteria) as EditText
        list = rootView.findViewById(R.id.rv_coupon_list) as RecyclerView
        list.layoutManager = LinearLayoutManager(activity)
        list.setHasFixedSize(true)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts with an empty list, so no rows appear until updateData supplies data.
        list.adapter = adapter
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // setUserVisibleHint can run before onCreateView has set the lateinit searchEditText; the
        // isResumed check ensures the view exists before focus is cleared when the page is hidden.
        if (isResumed && !isVisibleToUser) {
            searchEditText.clearFocus()
        }
    }

    override fun onStart() {
        super.onStart()
        // The presenter is notified before the listeners are attached and the first search runs.
        presenter.onViewLoaded()

        initSearchComponent()
    }

    override fun onStop() {
        super.onStop()
        presenter.onViewStop()

        // Without this, the next onStart would add a second watcher, and each keystroke would
        // trigger two searches.
        searchEditText.removeTextChangedListener(textWatcher)
    }

    override fun onClick(couponId: String) {
        val intent = Intent(activity, CouponViewerActivity::class.java).apply {
            putExtra(CouponViewerActivity.COUPON_ID_EXTRA, couponId)
        }
        startActivity(intent)
    }

    /**
     * Replaces the whole data set and redraws every row; an empty list clears the view.
     */
    fun updateData(elements: List<Coupon>) {
        Log.d(TAG, "updateData: ${elements.size}")
        adapter.setValues(elements)
        adapter.notifyDataSetChanged()
    }

    private fun initSearchComponent() {
        searchEditText.addTextChangedListener(textWatcher)
        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Search action counts as handled, while the keyboard is hidden for any
                // editor action.
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Pressing Search on an empty field sends nothing, whereas clearing the text
                    // through typing sends "" via the watcher.
                    if (!TextUtils.isEmpty(searchEditText.text)) {
                        searchCoupon(v!!.text.toString())
                    }
                    handled = true
                }

                hideKeyboard()

                return handled
            }

        })

        // Both branches pass the field's text, so an empty field gives the initial search "" and
        // restores the full list after a restart.
        if (!TextUtils.isEmpty(searchEditText.text)) {
            searchCoupon(searchEditText.text.toString())
        } else {
            searchCoupon("")
        }
    }

    private fun searchCoupon(criteria: String) {
        presenter.onCouponSearch(criteria)
    }

    private fun triggerSearch(value: String) {
        // Empty text is sent as "", which the presenter receives as a blank criterion.
        if (TextUtils.isEmpty(value)) {
            presenter.onCouponSearch("")
        } else {
            presenter.onCouponSearch(value)
        }
    }

    private fun hideKeyboard() {
        inputManager.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    companion object {
        private const val TAG = "CouponColFragment"
    }

}
