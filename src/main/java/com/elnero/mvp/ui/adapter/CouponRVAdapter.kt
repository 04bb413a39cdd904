/*
 * Binds a list of Coupon items to rows that show the summary title, drawn in the secondary text
 * colour when the coupon is used. A row click passes that coupon's targetId to the listener.
 * setValues swaps the list without notifying the adapter, so the caller must trigger a refresh
 * afterwards.
 */
package com.elnero.mvp.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elnero.mvp.R
import com.elnero.mvp.model.entities.Coupon

/**
 * The list may be null at construction, but getItemCount and onBindViewHolder use !!, so it must
 * be non-null before the RecyclerView queries the adapter.
 */
class CouponRVAdapter(private var mValues: List<Coupon>?, private val mListener: OnCouponClickListener?) : RecyclerView.Adapter<CouponRVAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_coupon, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues!![position]
        holder.markAsUsed(holder.mItem.used)
        holder.mTitle.text = mValues!![position].summaryTitle

        // The click reads holder.mItem when the click happens, so a recycled holder reports the
        // coupon bound to it now, not at an earlier bind.
        holder.mContainer.setOnClickListener {
            mListener?.onClick(holder.mItem.targetId)
        }
    }

    override fun getItemCount() = mValues!!.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val mContainer: View = view.findViewById(R.id.rl_container)
        val mTitle: TextView = view.findViewById(R.id.tv_coupon_summary) as TextView
        lateinit var mItem: Coupon

        fun markAsUsed(used: Boolean) {
            // getColor(int) resolves the colour without applying a theme.
            mTitle.setTextColor(mTitle.context.resources.getColor(if (used) R.color.secondary_text else R.color.primary_text))
        }

        override fun toString(): String {
            return super.toString() + " '" + mTitle.text + "'"
        }
    }

    fun setValues(values: List<Coupon>) {
        this.mValues = values
    }
}
