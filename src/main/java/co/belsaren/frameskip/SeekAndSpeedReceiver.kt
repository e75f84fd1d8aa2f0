package co.belsaren.frameskip

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters

class SeekAndSpeedReceiver(private val activity: PlayerActivity): VideoControlUpdateReceiver
{

    override fun onPosition(position: Int)
    {
        // ExoPlayer seek positions are in milliseconds, so the Int position is widened to Long.
        activity.player.seekTo(position.toLong())
    }

    @Suppress("DEPRECATION")
    override fun onSpeed(speed: Float)
    {
        // Any positive speed also resumes playback, so changing speed while paused starts playing.
        if (speed > 0.000f) {
            activity.player.setPlaybackParameters(
                PlaybackParameters(speed)
            )
            activity.player.playWhenReady = true
        }
        else {
            // A zero speed is not allowed, so use a tiny one and pause instead
            activity.player.setPlaybackParameters(
                PlaybackParameters(0.001f)
            )
            activity.player.playWhenReady = false
        }
    }

    override fun onPause(fromUser: Boolean)
    {
        activity.player.playWhenReady = false
    }

    override fun onPlay(fromUser: Boolean, normalSpeed: Boolean)
    {
        activity.player.setPlaybackParameters(PlaybackParameters(1f))
        activity.player.playWhenReady = true
    }

    override fun getVideoFormat(): Format? = activity.player.videoFormat

    override fun onContext()
    {
        // Opens the context menu, as a long press on the video does.
        activity.contextMenuOpen = true
        activity.updateAnimContext()
    }

    override fun onMove()
    {
        // Moves the zoomed picture back to rest.
        activity.zoomBox.moveTo(1f, 0f, 0f, false)
    }

}
