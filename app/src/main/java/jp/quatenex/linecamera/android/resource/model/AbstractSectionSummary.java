package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;

import java.util.Date;

/**
 * A section as the shop's lists show it.
 */
public abstract class AbstractSectionSummary extends AbstractMarketAwareSection {
	/** The section shows a new mark until this date has been read. */
	public Date newMarkDate;
	public boolean hideOnList;

	public AbstractSectionSummary() {
	}

	public AbstractSectionSummary(Parcel in) {
		super(in);
		newMarkDate = (Date) in.readSerializable();
		hideOnList = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeSerializable(newMarkDate);
		dest.writeInt(hideOnList ? 1 : 0);
	}

	abstract public String getRepresentativeThumbnailUrl();

	private static final long serialVersionUID = 1L;
}
