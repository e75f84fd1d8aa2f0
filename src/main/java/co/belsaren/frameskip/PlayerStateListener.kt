/*
 * Reacts to ExoPlayer state changes for the player activity. The first time the player is ready,
 * it attaches the seek-and-speed receiver to the controls, posts a PlayerActivityAction, builds
 * labelled statistics with icons into the video context, stores that context through LookupService
 * and runs any pending seek. The activity's ready flag makes this happen once; an error before
 * readiness sets the same flag and shows ErrorDialogFragment, so a later ready state does nothing
 * more. When playback ends, playWhenReady is cleared so the player stays paused at the end.
 */
package co.belsaren.frameskip

import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import kotlin.math.abs
import kotlin.math.round

class PlayerStateListener(private val activity: PlayerActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                if (!activity.ready) {
                    activity.ready = true
                    activity.playerControls.setHostReceiver(SeekAndSpeedReceiver(activity))
                    // Posted to run on the controls' next animation frame rather than immediately.
                    activity.playerControls.postOnAnimation(PlayerActivityAction(activity, 1))
                    val statMap = mutableMapOf<String, Pair<String, Drawable?>>()
                    // Each entry maps a label to its display text and icon.
                    statMap["Name"] = Pair(activity.videoContext.name, ContextCompat.getDrawable(activity, R.drawable.ic_info_name))
                    // ExoPlayer's -1 for no value counts as unknown, as no rate at all does.
                    val frameRate = activity.player.videoFormat?.frameRate?.takeIf { it > 0 }
                    // The icon is the 30 fps one when the rate is closer to 30 than to 60, e.g. 40
                    // picks 30 fps, while 45 is a tie and picks 60 fps, as an unknown rate does.
                    frameRate.let {
                        statMap["Average Framerate"] = Pair(if (it == null) "Unknown" else activity.player.videoFormat?.frameRate.toString(), if (it == null) ContextCompat.getDrawable(activity, R.drawable.ic_info_60fps) else if (abs(30F - it) < abs(60F - it)) ContextCompat.getDrawable(activity, R.drawable.ic_info_30fps) else ContextCompat.getDrawable(activity, R.drawable.ic_info_60fps))
                    }
                    // The figure is 1000 divided by the frame rate, e.g. 25 fps gives ±40.0.
                    statMap["Accuracy"] = Pair(if (frameRate == null) "Unable to be determined" else "±${1000F / frameRate}ms", ContextCompat.getDrawable(activity, R.drawable.ic_info_accuracy))
                    // A null cursor, an empty result or any exception from the query all fall
                    // through to "Unknown".
                    val size: String = try {
                         activity.contentResolver.query(Uri.parse(activity.videoContext.uri), null, null, null, null)?.use {
                             return@use if (it.moveToFirst()) {
                                 val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                                 val size = it.getLong(sizeIndex)

                                 // The size is in decimal megabytes, rounded to the nearest whole
                                 // number, e.g. 2,600,000 bytes gives 2.6 and then "3 mb".
                                 val sizeMbs = size / 1000000f
                                 return@use round(sizeMbs).toInt().toString() + " mb"
                             } else return@use null
                        }
                    } catch (exception: Exception) {
                        null
                    } ?: "Unknown"

                    statMap["Size"] = Pair(size, ContextCompat.getDrawable(activity, R.drawable.ic_info_size))
                    statMap["Codec"] = Pair(if (activity.player.videoFormat?.codecs == null) "Unknown" else activity.player.videoFormat?.codecs.toString(), ContextCompat.getDrawable(activity, R.drawable.ic_info_codec))
                    // As with the frame rate, a bitrate of zero or below is shown as "Unknown".
                    statMap["Bitrate"] = Pair(activity.player.videoFormat?.bitrate?.takeIf { it > 0 }?.toString() ?: "Unknown", ContextCompat.getDrawable(activity, R.drawable.ic_info_bitrate))
                    activity.videoContext.statistics = statMap
                    // Stored only after the statistics are set, so the stored context carries
                    // them.
                    LookupService.storeContext(activity.videoContext)
                    // A positive value is a pending position in milliseconds; resetting it to 0
                    // makes the seek happen only once.
                    if (activity.seekwhenreadylong > 0) {
                        activity.player.seekTo(activity.seekwhenreadylong)
                        activity.seekwhenreadylong = 0
                    }
                }
            }
            Player.STATE_ENDED -> {
                // Clearing playWhenReady keeps the player paused once playback has ended.
                activity.player.playWhenReady = false
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only an error before the first ready state shows the dialog; setting ready also stops
        // any later ready state from setting up playback.
        if (!activity.ready) {
            activity.ready = true
            ErrorDialogFragment().show(activity.supportFragmentManager, null)
        }
    }
}
