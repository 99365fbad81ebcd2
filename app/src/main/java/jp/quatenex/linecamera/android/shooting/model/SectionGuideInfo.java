package jp.quatenex.linecamera.android.shooting.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.otto.Bus;

import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;

/**
 * Where a collage shot stands: the layout, the aspect ratio of the whole picture, the section to
 * shoot next and the orientation (the first section's orientation is kept for the whole picture).
 * A layout index of -1 is a single (plain) shot.
 */
public class SectionGuideInfo implements Parcelable, Cloneable {

    /** For a view that only draws a layout's outlines: no section is shot or current. */
    public static final SectionGuideInfo defaultGuide = new SectionGuideInfo(0.75f, Orientation.PORTRAIT_0, -1, -1);

    public float aspectRatio;
    public Orientation orientation;
    public Orientation firstShotOrientation;
    public int sectionIdx;
    public int sectionLayoutIndex;
    public SectionLayout sectionLayout;
    public boolean isFinalShot;
    private transient Bus bus;

    public SectionGuideInfo(float aspectRatio, Orientation orientation, int sectionIdx, int sectionLayoutIndex) {
        this.aspectRatio = aspectRatio;
        this.orientation = orientation;
        this.firstShotOrientation = orientation;
        this.sectionIdx = sectionIdx;
        this.sectionLayoutIndex = sectionLayoutIndex;
        this.sectionLayout = SectionLayoutList.get(sectionLayoutIndex);
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    /**
     * Choosing a layout starts it over from its first section.
     */
    public void setSectionLayoutIndex(int index) {
        if (index != sectionLayoutIndex) {
            sectionLayoutIndex = index;
            sectionLayout = SectionLayoutList.get(index);
            reset();
        }
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        if (sectionIdx == 0) {
            firstShotOrientation = orientation;
        }
    }

    public int getDegree() {
        return orientation.degree;
    }

    public void reset() {
        sectionIdx = 0;
        firstShotOrientation = orientation;
    }

    /**
     * The final shot counts as an action in progress (TakeCtrl.isActionInProgress), so a change
     * is posted on the camera's bus as the capture flag's is.
     */
    public void setFinalShot(boolean finalShot) {
        if (isFinalShot != finalShot) {
            isFinalShot = finalShot;
            if (bus != null) {
                bus.post(CameraModelIntf.ActionInProgressStatus.ACTION_IN_PROGRESS);
            }
        }
    }

    public int getSectionCount() {
        return sectionLayout.sections.length;
    }

    public boolean isSingleSection() {
        return sectionLayoutIndex < 0 || getSectionCount() <= 1;
    }

    public boolean isFirstShot() {
        return sectionIdx == 0;
    }

    public boolean isLastShot() {
        return isSingleSection() || sectionIdx >= getSectionCount() - 1;
    }

    /**
     * Some sections are shot and the picture is not finished yet.
     */
    public boolean isShotInProgress() {
        return !isSingleSection() && sectionIdx > 0 && sectionIdx < getSectionCount();
    }

    public SectionLayout.Section getCurrentSection() {
        return sectionLayout.sections[Math.min(sectionIdx, getSectionCount() - 1)];
    }

    public SectionLayout.Section[] getOrderedSection() {
        return sectionLayout.sections;
    }

    /**
     * Moves to the next section. After the last one the guide starts over when rewind is set;
     * otherwise it stays past the end (all sections done) until reset.
     */
    public void increaseSectionIdx(boolean rewind) {
        if (isSingleSection()) {
            return;
        }
        sectionIdx++;
        if (sectionIdx >= getSectionCount()) {
            sectionIdx = rewind ? 0 : getSectionCount();
        }
        if (sectionIdx == 0) {
            firstShotOrientation = orientation;
        }
    }

    /**
     * With the self-timer on, the remaining sections of a collage are shot one after another.
     */
    public boolean needToRunShotAfterInterval() {
        return isShotInProgress() && CameraStatePreferenceAsyncImpl.instance().getTimerType().isOn();
    }

    /** The current section pulses while a collage is being shot. */
    public boolean needToAnimate() {
        return !isSingleSection() && sectionIdx < getSectionCount();
    }

    public boolean needToUpdateGreenFillAnimationBeginTime(SectionGuideInfo other) {
        return other.sectionIdx != sectionIdx || other.sectionLayout != sectionLayout;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return String.format("layout=%d, section=%d, ratio=%.4f, orientation=%s", sectionLayoutIndex, sectionIdx, aspectRatio, orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(aspectRatio);
        dest.writeInt(orientation.ordinal());
        dest.writeInt(firstShotOrientation.ordinal());
        dest.writeInt(sectionIdx);
        dest.writeInt(sectionLayoutIndex);
        dest.writeInt(isFinalShot ? 1 : 0);
    }

    public static final Parcelable.Creator<SectionGuideInfo> CREATOR = new Parcelable.Creator<SectionGuideInfo>() {
        @Override
        public SectionGuideInfo createFromParcel(Parcel in) {
            float ratio = in.readFloat();
            Orientation o = Orientation.values()[in.readInt()];
            Orientation first = Orientation.values()[in.readInt()];
            int idx = in.readInt();
            int layout = in.readInt();
            SectionGuideInfo info = new SectionGuideInfo(ratio, o, idx, layout);
            info.firstShotOrientation = first;
            info.isFinalShot = in.readInt() == 1;
            return info;
        }

        @Override
        public SectionGuideInfo[] newArray(int size) {
            return new SectionGuideInfo[size];
        }
    };
}
