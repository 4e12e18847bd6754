package com.bratatro.mooreader.Utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratatro.mooreader.R;

/**
 * Small floating player for an audio clip of a book page: the clip's title and a play/pause
 * button. It starts playing once the clip is ready and reports each play/pause to the listener.
 */
public class MyFloatView extends LinearLayout {

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private final Button playButton;
    private final myFloatViewListener listener;

    public MyFloatView(Context context, String audioUrl, String title, myFloatViewListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        addView(titleView);

        playButton = new Button(context);
        playButton.setText(R.string.READER_AUDIO_PAUSE);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (mediaPlayer == null || !prepared) return;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                report(mediaPlayer.isPlaying());
            }
        });
        addView(playButton);

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    mp.start();
                    report(true);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    report(false);
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
            report(false);
        }
    }

    private void report(boolean isPlay) {
        playButton.setText(isPlay ? R.string.READER_AUDIO_PAUSE : R.string.READER_AUDIO_PLAY);
        if (listener != null) listener.onTaskComplete(isPlay);
    }

    public void colseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
