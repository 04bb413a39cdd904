/*
 * Shows one coupon whose id arrives as an intent extra, acting as the passive view for
 * CouponViewerPresenter. The activity wires its views and buttons in onCreate, and starts and
 * stops the presenter in onStart and onStop. It also exposes show methods that the presenter calls
 * back. The redeem button opens a confirmation dialog whose positive action asks the presenter to
 * mark the coupon redeemed.
 */
package com.elnero.mvp.ui.activities

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.elnero.mvp.R
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.presenter.CouponViewerPresenter
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CouponViewerActivity : AppCompatActivity() {

  /**
   * Created at the end of onCreate; the lifecycle calls and button handlers use !!, so they depend
   * on onCreate having run first.
   */
  private var mPresenter: CouponViewerPresenter? = null

  // Views
  lateinit private var mCouponTitle: TextView
  lateinit private var mCouponDescription: TextView
  lateinit private var mRedeemMessage: TextView
  lateinit private var mRedeemButton: Button
  lateinit private var mCouponImage: ImageView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_coupon_viewer)

    mCouponTitle = findViewById<View>(R.id.tv_coupon_title) as TextView
    mCouponDescription = findViewById<View>(R.id.tv_coupon_description) as TextView
    mRedeemMessage = findViewById<View>(R.id.tv_coupon_redeem_message) as TextView
    mCouponImage = findViewById<View>(R.id.iv_coupon_image) as ImageView

    val couponId = intent.getStringExtra(COUPON_ID_EXTRA)

    initCloseButton()
    // Assigns mRedeemButton; showRedeemedMessage and showRedeemButton touch it, and an unassigned
    // lateinit would throw there.
    initRedeemButton()

    // Initialize Presenter:
    mPresenter = CouponViewerPresenter(this, couponId)
  }

  override fun onStart() {
    super.onStart()
    mPresenter!!.onViewLoaded()
  }

  override fun onStop() {
    super.onStop()
    mPresenter!!.onViewStop()
  }

  fun showCoupon(coupon: Coupon) {
    mCouponTitle.text = coupon.title
    mCouponDescription.text = coupon.description
    Picasso.get().load(coupon.imageUrl).into(mCouponImage)
  }

  /**
   * With cancelable off and outside touches ignored, the dialog closes only through its two
   * buttons; only the positive one reaches the presenter.
   */
  fun showRedeemConfirmationDialog() {
    AlertDialog.Builder(this)
      .setMessage(R.string.coupon_redeem_dialog_message)
      .setPositiveButton(R.string.redeem_action) { dialogInterface, i -> mPresenter!!.markCouponAsRedeemed() }
      .setNegativeButton(android.R.string.cancel) { dialogInterface, i -> dialogInterface.cancel() }
      .setCancelable(false)
      .show()
      .setCanceledOnTouchOutside(false)
  }

  fun showRedeemedMessage(redeemDate: Date?) {
    mRedeemButton.visibility = View.GONE
    // Date and time are formatted separately and passed as the two arguments of redeem_message.
    // The "M/d/yy" pattern gives a short numeric date without leading zeros, and "h:mm a" gives a
    // 12-hour time with an AM/PM marker.
    val text = getString(R.string.redeem_message,
      sDateFormat.format(redeemDate), sTimeFormat.format(redeemDate))
    mRedeemMessage.text = text
    mRedeemMessage.visibility = View.VISIBLE
  }

  fun showRedeemButton() {
    mRedeemMessage.visibility = View.GONE
    mRedeemButton.visibility = View.VISIBLE
  }

  private fun initCloseButton() {
    val closeButton = findViewById<View>(R.id.bn_close) as ImageButton
    closeButton.setOnClickListener { finish() }
  }

  private fun initRedeemButton() {
    mRedeemButton = findViewById<View>(R.id.bn_redeem) as Button
    mRedeemButton.setOnClickListener { mPresenter!!.onRedeemButtonClicked() }
  }

  companion object {

    /**
     * Held in the companion, so one pair of formatters is shared by every instance. Their locale
     * is fixed when the class is first loaded.
     */
    private val sDateFormat = SimpleDateFormat("M/d/yy", Locale.getDefault())
    private val sTimeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    const val COUPON_ID_EXTRA = "coupon_id_extra"
  }
}
