/*
 * Single-screen player. onCreate binds a back button that finishes the activity, attaches a
 * MediaController to the VideoView, sets the URI from the url extra and starts playback at once.
 */
package com.melmetra.sdd

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video or audio at the "url" extra, with the system play/pause/seek controls.
 */
class VideoPlayerActivity : SDDActivity() {
    lateinit var videoView: VideoView
    lateinit var backView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        backView = findViewById(R.id.back)
        backView.setOnClickListener { finish() }

        videoView = findViewById(R.id.videoView)
        videoView.setMediaController(MediaController(this))
        // If the url extra is missing, a null string reaches Uri.parse, which throws, so callers
        // must always pass it.
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("url")))
        videoView.start()
    }
}
