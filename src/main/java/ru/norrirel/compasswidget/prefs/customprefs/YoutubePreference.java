package ru.norrirel.compasswidget.prefs.customprefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;

import c.a.a.a.b.f_2;
import c.a.a.a.b.h.a;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import e.s.k_2;

import app.compass.widget.StyleableIds;

import ru.norrirel.compasswidget.R;

/**
 * Embedded player whose visibility B toggles on and off.
 */
public class YoutubePreference extends Preference {
    public Object defaultValue;
    public YouTubePlayerView playerView;
    public String videoId;
    public Boolean initiallyVisible = false;
    public Boolean visible = false;

    /**
     * attrs and _isPlaying are not used; the superclass gets a null attribute set.
     */
    public YoutubePreference(Context context, AttributeSet attrs,
                      String _videoId, Boolean _isPlaying, Boolean _initiallyVisible) {
        super(context, null);

        videoId = _videoId;
        initiallyVisible = _initiallyVisible;
        // make the preference selectable
        v = true;

        TypedArray attributes = d.obtainStyledAttributes(null, StyleableIds.YOUTUBE_PREFERENCE_ATTRS);
        I = R.layout.youtubepreference_container;

        attributes.recycle();
    }

    @Override
    public void A(k_2 holder) {
        super.A(holder);

        playerView = (YouTubePlayerView) holder.w(R.id.youtube_player_view);

        a initListener = new a() {
            // load the video once the player is ready
            @Override
            public void c(f_2 youTubePlayer) {
                youTubePlayer.f(videoId, 0f);
            }
        };

        playerView.d.getYouTubePlayer$core_release().e(initListener);

        // Every bind resets visibility from initiallyVisible, so a toggle made earlier does not
        // survive a rebind.
        if(initiallyVisible) {
            visible = true;
            playerView.setVisibility(View.VISIBLE);
        } else {
            visible = false;
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void B() {
        // Before the first bind playerView is null and only the flag flips; the next bind then
        // overwrites it from initiallyVisible.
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
    public void J(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object E(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void D() {
        Y();

        Log.d("YoutubePreference", "YoutubePreference onDetached");
    }
}
