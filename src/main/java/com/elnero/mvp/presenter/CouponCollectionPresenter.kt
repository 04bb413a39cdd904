/*
 * Connects a coupon list fragment to a coupon repository. A single collection listener is built at
 * construction and registered when the view loads, and every list it receives goes to the
 * fragment's updateData. Search text goes straight to the repository, stopping the view closes it,
 * and errors are only logged.
 */
package com.elnero.mvp.presenter

import android.util.Log
import com.elnero.mvp.model.CouponRepository
import com.elnero.mvp.model.DataCollectionChangeListener
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.ui.fragments.CouponCollectionFragment

class CouponCollectionPresenter(private val mView: CouponCollectionFragment) {

  private val couponRepository = CouponRepository()
  /**
   * Nullable only so the init block can assign it; init always runs first, so the !! in
   * onViewLoaded holds.
   */
  private var dataListener: DataCollectionChangeListener<Coupon>? = null

  init {
    initDataListener()
  }

  fun onViewLoaded() {
    Log.d(TAG, "onViewLoaded() called")
    couponRepository.registerCollectionChangeListener(dataListener!!)
  }

  fun onViewStop() {
    Log.d(TAG, "onViewStop() called")
    couponRepository.close()
  }

  fun onCouponSearch(criteria: String) {
    couponRepository.searchByCouponSummary(criteria)
  }

  private fun initDataListener() {
    dataListener = object : DataCollectionChangeListener<Coupon> {
      override fun onDataChange(elements: List<Coupon>) {
        Log.d(TAG, "onDataChange: ${elements.size}")
        mView.updateData(elements)
      }

      override fun onError(th: Throwable) {
        Log.e(TAG, "onError: ", th)
      }
    }
  }

  companion object {
    private const val TAG = "CouponCollPresenter"
  }
}
