package jp.quatenex.linecamera.android.common.strategy;

import jp.quatenex.linecamera.android.R;

/**
 * The resolution a photo is saved in. Stored by name; the order is the order of the settings
 * dialog.
 */
public enum ResolutionType {
    HIGH(R.string.setting_save_resolution_high, "high"),
    MEDIUM(R.string.setting_save_resolution_medium, "medium");

    private final int resId;
    private final String nstatName;

    ResolutionType(int resId, String nstatName) {
        this.resId = resId;
        this.nstatName = nstatName;
    }

    /** The name the usage log records for this choice. */
    public String getNstatName() {
        return nstatName;
    }

    public int getResId() {
        return resId;
    }

    public boolean isHigh() {
        return this == HIGH;
    }

    public boolean isMedium() {
        return this == MEDIUM;
    }

    /** The type of the stored name; HIGH for an unknown one. */
    public static ResolutionType get(String name) {
        for (ResolutionType type : values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return HIGH;
    }
}
