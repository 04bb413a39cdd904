/*
 * Stores coupons in Realm and reports them to one collection listener and one item listener. Reads
 * are asynchronous: getListAsync and searchByCouponSummary replace the held RealmResults, and
 * onChange maps every row into couponList before passing it to the collection listener. A query
 * attaches itself only if a listener is already set, so listeners must be registered before the
 * query starts. Writes run in async transactions. close drops the listeners and the Realm, and the
 * Realm reopens on the next use.
 */
package com.elnero.mvp.model

import android.text.TextUtils
import android.util.Log

import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.model.realm.MainRealmDB
import com.elnero.mvp.model.realm.schema.CouponObject

import io.realm.Case
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

import org.json.JSONException
import org.json.JSONObject

class CouponRepository : DataRepository<Coupon, CouponObject>, RealmChangeListener<RealmResults<CouponObject>> {

    companion object {
        private val TAG = "CouponRepository"
    }

    // Opened at construction and again on the first use after close.
    private var openRealm: Realm? = Realm.getInstance(MainRealmDB.realmConfig)
    private val realm: Realm
        get() = openRealm ?: Realm.getInstance(MainRealmDB.realmConfig).also { openRealm = it }

    private var collectionChangeListener: DataCollectionChangeListener<Coupon>? = null
    private var itemChangeListener: DataItemChangeListener<Coupon>? = null
    /**
     * Hold the latest collection and single-object queries; each new query removes the old
     * listeners before replacing these.
     */
    private var realmResult: RealmResults<CouponObject>? = null
    private var singleResult: CouponObject? = null
    /**
     * Reused buffer passed to the collection listener; it is cleared and refilled on every change,
     * so a receiver holding it sees it change.
     */
    private val couponList: MutableList<Coupon> = ArrayList()

    /**
     * The element argument is ignored; refreshResultList reads realmResult, which is the same
     * results object this listener was attached to.
     */
    override fun onChange(element: RealmResults<CouponObject>) {
        refreshResultList()
        if (collectionChangeListener != null) {
            collectionChangeListener!!.onDataChange(couponList)
        }
    }

    override fun update(entity: Coupon) {
        // The lambda's realm is the background transaction instance and shadows the property; the
        // outcome is only logged, and callers get no result.
        realm.executeTransactionAsync (Realm.Transaction {
            realm -> realm.insertOrUpdate(mapEntity(entity))
        }, Realm.Transaction.OnSuccess {
            Log.d(TAG, "Success: updating object")
        }, Realm.Transaction.OnError {
            error -> Log.e(TAG, "onError: ", error)
        })
    }

    override fun saveFromJsonAsync(id: String, json: JSONObject) {
        realm.executeTransactionAsync (Realm.Transaction {
            realm ->
            // the stored object is keyed by the given id
            try {
                // This mutates the caller's JSON. If put fails, the failure is only logged and the
                // object is still written without the id.
                json.put(CouponObject.TARGET_ID, id)
            } catch (e: JSONException) {
                Log.w(TAG, "execute: ", e)
            }
            realm.createOrUpdateObjectFromJson(CouponObject::class.java, json)
        }, Realm.Transaction.OnSuccess {
            Log.d(TAG, "Success: saving from JSON")

        }, Realm.Transaction.OnError {
            error -> Log.e(TAG, "onError: ", error)
        })
    }

    override fun getListAsync() {
        Log.d(TAG, "getListAsync() called")
        removeResultListeners()
        // findAllAsync returns results that are empty until loading finishes; onChange fires once
        // they load and on every later change.
        realmResult = realm.where(CouponObject::class.java).findAllAsync()
        if (collectionChangeListener != null) {
            // With no collection listener, the query still loads, but nothing is notified, even if
            // a listener is registered later.
            realmResult!!.addChangeListener(this)
        }
    }

    override fun getByIdAsync(id: String) {
        // The previous lookup stops reporting to the item listener.
        singleResult?.removeAllChangeListeners()
        singleResult = realm.where(CouponObject::class.java)
                .equalTo(CouponObject.TARGET_ID, id).findFirstAsync()
        if (itemChangeListener != null) {
            // The listener lambda is new on each call, so earlier ones are removed only through
            // removeAllChangeListeners.
            singleResult!!.addChangeListener(RealmChangeListener<CouponObject>
            {
                item ->
                if (itemChangeListener != null) {
                    // Callbacks where the object has not loaded or is no longer valid, such as
                    // when nothing matches the id, are skipped silently.
                    if (item.isValid && item.isLoaded) {
                        itemChangeListener!!.onDataChange(mapObject(item))

                    }
                }
            })
        }
    }

    fun searchByCouponSummary(title: String) {
        // Null or empty text falls back to the full list rather than matching nothing.
        if (TextUtils.isEmpty(title)) {
            Log.d(TAG, "searchByCouponSummary: Empty String returning all")
            getListAsync()
            return
        }
        removeResultListeners()
        // Case-insensitive substring match on the summary title; for example "pizza" matches "Free
        // PIZZA Friday".
        realmResult = realm.where(CouponObject::class.java).contains(
                CouponObject.COUPON_SUMMARY_TITLE, title, Case.INSENSITIVE).findAllAsync()
        if (collectionChangeListener != null) {
            realmResult!!.addChangeListener(this)
        }
    }

    override fun save(entity: Coupon) {

    }

    override fun mapObject(item: CouponObject): Coupon {
        return Coupon(item.target_id, item.coupon_title, item.coupon_description,
                item.coupon_image_url, item.coupon_summary_title, item.isUsed, item.date_used, item.isShowed)
    }

    /**
     * Builds a new unmanaged object with every field copied, which update then writes with
     * insertOrUpdate.
     */
    override fun mapEntity(item: Coupon): CouponObject {
        var couponObject = CouponObject()
        couponObject.isUsed = item.used
        couponObject.isShowed = item.showed
        couponObject.coupon_description = item.description
        couponObject.coupon_image_url = item.imageUrl
        couponObject.coupon_summary_title = item.summaryTitle
        couponObject.coupon_title = item.title
        couponObject.target_id = item.targetId
        couponObject.date_used = item.dateUsed
        return couponObject
    }

    /**
     * Replaces any earlier listener; it takes effect only for queries started after this call.
     */
    fun registerCollectionChangeListener(listener: DataCollectionChangeListener<Coupon>) {
        collectionChangeListener = listener
    }

    fun registerItemChangeListener(listener: DataItemChangeListener<Coupon>) {
        itemChangeListener = listener
    }

    /**
     * Listeners are dropped and the Realm instance is closed; held results stay referenced.
     */
    fun close() {
        collectionChangeListener = null
        itemChangeListener = null
        removeResultListeners()
        // Any later access through realm opens a fresh instance instead of using the closed one.
        openRealm?.close()
        openRealm = null
    }

    private fun refreshResultList() {
        couponList.clear()
        // Requires a non-null realmResult; this holds because onChange is only attached to
        // realmResult after it is assigned.
        realmResult!!.forEach { item -> couponList.add(mapObject(item)) }

    }

    /**
     * Clears both the collection and single-item query listeners, so a new list query also stops
     * item updates.
     */
    private fun removeResultListeners() {
        if (realmResult != null) {
            realmResult!!.removeAllChangeListeners()
        }
        if (singleResult != null) {
            singleResult!!.removeAllChangeListeners()
        }
    }


}
