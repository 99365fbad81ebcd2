package jp.quatenex.linecamera.android.shooting.controller;

import jp.quatenex.common.android.utils.attribute.LifeTimeAware;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

/**
 * Base of the shooting screen's controllers: registered on the global and the screen bus from
 * construction until onDestroyView.
 */
public abstract class BaseCtrl implements LifeTimeAware {

	protected final TakeCtrl tc;
	protected final ViewFindableById vf;
	protected final ViewModel vm;

	protected boolean ready;
	protected boolean destroyed;

	public BaseCtrl(TakeCtrl tc) {
		this.tc = tc;
		this.vf = tc.vf;
		this.vm = tc.vm;
		tc.gBus.register(this);
		tc.bus.register(this);
	}

	@Override
	public void onReady() {
		ready = true;
	}

	@Override
	public void onDestroyView() {
		tc.gBus.unregister(this);
		tc.bus.unregister(this);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
	}
}
