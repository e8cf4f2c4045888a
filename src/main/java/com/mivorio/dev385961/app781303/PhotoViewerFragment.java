/*
 * A single page of the gallery. newInstance packs the asset path, the texts, the caption
 * visibility and the settings into the fragment arguments, which survive the system recreating the
 * fragment, and onCreateView reads them back to build the view. The host later calls
 * setCaptionVisible to change the caption panel once the view exists; it takes the fade length
 * from the settings stored in the same arguments.
 */
package com.mivorio.dev385961.app781303;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the gallery: a photo from the assets, loaded through Glide, with its title and
 * caption over it. Long-pressing the photo opens the gallery's context menu.
 */
public class PhotoViewerFragment extends Fragment
{
    /**
     * Argument keys: newInstance writes these names and the view code reads the same names.
     */
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";
    private static final String ARG_SETTINGS = "settings";

    /**
     * Null until onCreateView runs, so setCaptionVisible does nothing before then.
     */
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, SettingsLoader settings)
    {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        // Stored with putSerializable and read back with a cast in setCaptionVisible, so
        // SettingsLoader must be Serializable.
        args.putSerializable(ARG_SETTINGS, settings);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.photo_caption_panel);
        captionPanel.setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        // Registers the photo with the host activity, whose onCreateContextMenu builds the menu
        // when the photo is long-pressed.
        getActivity().registerForContextMenu(photo);
        Glide.with(this).load(Uri.parse("file:///android_asset/" + args.getString(ARG_ASSET_PATH))).into(photo);
        return view;
    }

    /** Shows or hides the title and caption, fading them when animate is true. */
    public void setCaptionVisible(boolean visible, boolean animate)
    {
        if (captionPanel == null) return;
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (animate) {
            // Fades from 0 to 1 when showing and from 1 to 0 when hiding.
            AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            // Every page gets its duration from the SettingsLoader passed to newInstance.
            fade.setDuration(((SettingsLoader) getArguments().getSerializable(ARG_SETTINGS)).captionFadeMillis);
            captionPanel.startAnimation(fade);
        }
    }
}
