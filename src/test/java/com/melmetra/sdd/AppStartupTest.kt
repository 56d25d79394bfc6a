/*
 * Checks app start-up under Robolectric: App.getContext is the test application, initQiNiuYun
 * returns one shared non-null object, and a small AVFile upload completes with a URL.
 */
package com.melmetra.sdd

import com.avos.avoscloud.AVException
import com.avos.avoscloud.AVFile
import com.avos.avoscloud.SaveCallback
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AppStartupTest : ServerTest() {
    @Test
    fun startsTheStorageSdkAndOneQiniuManager() {
        assertSame(RuntimeEnvironment.getApplication(), App.getContext())
        assertNotNull(App.initQiNiuYun())
        assertSame(App.initQiNiuYun(), App.initQiNiuYun())
        // The callback stores its error inside a one-element array, so a null error, meaning
        // success, can be told apart from a callback that has not run yet.
        var saved: Array<AVException?>? = null
        val file = AVFile("cover.png", byteArrayOf(1, 2, 3))
        file.saveInBackground(object : SaveCallback() {
            override fun done(e: AVException?) { saved = arrayOf(e) }
        })
        // Blocks until the background save has reported back.
        waitUntil { saved != null }
        assertNull(saved!![0])
        assertNotNull(file.url)
    }
}
