/*
 * Store contract for entities T persisted as objects E, with async loads and two-way mapping.
 */
package com.elnero.mvp.model

import org.json.JSONObject

interface DataRepository<T, E> {

    fun save(entity: T)
    fun update(entity: T)

    fun saveFromJsonAsync(id: String, json: JSONObject)

    fun getListAsync()
    fun getByIdAsync(id: String)

    fun mapObject(item: E): T
    fun mapEntity(item: T): E

}
