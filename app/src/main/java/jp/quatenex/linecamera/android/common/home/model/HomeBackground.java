/*
 * Holds one background setting as three ints: a selected value, a blur amount and a brightness
 * amount. It is Serializable, so the whole setting can be written out and read back as one object.
 */
package jp.quatenex.linecamera.android.common.home.model;

import java.io.Serializable;

public class HomeBackground implements Serializable {

    private static final long serialVersionUID = -11665299522930984L;
    /**
     * Starts at -1 until a value is set. MigrationHelper treats -1 together with the WHITE skin as
     * a case that needs skin migration.
     */
    private int selectedValue = -1;
    public int blur = 0;
    public int brightness = 0;

    public HomeBackground() {
    }

    public HomeBackground(int selectedValue){
        this.setSelectedValue(selectedValue);
    }

    /**
     * Copies all three fields from the given instance, so this object then equals it. A null
     * argument throws NullPointerException.
     */
    public void set(HomeBackground background) {
        this.setSelectedValue(background.getSelectedValue());
        this.blur = background.blur;
        this.brightness = background.brightness;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Equality needs all three fields to match. instanceof is false for null, so equals(null)
        // returns false.
        if (obj instanceof HomeBackground) {
            HomeBackground bg = (HomeBackground) obj;
            if(bg.getSelectedValue() == this.getSelectedValue()
                    && bg.blur == this.blur
                    && bg.brightness == this.brightness) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ThemeBackground{" +
                "selectedValue=" + this.getSelectedValue() +
                ", blur=" + blur +
                ", brightness=" + brightness +
                '}';
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }
}
