package android.support.v4.interfaces;

/**
 * The fragment that holds a pager of {@link IFragmentSwipable} pages.
 */
public interface IFragmentSwipableContainer {

    void registerFragment(int position, IFragmentSwipable fragment);

    IFragmentSwipable getCurrentFragment();

    void toggleMode();

    void toggleMode(boolean visible);

    /** What the page at this position shows (its content URI string). */
    Object getContent(int position);

    boolean isFromCamera();
}
