/*
 * Preference row holding an embedded YouTube player that loads one fixed video once the player is
 * ready, shown or hidden by tapping the row. Each bind looks up the player view, replaces its
 * ready listener with a fresh one, and resets visibility from initiallyVisible, so a rebind undoes
 * an earlier toggle. Nothing is stored; onSetInitialValue only keeps the default value.
 */
package ru.norrirel.compasswidget.prefs.customprefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import androidx.preference.PreferenceViewHolder;

import app.compass.widget.StyleableIds;

import ru.norrirel.compasswidget.R;

/**
 * Embedded player whose visibility onClick toggles on and off.
 */
public class YoutubePreference extends Preference {
    public Object defaultValue;
    public YouTubePlayerView playerView;
    public String videoId;
    /**
     * The visibility each bind starts from.
     */
    public Boolean initiallyVisible = false;
    /**
     * Current toggle state; onClick flips it and a bind resets it.
     */
    public Boolean visible = false;
    public AbstractYouTubePlayerListener initListener;

    public YoutubePreference(Context context, AttributeSet attrs,
                      String _videoId, Boolean _isPlaying, Boolean _initiallyVisible) {
        super(context, null);

        videoId = _videoId;
        initiallyVisible = _initiallyVisible;
        // make the preference persistent
        setPersistent(true);

        TypedArray attributes = getContext().obtainStyledAttributes(null, StyleableIds.YOUTUBE_PREFERENCE_ATTRS);
        setLayoutResource(R.layout.youtubepreference_container);

        attributes.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        playerView = (YouTubePlayerView) holder.findViewById(R.id.youtube_player_view);

        // The listener of an earlier bind is removed, so binds don't pile up listeners.
        if (initListener != null) playerView.removeYouTubePlayerListener(initListener);
        // The new listener is stored so the next bind can remove it.
        initListener = new AbstractYouTubePlayerListener() {
            // load the video once the player is ready
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Loads the video from 0 seconds once the player reports it is ready.
                youTubePlayer.loadVideo(videoId, 0f);
            }
        };

        playerView.addYouTubePlayerListener(initListener);

        // A row that is rebound, for instance after scrolling out and back, returns to its
        // starting visibility here.
        if(initiallyVisible) {
            visible = true;
            playerView.setVisibility(View.VISIBLE);
        } else {
            visible = false;
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick() {
        // playerView is null until the first bind; then only the flag flips, and the next bind
        // overrides it.
        if(visible) {
            visible = false;
            if(playerView != null) {
                playerView.setVisibility(View.GONE);
            }
        } else  {
            visible = true;
            if(playerView != null) {
                playerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // Only the default is kept; nothing is read from or written to storage.
        this.defaultValue = defaultValue;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onDetached() {
        super.onDetached();

        Log.d("YoutubePreference", "YoutubePreference onDetached");
    }
}
