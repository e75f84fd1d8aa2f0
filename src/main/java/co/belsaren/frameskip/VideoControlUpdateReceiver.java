package co.belsaren.frameskip;

import com.google.android.exoplayer2.Format;

/**
 * What PlayerControlsControl asks of its host: seeking, speed, play and pause, the video format
 * for frame steps, and its two side buttons.
 */
public interface VideoControlUpdateReceiver {
    void onPosition(int position);

    void onSpeed(float speed);

    void onPause(boolean fromUser);

    void onPlay(boolean fromUser, boolean normalSpeed);

    Format getVideoFormat();

    void onContext();

    void onMove();
}
