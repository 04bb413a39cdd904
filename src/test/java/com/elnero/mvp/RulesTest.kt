/*
 * Rules checked without any screen: how the coupon repository keys, merges and stops delivering,
 * how error codes map to texts, and how VideoPlayerHelper's status moves through load, play, pause
 * and end.
 */
package com.elnero.mvp

import com.elnero.mvp.model.CouponRepository
import com.elnero.mvp.utils.error.ErrorFactory
import com.elnero.mvp.utils.video.VideoPlayerHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun repositoryKeysByIdMergesAndStopsAfterCloseOrNextLookup() {
        // The id "k" wins over target_id in the JSON, and a second save for the same id merges:
        // the title becomes B while the summary S stays.
        save("k", "target_id" to "other", "coupon_title" to "A", "coupon_summary_title" to "S")
        save("k", "coupon_title" to "B")
        val c = load("k")[0]
        assertEquals(listOf("k", "B", "S"), listOf(c.targetId, c.title, c.summaryTitle))
        assertEquals(0, load("other").size)
        val repo = CouponRepository()
        val got = load("k", repo)
        // Once the repository is closed, a later save no longer reaches its listener, so got keeps
        // one element.
        repo.close()
        save("k", "coupon_title" to "C")
        assertEquals(1, got.size)
        val next = CouponRepository()
        val seen = load("k", next)
        // A lookup of another id ends delivery for "k", so the save of D adds nothing.
        next.getByIdAsync("other")
        save("k", "coupon_title" to "D")
        assertEquals(1, seen.size)
    }

    @Test
    fun errorTexts() {
        // Codes 0 down to -9 give indexes 0, 1 to 8, then 0 again.
        val texts = (0 downTo -9).map { ErrorFactory.getStatusTitleString(app, it) to ErrorFactory.getStatusDescString(app, it) }
        assertEquals(9, texts.take(9).toSet().size)
        assertEquals(texts[0], texts[9])
        assertEquals(texts[0], ErrorFactory.getStatusTitleString(app, 7) to ErrorFactory.getStatusDescString(app, 7))
    }

    @Test
    fun videoStatus() {
        // "v" is registered as 1000 ms long with a 10 ms preparation delay; "bad" is not
        // registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v"), ShadowMediaPlayer.MediaInfo(1000, 10))
        val p = VideoPlayerHelper()
        var stopped = 0
        p.addOnCompletedListener { stopped++ }
        p.load("bad", 0, false, 0)
        // Read right after load returns, without idling, so the 6 comes from load's catch.
        assertEquals(listOf(6, false), listOf(p.status, p.isPlayableOnTexture))
        p.load("v", 0, false, 0)
        assertEquals(5, p.status)
        // 50 ms covers the 10 ms preparation delay.
        idle(50)
        assertEquals(listOf(4, true), listOf(p.status, p.isPlayableOnTexture))
        p.play(false, 0)
        assertEquals(3, p.status)
        p.pause()
        assertEquals(1, p.status)
        // -1 resumes without seeking; idle(2000) runs past the 1000 ms end, and the listener
        // counts one stop.
        p.play(false, -1)
        idle(2000)
        assertEquals(listOf(0, 1), listOf(p.status, stopped))
        p.unload()
        assertEquals(5, p.status)
    }
}
