/*
 * Builds a VideoView in code as the fragment's whole view, attaches platform media controls, loads
 * the URI from the "url" argument and starts playback once the player is prepared.
 */
package it.drabevan.semcaskel.fragments.generics;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

/**
 * Plays the video at the "url" argument full screen, with the platform's media controls.
 */
public class VideoFragmentSkel extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VideoView vv = new VideoView(getActivity());
        vv.setMediaController(new MediaController(getActivity()));
        vv.setVideoURI(Uri.parse(getArguments().getString("url")));
        // Playback cannot start before preparation ends, so start is deferred to this callback.
        vv.setOnPreparedListener(mp -> vv.start());
        return vv;
    }
}
