/*
 * Shows one photo of the pager, created through newInstance with its page position stored in the
 * arguments. When its view is built, it registers with the parent fragment, which must implement
 * IFragmentSwipableContainer, and asks it for the content at that position. The content is read as
 * a URI string and loaded with Glide, fitted within the maximum length. Without such a parent, the
 * page registers nothing, loads nothing and ignores taps. getBitmapFromImageView exposes the
 * loaded bitmap for the zoom animation.
 */
package jp.quatenex.linecamera.android.gallery.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.GlideHelper;

/**
 * One photo of the pager, fitted to the screen. A tap shows or hides the pager's bars.
 */
public class ImageEndFragment extends Fragment implements IFragmentSwipable {

    private static final String KEY_POSITION = "gallery.const.pagePosition";

    private int position;
    private ImageView imageView;

    public static ImageEndFragment newInstance(int position) {
        ImageEndFragment fragment = new ImageEndFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    private IFragmentSwipableContainer getContainer() {
        Fragment parent = getParentFragment();
        // Null when the fragment is not nested in a container fragment.
        return parent instanceof IFragmentSwipableContainer ? (IFragmentSwipableContainer) parent : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_end_image_fragment, container, false);
        // The position is read from the arguments, which the framework restores, so it survives a
        // recreation.
        position = getArguments().getInt(KEY_POSITION);
        imageView = (ImageView) view.findViewById(R.id.end_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IFragmentSwipableContainer swipableContainer = getContainer();
                if (swipableContainer != null) {
                    swipableContainer.toggleMode();
                }
            }
        });

        IFragmentSwipableContainer swipableContainer = getContainer();
        if (swipableContainer != null) {
            // The page registers before it reads its content, so the container can reach it by
            // position.
            swipableContainer.registerFragment(position, this);
            Object content = swipableContainer.getContent(position);
            // Null or empty content leaves the image view blank.
            if (content != null && !"".equals(content)) {
                Glide.with(this).load(Uri.parse(content.toString())).asBitmap()
                        .override(GlideHelper.getMaxLength(), GlideHelper.getMaxLength())
                        .fitCenter()
                        .into(imageView);
            }
        }
        return view;
    }

    @Override
    public Type getType() {
        return Type.IMAGE;
    }

    @Override
    public boolean canSwipeUp() {
        // A photo page always allows swiping up.
        return true;
    }

    @Override
    public Bitmap getBitmapFromImageView() {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        // Null until Glide has set a bitmap, or when the view is gone or the load failed.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    public void onAnimationEnd() {
    }

    @Override
    public void onHidden() {
    }
}
