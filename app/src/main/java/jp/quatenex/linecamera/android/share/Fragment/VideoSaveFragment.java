/*
 * Previews a recorded video and saves it to a final file before handing it to a chosen share
 * target. On resume a background thread waits for MuxerCtrl's merge, then on the main thread
 * starts the VideoView and a separate AudioPlayer, and starts the audio once the video reports
 * playing; pause stops both and joins that thread. A share click runs an async task that waits on
 * muxerLatch (released by onCompleted or by leaving), copies the save file or, when muted, the
 * watermark video file to its final place, registers it and marks that SaveType ready in Model.
 * While it runs, a status dialog shows a percentage that the update Runnable advances toward the
 * progress and next values reported by onUpdate. Back handling asks for confirmation when nothing
 * was saved and the preference asks for it, and otherwise cancels muxing and clears temp files.
 */
package jp.quatenex.linecamera.android.share.Fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.EnumMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.common.android.utils.widget.StatusChangeDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.common.util.StorageUtil;
import jp.quatenex.linecamera.android.share.activity.ShareAdapter;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.ShareItem;
import jp.quatenex.linecamera.android.share.model.UriHolder;
import jp.quatenex.linecamera.android.shooting.record.WatermarkAnimationView;
import jp.quatenex.linecamera.android.shooting.record.audio.AudioPlayer;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.utils.VideoFileUtil;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;

public class VideoSaveFragment extends LoggingV4Fragment implements Observer, SimpleProgressDialog.DialogPositionUpdatable, ShareAdapter.VideoShareCallback, MuxerCtrl.OnMuxCompletedListener {
    /**
     * Created in onCreateView on the main thread, so the update Runnable it posts touches the
     * dialog on that thread.
     */
    Handler handler;
    
    /**
     * Percentage shown during the first count-up phase of the update Runnable; 0 means that phase
     * is off, which onUpdate forces.
     */
    private int start;
    /**
     * Ceiling the update Runnable may creep progress up to before the next onUpdate call.
     */
    private int next;
    /**
     * Last percentage from onUpdate, also raised one step at a time by the update Runnable while
     * it is below next.
     */
    private int progress;
    
    /**
     * Hold time passed to the status dialog before it dismisses after a successful save.
     */
    private static final int STATUS_CHAGE_DIALOG_DELAY = 1000;
    /**
     * Request code for the success dismissal; the dismiss listener acts only on this code, so the
     * immediate dismissal after a failure (code -1) never shares.
     */
    private static final int REQ_STATUS_CHANGE_DIALOG = 1;

    /**
     * True while the save progress dialog is up; it blocks further share clicks and gates writes
     * of the percentage text.
     */
    private boolean isVisibleDialog;
    private StatusChangeDialog statusDialog;
    
    public final static String AREA_CODE = "vsh_mnu";
    public final static String TAG = "VideoShare";
    private final static String KEY_VIDEO_MODEL = "key.videoshare.videomodel";
    private final static String KEY_LOCATION = "key.videoshare.location";

    private static final int SAVE_DIALOG_DELAY = 500;
    
    private ImageButton soundButton;
    private ShareAdapter shareApdater;

    private SimpleTooltipCtrl simpleTooltipCtrl;

    private LogObject LOG = new LogObject(TAG);

    private boolean onError;
    private boolean onExitDialogOk;
    
    private MuxerCtrl muxerCtrl;
    /**
     * Starts with count 0 so await returns at once when muxing had already finished when the view
     * was created; onCreateView replaces it with a count-1 latch otherwise.
     */
    private CountDownLatch muxerLatch = new CountDownLatch(0);

    private VideoModel videoModel;
    private WatermarkAnimationView watermarkAnimationView;
    
    private View root;

    private VideoView videoView;
    private AudioPlayer audioPlayer;
    private Thread thread;
    /**
     * Volatile because start/stop write it on the main thread while PreviewSyncThread reads it in
     * its loop.
     */
    volatile boolean isRunning = true;

    private Model model = new Model();

