/*
 * Holds one coupon as a plain mutable value, mirroring CouponObject's fields without any Realm
 * storage annotations.
 */
package com.elnero.mvp.model.entities

import java.util.Date

data class Coupon (var targetId: String
                  ,var title: String?
                  ,var description: String?
                  ,var imageUrl: String?
                  ,var summaryTitle: String?
                  ,var used: Boolean
                  ,var dateUsed: Date?
                  ,var showed: Boolean
)
