package jp.quatenex.linecamera.android.common.attribute;

public interface RandomFilter {
    boolean randomFilter();
}
