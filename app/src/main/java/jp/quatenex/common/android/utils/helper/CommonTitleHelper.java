/*
 * Makes a tap on the title_layout view scroll a list back to its first row, either directly or
 * through a listener kept in the shared BeanContainer. A contained activity registers an
 * OnClickContainerHeaderListener with initHeaderListenerForContainedActivity, and the container's
 * title click, wired by initTitleLayoutForContainer, fetches that bean and calls it.
 */
package jp.quatenex.common.android.utils.helper;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;

public abstract class CommonTitleHelper {
	protected static final LogObject LOG = new LogObject("njapp");
	static BeanContainer container = BeanContainerImpl.instance();
	
	public static void initTitleLayout(final Activity owner, final AbsListView listView) {
		View titleLayout =  owner.findViewById(R.id.title_layout);
		// Layouts without title_layout are skipped silently and get no click handling.
		if (titleLayout != null) {
			titleLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listView != null) {
						LOG.info("TitleHelper.onClickHeader");
						listView.setSelection(0);
					}
				}
				
			});
		}
	}
	
	
	public static void initTitleLayoutForContainer(Activity owner) {
		View titleLayout =  owner.findViewById(R.id.title_layout);
		if (titleLayout != null) {
			titleLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The bean is looked up on each click, not when the click listener is bound,
					// so whichever listener is registered at tap time is called; with none
					// registered, the tap does nothing.
					OnClickContainerHeaderListener l = container.getNullableBean(OnClickContainerHeaderListener.class);
					if (l != null) {
						l.onClickContainerHeader();
					}
				}
				
			});
		}
	}

	public static void initHeaderListenerForContainedActivity(final Activity owner, final AbsListView listView) {
		OnClickContainerHeaderListener headerListener = new OnClickContainerHeaderListener() {

			@Override
			public void onClickContainerHeader() {
				
				LOG.info("TitleHelper.OnClickContainerHeaderListener");
				// listView must be non-null here, because unlike initTitleLayout there is no null
				// check.
				listView.setSelection(0);
			}
			
		};
		
		container.registerBean(OnClickContainerHeaderListener.class, headerListener);
	}

	public static interface OnClickContainerHeaderListener {
		void onClickContainerHeader();
	}
}
