/*
 * Builds one viewer page from values stored in its argument Bundle: title, caption, caption
 * visibility and an asset path whose image is fetched through an ImageLoader. A cached image is
 * set at once; otherwise a ThumbnailLoadTask is started for the photo view. setCaptionVisible
 * writes the flag back into the arguments, so a view created later shows the caption the same way.
 */
package com.dradevan.music;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * One page of the photo viewer: the photo from the assets, with its title and caption.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";

    private ImageLoader imageLoader;
    private View captionLayout;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionVisible, ImageLoader imageLoader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        // The loader is held in a plain field, not the Bundle, so a fragment that the system
        // recreates has none and onCreateView falls back to the shared instance.
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        Bundle args = getArguments();
        String path = args.getString(ARG_PATH);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.caption)).setText(args.getString(ARG_CAPTION));
        captionLayout = view.findViewById(R.id.caption_layout);
        captionLayout.setVisibility(args.getBoolean(ARG_CAPTION_VISIBLE) ? View.VISIBLE : View.GONE);

        if (imageLoader == null) {
            // recreated by the fragment manager: the shared loader
            imageLoader = ImageLoader.getInstance(inflater.getContext());
        }
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // The path stays as the view's tag only when the drawable isn't cached yet and the task
        // was started; on a cache hit it is cleared below.
        photo.setTag(path);
        BitmapDrawable drawable = imageLoader.loadDrawable(path, new ThumbnailLoadTask(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        return view;
    }

    /**
     * Shows or hides the caption; fromMenu is set when the captions menu item asked for it.
     */
    public void setCaptionVisible(boolean visible, boolean fromMenu) {
        // Storing the flag in the arguments lets the next onCreateView apply it; before the view
        // is created captionLayout is null, so only the argument changes then.
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionLayout != null) {
            captionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
