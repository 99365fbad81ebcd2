/*
 * Logs each lifecycle callback of a framework Fragment, tagged with the instance, before handing
 * it unchanged to the superclass. Subclasses get this trace output simply by extending the class
 * and calling super from their own overrides. Every method logs first and then delegates, so
 * behaviour matches a plain Fragment apart from the log lines.
 */
package jp.quatenex.linecamera.android.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.android.commons.lang.LogObject;

public class LoggingFragment extends Fragment{

	/**
	 * The same logger object as LoggingV4Fragment, so both fragment kinds write to one log.
	 */
	public static final LogObject LOG = FragmentHelper.LOG;

	@Override
	public void onAttach(Activity activity) {
		// Logging comes before super in every callback, so the line is written even if the
		// superclass call throws.
		LOG.debug("onAttach() : " + this);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate() : " + this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("onCreateView() : " + this);
		// Returns whatever the superclass builds; subclasses that need a layout must override
		// this.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LOG.debug("onViewCreated() : " + this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Unlike the other callbacks, this one also logs the restored bundle, which is null when
		// there is no saved state.
		LOG.debug(String.format("onViewStateRestored(%s) : %s", savedInstanceState, this));
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.debug("onActivityCreated() : " + this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		LOG.debug("onStart() : " + this);
		super.onStart();
	}

	@Override
	public void onResume() {
		LOG.debug("onResume() : " + this);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOG.debug("onSaveInstanceState() : " + this);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		LOG.debug("onPause() : " + this);
		super.onPause();
	}

	@Override
	public void onStop() {
		LOG.debug("onStop() : " + this);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		LOG.debug("onDestroyView() : " + this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOG.debug("onDestroy() : " + this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		LOG.debug("onDetach() : " + this);
		super.onDetach();
	}
}
