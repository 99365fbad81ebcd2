/*
 * Logs each lifecycle callback of a support-library Fragment, tagged with the instance, before
 * delegating unchanged to the superclass; CameraFragment extends it. It matches LoggingFragment
 * but has no onViewStateRestored override.
 */
package jp.quatenex.linecamera.android.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.android.commons.lang.LogObject;

public class LoggingV4Fragment extends Fragment {

	/**
	 * Shared with LoggingFragment, so both fragment kinds write to one log.
	 */
	public static final LogObject LOG = FragmentHelper.LOG;

	@Override
	public void onAttach(Activity activity) {
		// As in LoggingFragment, the log line is written before super, so a callback that throws
		// still leaves a trace.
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
		// Returns the superclass result; CameraFragment overrides this with its own layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LOG.debug("onViewCreated() : " + this);
		super.onViewCreated(view, savedInstanceState);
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
