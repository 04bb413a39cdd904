/*
 * Callback that the coupon adapter invokes with the clicked row's targetId.
 */
package com.elnero.mvp.ui.adapter

interface OnCouponClickListener {

    fun onClick(couponId: String)
}
