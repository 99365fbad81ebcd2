/*
 * Loads and updates generic section metadata through DatabaseAsyncTask jobs, each of which gets
 * the shared DBContainer and calls its genercSectionMetaDao. load replaces the cached map and then
 * notifies an optional listener from onSucceeded. getMap returns that cached map, which is null
 * until a load has stored it. The two update overloads write either a folded flag or a folded item
 * name for one section id and report nothing back.
 */
package jp.quatenex.linecamera.android.common.db;

import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

public class GenericSectionDBUtil {
	
	public interface OnGenericSectionLoadListener {
		void onDataLoaded();
	}
	
	private Map<Long, GenericSectionMeta> genericSectionMeta;
	
	/**
	 * Returns the map stored by the latest load, or null before any load has stored one.
	 */
	public Map<Long, GenericSectionMeta> getMap() {
		return genericSectionMeta;
	}
	
	/**
	 * The listener may be null; it is called only from onSucceeded, after executeDbWork has
	 * replaced the map field.
	 */
	public void load(final OnGenericSectionLoadListener listener) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();
				genericSectionMeta = cameraDB.genercSectionMetaDao.getMap();
				return true;
			}

			@Override
			protected void onSucceeded() {
				if (listener != null) {
					listener.onDataLoaded();
				}
			}
			
			
		};
		dbTask.execute();
	}
	
	public void update(final long sectionId, final boolean folded) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();
				cameraDB.genercSectionMetaDao.update(sectionId, folded);
				return true;
			}

			@Override
			protected void onSucceeded() {
				
			}
		};
		dbTask.execute();
	}	
	
	public void update(final long sectionId, final String foledItemName) {
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();
				cameraDB.genercSectionMetaDao.update(sectionId, foledItemName);
				return true;
			}

			@Override
			protected void onSucceeded() {
				
			}
		};
		dbTask.execute();
	}		
}
