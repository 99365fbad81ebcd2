package android.support.v4.interfaces;

/**
 * The fragment that holds a pager of {@link IFragmentSwipable} pages.
 */
public interface IFragmentSwipableContainer {

    void registerFragment(int position, IFragmentSwipable fragment);

    IFragmentSwipable getCurrentFragment();

    void toggleMode();

    void toggleMode(boolean visible);
}