    private Location location;
    
    /**
     * Holds the chosen save type and, per type, the final file and its registered content Uri;
     * static so delete can work on it without a fragment.
     */
    public static class Model {
        enum SaveType {
            NORMAL,
            MUTE,
        }
        
        private SaveType type = SaveType.NORMAL;
        
        private Uri muxVideoUri;
        private Uri muteVideoUri;

        private File muxVideoFile;
        private File muteVideoFile;
        
        /**
         * Every SaveType is put as false in the constructor, so get in isReadyForShare never
         * returns null and unboxing it cannot fail.
         */
        private final EnumMap<SaveType, Boolean> readyMap = new EnumMap<SaveType, Boolean>(SaveType.class);
        
        public Model() {
            for (SaveType type : VideoSaveFragment.Model.SaveType.values()) {
                readyMap.put(type, false);
            }
        }

        /**
         * Pairs the registered Uri with a file Uri for whichever type is currently selected; only
         * the fields of that type are used.
         */
        public UriHolder getUri() {
            UriHolder ret = null;
            switch(type) {
            case NORMAL:
                ret = new UriHolder(muxVideoUri, Uri.fromFile(muxVideoFile));
                break;
            case MUTE:
                ret = new UriHolder(muteVideoUri, Uri.fromFile(muteVideoFile));
                break;
            }
            return ret;
        }
    }
    
