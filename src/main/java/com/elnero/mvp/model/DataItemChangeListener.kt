/*
 * Callback that receives one updated element from a repository, or an error.
 */
package com.elnero.mvp.model

interface DataItemChangeListener<in T> {
    fun onDataChange(element: T)
    fun onError(error: Throwable)
}
