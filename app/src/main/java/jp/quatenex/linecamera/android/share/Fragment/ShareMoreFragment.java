/*
 * Shows a detailed share panel that enters through a DoubleScrollLayout over a background that
 * fades in, and pops itself off the back stack when the layout's exit finishes.
 * ShareMoreController builds the panel content from the share type argument and the URI list. The
 * caller supplies the list through setUriHolder before display, and the list is kept across
 * recreation in the saved state. The fragment also forwards the layout's scroll and fling requests
 * to its inner ScrollView.
 */
package jp.quatenex.linecamera.android.share.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.share.controller.ShareMoreController;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.model.UriHolder;
import jp.quatenex.linecamera.android.share.wedget.DoubleScrollLayout;

public class ShareMoreFragment extends LoggingV4Fragment implements DoubleScrollLayout.DoubleScrollListener {

    public static final String TAG = "ShareMoreFragment";
    public static final String KEY_SHARE_URI_HOLDER = "share.const.UriHolder";
    public static final String KEY_SHARE_TYPE = "share.const.shareType";
    private DoubleScrollLayout doubleScrollLayout;
    private ScrollView scrollView;
    private View innerLayout;
    /**
     * Must be set through either setUriHolder overload before onCreateView, or restored from saved
     * state, because it goes straight to the controller.
     */
    private ArrayList<UriHolder> uriHolder;

    ShareMoreController controller;

    /**
     * The share type goes into the arguments so it survives recreation; the URI list is set
     * separately and saved in onSaveInstanceState.
     */
    public static ShareMoreFragment newInstance(ShareType shareType){
        Bundle args = new Bundle();
        args.putSerializable(KEY_SHARE_TYPE, shareType);

        final ShareMoreFragment shareFragment = new ShareMoreFragment();
        shareFragment.setArguments(args);
        return shareFragment;
    }

    /**
     * Wraps a single holder in a new one-element list.
     */
    public void setUriHolder(UriHolder uri){
        uriHolder = new ArrayList<>();
        uriHolder.add(uri);
    }

    public void setUriHolder(ArrayList<UriHolder> uriHolder){
        // The caller's list is stored as is, so later changes the caller makes to it are seen
        // here.
        this.uriHolder = uriHolder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_more_fragment, container, false);
        ShareType shareType = (ShareType)getArguments().getSerializable(KEY_SHARE_TYPE);

        // A restored list takes the place of any list set through setUriHolder.
        if (savedInstanceState != null) {
            uriHolder = savedInstanceState.getParcelableArrayList(KEY_SHARE_URI_HOLDER);
        }

        controller = new ShareMoreController(getActivity(), rootView, uriHolder, shareType);

        scrollView = (ScrollView) rootView.findViewById(R.id.detail_share_scroll_view);
        innerLayout = rootView.findViewById(R.id.detail_share_inner_layout);
        doubleScrollLayout = (DoubleScrollLayout) rootView.findViewById(R.id.double_scroll_layout);
        doubleScrollLayout.setDoubleScrollListener(this);
        doubleScrollLayout.enter(0.5f);
        AlphaAnimatorHelper.show(rootView.findViewById(R.id.detail_share_background), true, true, 300);
        return rootView;
    }

    /**
     * Starts the layout's exit; removing the fragment happens later, in exitEnd.
     */
    public void onBackPressed(){
        doubleScrollLayout.triggerExit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the list so onCreateView can restore it after recreation.
        outState.putParcelableArrayList(KEY_SHARE_URI_HOLDER, uriHolder);
    }

    /**
     * These DoubleScrollListener callbacks let the layout drive the inner ScrollView and read its
     * position.
     */
    @Override
    public void scrollBy(int distanceX, int distanceY) {
        scrollView.scrollBy(distanceX, distanceY);
    }

    @Override
    public int getScrollY() {
        return scrollView.getScrollY();
    }

    @Override
    public void fling(int velocityY) {
        scrollView.fling(velocityY);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        // Fades the background out as the exit begins.
        AlphaAnimatorHelper.show(getView().findViewById(R.id.detail_share_background), false, true);
    }

    @Override
    public void exitEnd() {
        finishThisFragment();
    }

    private void finishThisFragment() {
        // Once detached there is no fragment manager to pop from, so the call is skipped.
        if (getActivity() == null) {
            return;
        }
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
