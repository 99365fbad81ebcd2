/*
 * Shows the user's stamp history of one HistoryType in a grid. The close button returns a canceled
 * result. A "more" button toggles a popup whose button, after confirmation, deletes all history of
 * that type. updateMoreBtn queries the database and hides the more button and popup when the list
 * is empty. The onSelect methods load the stamp's bitmap asynchronously, record its size, save the
 * selection to history and return RESULT_OK with the stamp, which StampDrawActivity forwards to
 * its own caller.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.StampHistoryListAdapter;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.StampShopHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

public class StampHistoryActivity extends BaseActivity {
	/**
	 * StampDrawActivity matches this code in onActivityResult to forward the result.
	 */
	public static final int REQ_CODE_STAMP_HISTORY = 20001;
	public static final String PARAM_STAMP_HISTORY_TYPE = "stampHistoryType"; 

	/**
	 * Read from the launch intent; selects the list shown by the adapter, the list checked by
	 * updateMoreBtn and the history that delete-all clears.
	 */
	private HistoryType historyType;
	private View moreBtn;
	private ViewGroup popupLayout;

	
    public static void startActivityForResult(Activity activity, HistoryType historyType) {
    	Intent intent = new Intent(activity, StampHistoryActivity.class);
    	intent.putExtra(PARAM_STAMP_HISTORY_TYPE, historyType);
    	activity.startActivityForResult(intent, REQ_CODE_STAMP_HISTORY);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.camera_stamp_history_layout);
                
        Intent intent = getIntent();
        historyType  = (HistoryType) intent.getSerializableExtra(PARAM_STAMP_HISTORY_TYPE);
        
		GridView gridview = (GridView) findViewById(R.id.gridview);
		final StampHistoryListAdapter adapter = new StampHistoryListAdapter(this, historyType);			
		gridview.setAdapter(adapter);
		// The list is built after the adapter has been attached to the grid.
		adapter.makeOverallList();

    	ImageButton historyCloseBtn = (ImageButton) findViewById(R.id.stamp_history_close_btn);
    	historyCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No data intent is sent, so StampDrawActivity's onActivityResult skips this
				// result entirely.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
    	ResType.IMAGE.apply(historyCloseBtn, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
    	
    	popupLayout= (ViewGroup)findViewById(R.id.stamp_history_popup_layout);
    	// The popup starts hidden; moreBtn toggles it.
    	popupLayout.setVisibility(View.GONE);
    	
    	moreBtn = findViewById(R.id.stamp_history_more_btn);
    	ResType.IMAGE.apply(moreBtn, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
    	moreBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			popupLayout.setVisibility(popupLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    		}
    	});
        updateMoreBtn();
        
    	View popupBtn = findViewById(R.id.stamp_history_popup_btn);
    	popupBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			int msg = R.string.clear_all;
    			new CustomAlertDialog.Builder(StampHistoryActivity.this)
    			.contentText(msg)
    			.positiveText(R.string.alert_delete_history_msg_positive)
    			.positiveStyle(StyleGuide.RED)
    			.positiveListener(new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							// After deleting, the grid is rebuilt and the more button is
    							// checked again; the dismiss listener then hides the popup.
    							MyStampHelper.deleteAllHistory(historyType, 0, false);
    							adapter.makeOverallList();
    							updateMoreBtn();    		    			
    						}
    					})
    					.negativeText(R.string.alert_common_cancel)
    					.onDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								popupLayout.setVisibility(View.GONE);
							}
						})
    					.show();
    			}
    		});
    	View popupText = findViewById(R.id.stamp_history_popup_text);
    	ResType.TEXT.apply(popupText, StyleGuide.FG05_01);
    	View popupIcon = findViewById(R.id.stamp_history_popup_icon);    		
    	ResType.IMAGE.apply(popupIcon, Option.DEEPCOPY, StyleGuide.FG05_01);
	}
    
    /**
     * Loads the my-stamp list in the background, then onSucceeded hides the more button and popup
     * if the list is empty. Nothing here ever shows the button again, so once hidden it stays
     * hidden for the rest of the activity's life.
     */
    public void updateMoreBtn() {
    	DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
    		List<HistoryDao.HistoryDaoItem> photoDaoHistory;
    		
    		@Override
    		protected boolean executeDbWork() {
    			DBContainer dbContainer = DBContainer.instance();
    			photoDaoHistory = dbContainer.historyDao.getMyStampList(historyType);
    			
    			return true;
    		}

    		@Override
    		protected void onSucceeded() {
    			if (photoDaoHistory.isEmpty()) {
    				moreBtn.setVisibility(View.GONE);
    				popupLayout.setVisibility(View.GONE);
    			}
    		}
    	};
    	dbTask.execute();
    }
    
    /**
     * Only the bitmap's size is used, so it is released right away. If the bitmap is null, the
     * stamp is still saved and returned, just without a size.
     */
    public void onSelectPhotoStamp(final Stamp stamp) {
        MyStampHelper.getBitmapAsync(StampHistoryActivity.this, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(SafeBitmap smb) {
				if (smb != null) {
					stamp.setImageSize(smb.getWidth(), smb.getHeight());
					smb.release();
				}				
				StampShopHelper.saveStampSelectionHistory(getStampParam(HistoryType.MYSTAMP_PHOTO, stamp, null));									
				setActivityResult(stamp, true);
 		    	finish();
			}
			
			@Override
			public boolean isShowingProgress() {
				return true;
			}
    	});
    }
    
    /**
     * Same flow as onSelectPhotoStamp, but the history type is MYSTAMP_BRUSH and the scale is
     * reset to 1.0 before saving, so the history records scale 1.
     */
    public void onSelectDrawStamp(final Stamp stamp) {
        MyStampHelper.getBitmapAsync(StampHistoryActivity.this, stamp.id, false, new MyStampHelper.OnMyStampBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(SafeBitmap smb) {
				if (smb != null) {
					stamp.setImageSize(smb.getWidth(), smb.getHeight());
					stamp.setScale(1.0f);
					smb.release();
				}
				StampShopHelper.saveStampSelectionHistory(getStampParam(HistoryType.MYSTAMP_BRUSH, stamp, null));									
				setActivityResult(stamp, true);
 		    	finish();
			}
			
			@Override
			public boolean isShowingProgress() {
				return true;
			}
    	});
    }
    
    /**
     * The builder takes the id, the effective scale and the section id; the title and package name
     * are set only when non-null, and both callers pass a null title.
     */
    private MyStampHelper.MyStampParam getStampParam(HistoryType history, Stamp stamp, String sectionTitle) {
		MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(history, stamp.id)
									.setScale(stamp.getEffectiveScale())
									.setSectionId(stamp.sectionId)
									.build();
		if (sectionTitle != null) {
			param.setSectionTitle(sectionTitle);
		}
		if (stamp.packageName != null) {
			param.setPackageName(stamp.packageName);
		}
    	return param;
    }
    
    /**
     * The cast to Parcelable throws a ClassCastException if a Stamp is not Parcelable.
     */
    private void setActivityResult(Stamp stamp, boolean isPhotoStamp) {
    	Intent data = new Intent();
    	data.putExtra("selectedHistory", true);
    	data.putExtra("shopType", ShopType.STAMP);
    	data.putExtra("selectedStamp", (Parcelable) stamp);
    	data.putExtra("selectedPhotoStamp", isPhotoStamp);
    	setResult(RESULT_OK, data);
    }
}