    /**
     * Body of PreviewSyncThread: wait for the merge, set up playback on the main thread, then
     * start audio when the video has actually begun so the two start together.
     */
    private Runnable startTask = new Runnable() {

        @Override
        public void run() {
            LOG.debug("PreviewSyncThread start!!!");

            try {
                LOG.debug("wait for video concat");
                
                // Blocks this background thread until merging ends; the failure path posts to the
                // main thread because exitOnError shows a dialog.
                muxerCtrl.waitForMerge();
                
                if(!muxerCtrl.isSuccess()) {
                    LOG.debug("error on video concat");
                    MainHandler.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            exitOnError();
                        }
                    });
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            // 停止されていれば再生しない
            if (!isRunning) {
                return;
            }

            // Lets this thread wait until the main thread has created audioPlayer and started the
            // video; the wait is capped at 3000 ms.
            final CountDownLatch prepareLatch = new CountDownLatch(1);
            MainHandler.handler.post(new Runnable() {

                @Override
                public void run() {
                    LOG.debug("prepare");

                    audioPlayer = new AudioPlayer(videoModel);
                    audioPlayer.prepare();
                    // Muting here, before playback starts, keeps a muted selection silent from the
                    // first frame.
                    if (model.type == Model.SaveType.MUTE) {
                        audioPlayer.setVolume(0.0f, 0.0f);
                    }

                    // Restarts both video and audio on completion, so the preview loops with the
                    // two kept together.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            LOG.debug("replay video");
                            videoView.start();
                            audioPlayer.restart();
                        }
                    });
                    videoView.setVideoPath(videoModel.getPreviewVideo().toString());
                    videoView.start();
                    prepareLatch.countDown();
                }
            });

            try {
                prepareLatch.await(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                MainHandler.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        exitOnError();
                    }
                });
                return;
            }

            // Spins without sleeping until the VideoView reports playing or stop() clears
            // isRunning; audio is started just once, then the flag is cleared to end the loop.
            while (isRunning) {
                if (!videoView.isPlaying()) {
                    continue;
                }
                // 音声の再生を再開
                audioPlayer.start();
                isRunning = false;
                break;
            }

            LOG.debug("PreviewSyncThread finished");
        }
    };

	/**
	 * Passes the model and location as arguments, which the framework restores when it recreates
	 * the fragment.
	 */
	public static VideoSaveFragment newInstance(VideoModel videoModel, Location location) {
		
		Bundle args = new Bundle();
		args.putParcelable(KEY_VIDEO_MODEL, videoModel);
		args.putParcelable(KEY_LOCATION, location);
		
		VideoSaveFragment shareFragment = new VideoSaveFragment();
		shareFragment.setArguments(args);
		
		return shareFragment;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		handler = new Handler();

		Bundle args = getArguments();
		// onCreateView needs both parcelables, so a fragment built without newInstance fails here.
		if(args == null) {
			throw new InvalidParameterException("no arguments");
		}
		
		// Paired with deleteObserver in onDestroyView; each notification re-initialises the share
		// adapter.
		ShareAppLoader.instance().addObserver(this);

		muxerCtrl = MuxerCtrl.getInstance();
		
		videoModel = args.getParcelable(KEY_VIDEO_MODEL);
		location = args.getParcelable(KEY_LOCATION);		

		root = inflater.inflate(R.layout.video_save_fragment, container, false);

		watermarkAnimationView = (WatermarkAnimationView) root.findViewById(R.id.share_watermark_view);

		videoView = (VideoView) root.findViewById(R.id.video_view);
		// Returning true marks errors as handled, so VideoView shows no error dialog of its own.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
		});
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // Drives the watermark animation from the video position so it stays in step with
                // playback and loops with it.
                watermarkAnimationView.setOnAnimationTimer(new WatermarkAnimationView.OnAnimationTimer() {
                    @Override
                    public long onRefreshTime() {
                        return videoView.getCurrentPosition();
                    }
                });

                // Fits the video rectangle into the view keeping aspect ratio; e.g. a 1920x1080
                // video in a 1080x1920 view scales by 0.5625 to 1080x607.5, so minSize is 607 and
                // sizes the watermark.
                RectF viewRect = new RectF(0, 0, videoView.getWidth(), videoView.getHeight());
                RectF videoRect = new RectF(0, 0, mp.getVideoWidth(), mp.getVideoHeight());
                Matrix matrix = new Matrix();
                matrix.setRectToRect(videoRect, viewRect, Matrix.ScaleToFit.CENTER);
                matrix.mapRect(videoRect);

                int minSize = (int) Math.min(videoRect.width(), videoRect.height());
                watermarkAnimationView.setWatermark(WatermarkAnimationType.TYPE1, minSize);
            }
        });

        watermarkAnimationView.setDuration(videoModel.getDuration());

        soundButton = (ImageButton) root.findViewById(R.id.share_button_sound);
        // A video recorded without audio is forced to MUTE and the button gets no listener, so it
        // cannot be switched back.
        if(videoModel.isDisableAudio()) {
            model.type = Model.SaveType.MUTE;
            soundButton.setSelected(true);
        } else {
    		soundButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Switching type changes which file a later save produces and what
    				// isReadyForShare reports, hence the adapter refresh below.
    				switch(model.type) {
    				case NORMAL:
    				    NStatHelper.sendEvent(AREA_CODE, "soundoffbutton");

    				    model.type = Model.SaveType.MUTE;
    				    if (audioPlayer != null) {
    				        audioPlayer.setVolume(0.0f, 0.0f);
    				    }

    				    showMessage(R.string.video_confirm_sound_off);
    					break;
    				case MUTE:
                        NStatHelper.sendEvent(AREA_CODE, "soundonbutton");

    				    model.type = Model.SaveType.NORMAL;
    				    if (audioPlayer != null) {
    				        audioPlayer.setVolume(1.0f, 1.0f);
    				    }

    				    showMessage(R.string.video_confirm_sound_on);
    					break;
    				}
    				soundButton.setSelected(model.type == Model.SaveType.MUTE);
    				shareApdater.notifyDataSetChanged();
    			}
    		});
        }

		View leftButton = root.findViewById(R.id.share_title_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(AREA_CODE, "backbutton");
				getActivity().onBackPressed();
			}
		});
		ResType.IMAGE.apply(leftButton, StyleGuide.SIMPLE_FG);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

		shareApdater = ShareAdapter.newVideoInstance(getActivity(), this);
		shareApdater.init(true);
		
		RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.share_app_list);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(shareApdater);
		
		// Only while muxing is still running does the save task need to wait; onCompleted releases
		// this latch.
		if(!muxerCtrl.isCompleted()) {
		    muxerLatch = new CountDownLatch(1);
		    muxerCtrl.setMuxCompletedListener(this);
		}

		return root;
	}

	/**
	 * The onError flag makes the exit alert appear once even when both the preview thread and
	 * MuxerCtrl report a failure.
	 */
	private void exitOnError() {
	    if(!onError) {
	        onError = true;
	        showErrorAlert(true);
	    }
	}

	@Override
	public void onResume() {
	    super.onResume();

	    start();
	}

    @Override
    public void onPause() {
        super.onPause();

        stop();
    }

    /**
     * A fresh thread is made on every resume because stop() ends the previous one; a merge already
     * known to have failed goes straight to the error alert.
     */
    private void start() {
        if (!muxerCtrl.isSuccess()) {
            LOG.debug("error on muxerCtrl");
            exitOnError();
        } else {
            isRunning = true;
            thread = new Thread(startTask, "PreviewSyncThread");
            thread.start();
        }
    }

    /**
     * Clearing the flag and the completion listener before stopping keeps the loop and replay from
     * restarting playback; the join waits at most 500 ms.
     */
    private void stop() {
        isRunning = false;

        videoView.setOnCompletionListener(null);
        videoView.stopPlayback();

        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        try {
            if (thread != null) {
                thread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onDestroyView() {
		ShareAppLoader.instance().deleteObserver(this);
		// MuxerCtrl is obtained through getInstance and kept past this view, so the NULL listener
		// keeps its callbacks off a destroyed fragment.
		muxerCtrl.setMuxCompletedListener(MuxerCtrl.OnMuxCompletedListener.NULL);
		super.onDestroyView();
	}

    @Override
    public void onShareItemClicked(final ShareItem item) {
        // Ignores clicks while a save is in progress, so only one save task runs at a time.
        if(isVisibleDialog) {
            return;
        }

        // The storage alert uses exit false, so OK only clears the adapter's pending item and the
        // screen stays open.
        if (!StorageUtil.isEnoughSaveVideo()) {
            showErrorAlert(R.string.video_share_save_lack_of_storage, false);
        } else {
            NStatHelper.sendEvent(AREA_CODE, "videosave");

            HandyAsyncTaskEx handyAsyncTaskEx = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    // Blocks the executor thread, not the UI, until the merge completes or back
                    // releases the latch.
                    muxerLatch.await();

                    // 保存方法によって状態を変切り替える。
                    // コンカット動画には透かしが入っているので、音声ミュートする場合は透かし動画が必要
                    // 透かし動画は一時ローカルファイルに保存されているので、最終的なファイル名に移動
                    switch(model.type) {
                    case NORMAL:
                        model.muxVideoFile = VideoFileUtil.copyTempToReal(videoModel.getSaveFile());
                        model.muxVideoUri = VideoFileUtil.registerVideo(model.muxVideoFile, videoModel.getDuration(), location);
                        // Marking the type ready makes isReadyForShare true for it and stops
                        // checkSaved from asking before exit.
                        model.readyMap.put(Model.SaveType.NORMAL, true);

                        break;
                    case MUTE:
                        model.muteVideoFile = VideoFileUtil.copyTempToReal(videoModel.getWatermarkVideoFile());
                        model.muteVideoUri = VideoFileUtil.registerVideo(model.muteVideoFile, videoModel.getDuration(), location);
                        model.readyMap.put(Model.SaveType.MUTE, true);

                        break;
                    }
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception  e) {
                    // Failure dismisses at once with code -1 so the listener does nothing; success
                    // shows the saved icon and, after the hold, the listener forwards the clicked
                    // item to the adapter.
                    if (!result) {
                        dismissStatusChangeDialog(-1, -1, 0, 0, null);
                        showErrorAlert(false);
                    } else {
                        dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, SAVE_DIALOG_DELAY, R.string.alert_saved, R.drawable.alert_icon_check, listener);
                    }
                }

                StatusChangeDialog.OnDialogDismissListener listener = new StatusChangeDialog.OnDialogDismissListener() {
                    @Override
                    public void onDialogDimissed(int requestCode) {
                        if (requestCode == REQ_STATUS_CHANGE_DIALOG) {
                            shareApdater.onClick(item);
                            shareApdater.notifyDataSetChanged();
                        }
                    }
                };
            });
            handyAsyncTaskEx.executeOnExecutor(ThreadingPolicy.VIDEO_ENCORDING_EXECUTOR, new Void[0]);

            // Shown right after the task is queued; updates from onUpdate feed its percentage
            // until the task's result dismisses it.
            showStatusChangeDialog();
        }
    }

    private void showErrorAlert(final boolean exit) {
        showErrorAlert(R.string.video_record_fail_common, exit);
    }

    /**
     * With exit, playback stops first and OK leaves the screen; without it, OK clears the
     * adapter's pending item. The dialog is not cancelable, so the user must press OK.
     */
    private void showErrorAlert(int contentTextId, final boolean exit) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener positiveClickLIListener;
        if(exit) {
            stop();

            positiveClickLIListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            };
        } else {
            positiveClickLIListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareApdater.clearPending();
                    shareApdater.notifyDataSetChanged();
                }
            };
        }
        builder.contentText(contentTextId).
                positiveText(R.string.ok).
                positiveStyle(StyleGuide.RED).positiveListener(positiveClickLIListener).
                cancelable(false).show();
    }
    
	/**
	 * Readiness follows the current type, e.g. after saving NORMAL and then muting it is false
	 * until the muted file is saved.
	 */
	@Override
    public boolean isReadyForShare() {
        return model.readyMap.get(model.type);
    }

    @Override
    public UriHolder getUri() {
        return model.getUri();
    }

    /**
     * Releases a save task waiting in executeExceptionSafely.
     */
    @Override
    public void onCompleted() {
        muxerLatch.countDown();
    }

    @Override
    public void onError() {
        exitOnError();
    }

    /**
     * Resetting start ends the count-up phase, so the update Runnable moves on to creeping from
     * the reported progress toward next.
     */
    @Override
    public void onUpdate(int progress, int next) {
        this.progress = progress;
        this.next = next;
        start = 0;

        updateDialogProgress(this.progress);
    }

    /**
     * The tooltip controller is created on first use and reused for later messages.
     */
    private void showMessage(int stringId) {
        if(simpleTooltipCtrl == null) {
            simpleTooltipCtrl = new SimpleTooltipCtrl(getContext(), root);
        }
        
        simpleTooltipCtrl.show(
                new SimpleTooltipCtrl.Param.Builder()
                .text(stringId).position(root).center(true).build());

    }

    /**
     * Returns true when it consumed back by showing the confirm dialog; OK sets onExitDialogOk so
     * the repeated back takes the else branch, which releases any waiting save task, cancels
     * muxing and clears temp files for this recording's begin time.
     */
    public boolean onBackPressed() {
        boolean ret;
        if(checkSaved() && muxerCtrl.isSuccess()){
            ret = true;
            
            new CustomAlertDialog.Builder(getActivity())
                .contentText(R.string.cancel_message)
                .positiveText(R.string.alert_cancel_message_positive)
                .positiveStyle(StyleGuide.RED)
                .positiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onExitDialogOk = true;
                        getActivity().onBackPressed();
                    }
                })
                .negativeText(R.string.alert_common_cancel)
                .show();
        } else {
            ret = false;

            muxerLatch.countDown();
            MuxerCtrl.getInstance().cancel();
            MuxerCtrl.getInstance().clearTempFiles(videoModel.getBeginTime());
        }
        
        return ret;
    }

    // 未保存で削除アラートを表示する設定の場合にtrue
    private boolean checkSaved() {
        // Gives false once the exit was confirmed; e.g. after saving only the muted file, saved is
        // true so no alert is shown.
        boolean ret = false;
        if(!onExitDialogOk) {
            boolean saved = false;
            for(boolean value : model.readyMap.values()) {
                if(value) {
                    saved = true;
                    break;
                }
            }

            ret = !saved && AppPreferenceAsyncImpl.instance().isNeedToShowVideoDeleteAlert();
        }
        return ret;
    }

    /**
     * Removes the file and content-resolver entry of each type whose Uri was registered; a type
     * never saved is skipped.
     */
    public static void  delete(Context context, Model model) {
        ContentResolver resolver = context.getContentResolver();
        if(model.muxVideoUri != null) {
            model.muxVideoFile.delete();
            resolver.delete(model.muxVideoUri, null, null);
        }
        if(model.muteVideoUri != null) {
            model.muteVideoFile.delete();
            resolver.delete(model.muteVideoUri, null, null);
        }
    }

    /**
     * Observer callback from ShareAppLoader: reloads the share targets.
     */
    @Override
    public void update(Observable observable, Object data) {
        shareApdater.init(true);
    }

    /**
     * Skips the write once the dialog has been dismissed or before it is shown.
     */
    private void updateDialogProgress(int progress) {
        if(isVisibleDialog) {
            statusDialog.setMessage(progress + "%");
        }
    }
    
    /**
     * Positions the dialog via update(Dialog) before showing it; below 100 % the count-up starts
     * at 1 and the update Runnable is posted.
     */
    public void showStatusChangeDialog() {
        isVisibleDialog = true;

        StatusChangeDialog.Builder builder = new StatusChangeDialog.Builder(getActivity());
        statusDialog = builder.setProgressBar(true).create();
        statusDialog.setCancelable(false);

        update(statusDialog);

        statusDialog.show();
        
        if (progress < 100) {
            start = 1;
            updateDialogProgress(start);

            handler.post(update);
        }
    }

    /**
     * A delay of 0 or less dismisses at once; otherwise the dialog switches to the result message
     * and icon and dismisses with reqCode after STATUS_CHAGE_DIALOG_DELAY.
     */
    private void dismissStatusChangeDialog(int reqCode, int delayTime, int msgResId, int iconResId, StatusChangeDialog.OnDialogDismissListener listener) {
        if (statusDialog != null) {
            isVisibleDialog = false;

            if (delayTime <= 0) {
                statusDialog.setDelayMillsBeforeDismiss(0);
                statusDialog.dismiss();
            } else {
                statusDialog.show();
                statusDialog.setDelayMillsBeforeDismiss(STATUS_CHAGE_DIALOG_DELAY);
                statusDialog.setProgress(false);
                statusDialog.setMessage(msgResId);
                statusDialog.setIcon(iconResId);
                statusDialog.setOnDismissListener(listener);

                statusDialog.dismiss(reqCode);
            }
        }
    }
    
    /**
     * First counts start up by one every 15 ms until it reaches progress; then raises progress by
     * one every 30 to 179 ms until it reaches next, polling every 100 ms at that ceiling, and
     * stops rescheduling once progress is over 99. E.g. progress 40, next 60: about 40 fast steps,
     * then 20 slower ones, then waiting.
     */
    private final Runnable update = new Runnable() {
        
        private Random random = new Random();
        
        public void run() { 
            if (start > 0 && start < progress) {
                start++;
                updateDialogProgress(start);
                handler.postDelayed(update, 15);
            } else {
                if (progress <= 99) {
                    if (progress >= next) {
                        handler.postDelayed(update, 100);
                    } else {
                        progress++;
                        updateDialogProgress(progress);
                        handler.postDelayed(update, 30 + random.nextInt(150));
                    }
                }
            }
        }
    };
    
    /**
     * Places the dialog at the top of the window, 55 dp above the video view's vertical centre, so
     * it sits over the preview.
     */
    @Override
    public void update(Dialog dialog) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP;

        Rect rect = new Rect();
        videoView.getGlobalVisibleRect(rect);

        params.y = rect.centerY() - GraphicUtils.dipsToPixels(55);
    }
}
