/*
 * Callback that receives a repository's full refreshed element list, or an error.
 */
package com.elnero.mvp.model

interface DataCollectionChangeListener<in T> {
    fun onDataChange(elements: List<T>)
    fun onError(error: Throwable)
}
