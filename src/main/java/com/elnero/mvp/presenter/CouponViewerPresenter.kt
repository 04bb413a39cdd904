/*
 * Drives a single-coupon screen. On load it registers an item listener and asks the repository for
 * the coupon by id; each coupon delivered is cached and shown with either its redeemed message or
 * the redeem button. A redeem click asks the view for confirmation. Confirming stamps the cached
 * coupon as used now, writes it back and sends an analytics event with its target id.
 */
package com.elnero.mvp.presenter

import android.util.Log
import com.elnero.mvp.model.CouponRepository
import com.elnero.mvp.model.DataItemChangeListener
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.ui.activities.CouponViewerActivity
import com.elnero.mvp.utils.analytics.AnalyticsEvent
import com.elnero.mvp.utils.analytics.AnalyticsManager
import com.elnero.mvp.utils.analytics.EventAttribute
import com.elnero.mvp.utils.analytics.EventName
import java.util.Date

class CouponViewerPresenter(private val mView: CouponViewerActivity,
                            private val mCouponId: String) {

  private val couponRepository = CouponRepository()
  /**
   * Last coupon delivered to mDataListener; it stays null until the first onDataChange, so
   * markCouponAsRedeemed returns without effect before then.
   */
  private var coupon: Coupon? = null

  fun onViewLoaded() {
    Log.d(TAG, "onViewLoaded() called")
    couponRepository.registerItemChangeListener(mDataListener)
    couponRepository.getByIdAsync(mCouponId)
  }

  fun onViewStop() {
    Log.d(TAG, "onViewStop() called")
    couponRepository.close()
  }

  fun markCouponAsRedeemed() {
    if (coupon == null) {
      return
    }
    // Both the date and the flag are set before update, so the single write carries both, and the
    // event is sent only after that write call.
    coupon!!.dateUsed = Date()
    coupon!!.used = true
    couponRepository.update(coupon!!)
    sendEvent(coupon!!.targetId)
  }

  fun onRedeemButtonClicked() {
    mView.showRedeemConfirmationDialog()
  }

  private val mDataListener = object : DataItemChangeListener<Coupon> {
    override fun onDataChange(element: Coupon) {
      coupon = element
      mView.showCoupon(element)
      if (coupon!!.used) {
        mView.showRedeemedMessage(element.dateUsed)
      } else {
        mView.showRedeemButton()
      }
    }

    override fun onError(th: Throwable) {
      Log.e(TAG, "onError: ", th)
    }
  }

  private fun sendEvent(targetId: String) {
    val event = AnalyticsEvent.Builder(EventName.REWARD_COUPON_REDEEMED)
      .addAttribute(EventAttribute.TARGET_ID, targetId).build()
    AnalyticsManager.sendEvent(event)
  }

  companion object {
    private const val TAG = "CouponViewerPresenter"
  }
}
