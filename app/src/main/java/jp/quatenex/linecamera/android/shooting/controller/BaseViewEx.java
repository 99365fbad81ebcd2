/*
 * Base for the shooting screen's view wrappers. The constructor takes vf and vm from TakeCtrl,
 * registers on both event buses, and then calls onCreate; onDestroyView unregisters from both
 * buses.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import jp.quatenex.common.android.utils.attribute.LifeTimeAware;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

public abstract class BaseViewEx implements LifeTimeAware {

	protected final TakeCtrl tc;
	protected final ViewFindableById vf;
	protected final ViewModel vm;

	protected boolean ready;
	protected boolean destroyed;

	public BaseViewEx(TakeCtrl tc) {
		this.tc = tc;
		this.vf = tc.vf;
		this.vm = tc.vm;
		tc.gBus.register(this);
		tc.bus.register(this);
		// onCreate runs inside this constructor, before any subclass field initializers or
		// constructor body.
		onCreate();
	}

	protected abstract void onCreate();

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
