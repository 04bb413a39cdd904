/*
 * Creates the one Realm configuration the app uses for the main database file.
 */
package com.elnero.mvp.model.realm

import android.content.Context

import io.realm.Realm
import io.realm.RealmConfiguration

object MainRealmDB {

    private const val MAIN_REALM_NAME = "main.realm"
    lateinit var realmConfig: RealmConfiguration
        private set
    /**
     * Must run before anything reads realmConfig, because reading a lateinit property that has not
     * been set throws.
     */
    fun initRealmConfig(context: Context) {
        Realm.init(context)
        realmConfig = RealmConfiguration.Builder().name(MAIN_REALM_NAME).schemaVersion(1).build()
    }
}
