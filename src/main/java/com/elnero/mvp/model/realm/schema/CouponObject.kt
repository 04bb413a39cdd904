/*
 * Defines how one coupon is stored in Realm, one object per target id. The companion constants
 * repeat the field names as strings for use in queries.
 */
package com.elnero.mvp.model.realm.schema

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.Date

open class CouponObject : RealmObject() {

    companion object {
        const val TARGET_ID ="target_id"
        const val COUPON_SUMMARY_TITLE = "coupon_summary_title"
    }

    /**
     * As the primary key, each target_id is unique, so a second coupon with the same id cannot be
     * added as a new object.
     */
    @Required
    @PrimaryKey
    lateinit var target_id: String
    @Required
    var coupon_title: String? = null
    @Required
    var coupon_description: String? = null
    var coupon_image_url: String? = null
    /**
     * Indexed so that queries filtering on the summary title run faster.
     */
    @Index
    var coupon_summary_title: String? = null
    var isUsed: Boolean = false
    var date_used: Date? = null
    var isShowed: Boolean = false
}
