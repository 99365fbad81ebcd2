package jp.quatenex.linecamera.android.common.model;

import java.io.Serializable;

import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

/**
 * The frame screen's state kept across a switch of edit screens: the chosen frame, its tab and
 * the frame the list points at.
 */
public class FrameStateData implements Serializable {
	private static final long serialVersionUID = 1L;

	public Frame current;
	public FrameTabType currentTabType;
	public Frame indicated;
}
