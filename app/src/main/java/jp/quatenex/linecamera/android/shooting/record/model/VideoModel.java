/*
 * Holds the state of one video recording session: where the final, temporary, watermark, audio and
 * merge-list files go, the list of recorded clips, the timing values and the recording status.
 * reset() must run before recording starts, because it creates the file paths and the first clip.
 * The last entry of clipList is always the clip being recorded: stopClip writes its duration and
 * audio flag, and addClip starts a new one. Elapsed time comes from the clip durations plus
 * recordTime for the clip in progress. The state can be saved to a Bundle as Gson JSON through
 * onSaveState/build, and it can also travel as a Parcelable.
 */
package jp.quatenex.linecamera.android.shooting.record.model;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.record.utils.VideoFileUtil;

/**
 * 동영상 녹화에 대한 데이터를 유지한다.  
 */
public class VideoModel implements Parcelable {
	
	public static final String PREFIX_TEMP = "lc.temp.";
	public static final String VIDEO_TEMP_EXT = ".dat";
	private static final String AUDIO_TEMP_EXT = ".pcm";
	private static final String AAC_TEMP_EXT = ".aac";
	private static final String MP4_EXT = ".mp4";
	private static final String PREFIX_VIDEO = "linecamera_video_";
	/**
	 * Bundle key under which onSaveState stores the JSON and build reads it back.
	 */
	private static final String KEY_STATE = "key.videomodel";
	/**
	 * These six paths are set together by initFiles and share one timestamp.
	 */
	private File saveFile;
	private File tempVideoFile;
	private File watermarkVideoFile;
	private File tempAudioFile;
	private File tempAudioAACFile;
	private File mergeListFile;
	/**
	 * Start time of the current clip. stopClip and getCurrentClipDuration subtract it from the
	 * time they are given.
	 */
	private long beginTime;
	private long pausedTime;
	private long pausedDuration;
	private long duration;
	private RecordStatus recordStatus = RecordStatus.IDLE;
	/**
	 * Set by build when the restored status was PAUSE_REQUEST. needToRestore reads it and clears
	 * it.
	 */
	private boolean needToBusPaused;
	private Size videoSize = new Size();
	/**
	 * Never holds the same Clip twice. After initFiles it holds exactly one.
	 */
	private ArrayList<Clip> clipList = new ArrayList<Clip>();
	private boolean isSelected;
	private boolean checkDoneAudioPermission;
	/**
	 * Elapsed time of the clip in progress. getVideoTime adds it unless paused, and stopClip sets
	 * it back to 0.
	 */
	private long recordTime;
	private boolean saveRequest;
	private Orientation orientation;
	/**
	 * Marked volatile so that a write on one thread is seen by reads on other threads.
	 */
	private volatile boolean isCancel;
	private boolean disableAudio;

	public VideoModel() {
	}
	
	/**
	 * With a null bundle this returns a new model, which still needs reset(). A non-null bundle
	 * must hold the JSON written by onSaveState under KEY_STATE.
	 */
	public static VideoModel build(Bundle savedInstanceState) {
		VideoModel model;

		if (savedInstanceState != null) {
			Gson gson = new Gson();
			model = gson.fromJson(savedInstanceState.getString(KEY_STATE), VideoModel.class);
			// A pause that was requested but not yet finished when the state was saved is restored
			// as PAUSED, and needToRestore() will report it once.
			if(model.getRecordStatus() == RecordStatus.PAUSE_REQUEST) {
				model.recordStatus = RecordStatus.PAUSED;
				model.needToBusPaused = true;
			}
		} else {
			model = new VideoModel();
		}
		return model;
	}

	/**
	 * 촬영을 위해 값을 초기화한다.
	 */
	public void reset() {
		// initFiles runs first, so every reset gets fresh file names and a clip list holding one
		// new clip.
		initFiles();
		isSelected = false;
		pausedDuration = 0;
		pausedTime = 0;
		beginTime = 0;
		saveRequest = false;
		disableAudio = false;
		recordStatus = RecordStatus.IDLE;
	}

	/**
	 * Video, Audio 파일의 이름을 타임스탬프로 사용하여 작성한다. 
	 */
	private void initFiles() {
		// One timestamp T names every file. With T, saveFile is "linecamera_video_T.mp4" and
		// tempVideoFile is "lc.temp.T.mp4".
		File root = VideoFileUtil.getRoot();
		long time = System.currentTimeMillis();
		
		// 최종 결과 파일.
		saveFile = new File(root, PREFIX_VIDEO + time + MP4_EXT);
		// 임시 동영상 파일.
		tempVideoFile = new File(root, PREFIX_TEMP + time + MP4_EXT);
		// 워터마크 동영상 파일.
		watermarkVideoFile = new File(root, PREFIX_TEMP + "_watermark_" + time + VIDEO_TEMP_EXT);
		// 오디오 파이널.
		tempAudioFile = new File(root, PREFIX_TEMP + time + AUDIO_TEMP_EXT);
		tempAudioAACFile = new File(root, PREFIX_TEMP + time + AAC_TEMP_EXT);
		// 동영상 병합에 쓰이는 파일.
		mergeListFile = new File(root, "merge_" + time + ".txt");
		
		// Clear, then add one clip, so a new session never keeps clips from the previous one.
		clipList.clear();
		clipList.add(new Clip());
	}

	/**
	 * Returns true at most once after build flagged a restored pause. Later calls return false.
	 */
	public boolean needToRestore() {
		boolean result = false;
		if (needToBusPaused) {
			needToBusPaused = false;
			result = true;
		}
		return result;
	}

	public File getMergeListFile() {
		return mergeListFile;
	}

	/**
	 * The new clip becomes the one that stopClip and the clip-file getters use.
	 */
	public void addClip() {
		clipList.add(new Clip());
	}

	/**
	 * On an empty list, index -1 makes ArrayList throw IndexOutOfBoundsException.
	 */
	public void removeLastClip() {
		clipList.remove(clipList.size()-1);
	}

	/**
	 * 클립 정지
	 */
	public void stopClip(long videoTime) {
		// Example: beginTime 1000 and videoTime 4500 store 3500 ms. The audio flag comes from
		// isDisableAudio, so once any clip has audio off, clips stopped afterwards record it as
		// off too.
		getClip().duration = videoTime - beginTime;
		getClip().disableAudio = isDisableAudio();
		// Cleared because the clip's time now lives in its duration, and getVideoTime would
		// otherwise count it twice.
		recordTime = 0;
		Const.VideoLOG.debug("stopClip: " + getClip().getDuration());
	}

	/**
	 * 클립 녹화시간 계산
	 */
	public long getCurrentClipDuration(long videoTime) {
		return videoTime - beginTime;
	}

	private Clip getClip() {
		return clipList.get(clipList.size()-1);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
		Const.VideoLOG.debug("video start Time: " + beginTime);
		// Each clip measures its time from a fresh start, so pauses from before do not carry over.
		pausedDuration = 0;
	}

	public File getPreviewVideo() {
		// With exactly one clip the preview plays that clip's slice file directly. Otherwise it
		// plays the merged temporary file.
		return shouldMergeVideo() ? getTempVideoFile() : getTempVideoClipFile();
	}

	public File getPreviewAudio() {
		return shouldMergeVideo() ? getTempAudioFile() : getTempAudioClipFile();
	}

	public List<Clip> getClipList() {
		return clipList;
	}

	/**
	 * Adds only finished clip durations. Unlike getVideoTime(), it leaves out recordTime.
	 */
	public long getDuration() {
		long duration = 0L;
		for (Clip clip : getClipList()) {
			duration += clip.getDuration();
		}
		return duration;
	}

	public void setCheckDoneAudioPermission(boolean checkDoneAudioPermission) {
		this.checkDoneAudioPermission = checkDoneAudioPermission;
	}

	public boolean isCheckDoneAudioPermission() {
		// Below API 23 (M) the check is treated as done, because runtime permissions only start at
		// that level.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : checkDoneAudioPermission;
	}

	/**
	 * 오디오 꺼짐 여부 
	 */
	public boolean isDisableAudio() {
		// Any clip with audio off makes the whole recording report audio off. The model flag
		// matters only when no clip has it set.
		for (Clip clip : getClipList()) {
			if(clip.disableAudio) {
				return true;
			}
		}
		return disableAudio;
	}

	public void setDisableAudio(boolean disableAudio) {
		this.disableAudio = disableAudio;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getBeginTime() {
		return beginTime;
	}

	/**
	 * Example: clips of 2000 and 3500 ms with recordTime 1200 give 6700 while recording and 5500
	 * while paused.
	 */
	public long getVideoTime() {
		long duration = 0;
		for (Clip clip : clipList) {
			duration += clip.duration;
		}
		if (!isPaused()) {
			duration += recordTime;
		}
		return duration;
	}

	public long getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public long getVideoTime(long currentTime) {
		
		// Example: currentTime 9000, beginTime 4000 and pausedDuration 1000 give 4000 ms.
		return currentTime - beginTime - pausedDuration;
	}

	public void setRecordStatus(RecordStatus recordStatus) {
		this.recordStatus = recordStatus;
	}

	public boolean isRecordStarted() {
		return recordStatus != RecordStatus.IDLE;
	}

	public boolean isRecording() {
		// True for every status except IDLE and PAUSED, so it also includes PAUSE_REQUEST.
		return recordStatus != RecordStatus.IDLE && recordStatus != RecordStatus.PAUSED;
	}

	public boolean isPaused() {
		return recordStatus == RecordStatus.PAUSED;
	}

	public RecordStatus getRecordStatus() {
		return recordStatus;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public File getTempVideoClipFile() {
		return getClip().videoFile;
	}

	public File getTempVideoFile() {
		return tempVideoFile;
	}

	public File getTempAudioClipFile() {
		return getClip().audioFile;
	}

	public File getTempAudioFile() {
		return tempAudioFile;
	}

	public File getTempAudioAACFile() {
		return tempAudioAACFile;
	}

	/**
	 * 워터마크용 동영상 파일
	 */
	public File getWatermarkVideoFile() {
		return watermarkVideoFile;
	}

	public boolean isSaveRequest() {
		return saveRequest;
	}

	public void setSaveRequest(boolean saveRequest) {
		this.saveRequest = saveRequest;
	}

	public void setVideoSize(Size videoSize) {
		// Copies the width and height into this model's own Size, so later changes to the caller's
		// object do not affect it.
		this.videoSize.set(videoSize.width, videoSize.height);
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public Size getVideoSize() {
		return videoSize;
	}

	public boolean shouldMergeVideo() {
		// True for zero clips as well as for two or more.
		return getClipList().size() != 1;
	}

	public void onSaveState(Bundle outState) {
		Gson gson = new Gson();
		outState.putString(KEY_STATE, gson.toJson(this));
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setIsCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.saveFile);
		dest.writeSerializable(this.tempVideoFile);
		dest.writeSerializable(this.watermarkVideoFile);
		dest.writeSerializable(this.tempAudioFile);
		dest.writeSerializable(this.tempAudioAACFile);
		dest.writeSerializable(this.mergeListFile);
		dest.writeLong(this.beginTime);
		dest.writeLong(this.pausedTime);
		dest.writeLong(this.pausedDuration);
		dest.writeLong(this.duration);
		// A null status is written as -1, and the constructor turns -1 back into null.
		dest.writeInt(this.recordStatus == null ? -1 : this.recordStatus.ordinal());
		dest.writeSerializable(this.videoSize);
		// The write order must match the read order in VideoModel(Parcel). needToBusPaused,
		// checkDoneAudioPermission, saveRequest and isCancel are not written, so they come back as
		// false.
		dest.writeTypedList(this.clipList);
		dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
		dest.writeLong(this.recordTime);
		dest.writeInt(this.orientation == null ? -1 : this.orientation.ordinal());
		dest.writeByte(this.disableAudio ? (byte) 1 : (byte) 0);
	}

	protected VideoModel(Parcel in) {
		this.saveFile = (File) in.readSerializable();
		this.tempVideoFile = (File) in.readSerializable();
		this.watermarkVideoFile = (File) in.readSerializable();
		this.tempAudioFile = (File) in.readSerializable();
		this.tempAudioAACFile = (File) in.readSerializable();
		this.mergeListFile = (File) in.readSerializable();
		this.beginTime = in.readLong();
		this.pausedTime = in.readLong();
		this.pausedDuration = in.readLong();
		this.duration = in.readLong();
		int tmpRecordStatus = in.readInt();
		// Indexing values() by ordinal relies on RecordStatus keeping the same constant order on
		// both sides.
		this.recordStatus = tmpRecordStatus == -1 ? null : RecordStatus.values()[tmpRecordStatus];
		this.videoSize = (Size) in.readSerializable();
		this.clipList = in.createTypedArrayList(Clip.CREATOR);
		this.isSelected = in.readByte() != 0;
		this.recordTime = in.readLong();
		int tmpOrientation = in.readInt();
		this.orientation = tmpOrientation == -1 ? null : Orientation.values()[tmpOrientation];
		this.disableAudio = in.readByte() != 0;
	}

	public static final Parcelable.Creator<VideoModel> CREATOR = new Parcelable.Creator<VideoModel>() {
		@Override
		public VideoModel createFromParcel(Parcel source) {
			return new VideoModel(source);
		}

		@Override
		public VideoModel[] newArray(int size) {
			return new VideoModel[size];
		}
	};

	/**
	 * VideoModel 내 촬영될 파일의 클립 모델 정보
	 */
	public static class Clip implements Parcelable {

		File videoFile;
		File audioFile;
		long duration;
		boolean disableAudio;

		/**
		 * Each clip gets its own video and audio slice files from VideoFileUtil.
		 */
		Clip() {
			videoFile = VideoFileUtil.getSliceTempFile(MP4_EXT);
			audioFile = VideoFileUtil.getSliceTempFile(AUDIO_TEMP_EXT);
		}

		public File getAudioFile() {
			return audioFile;
		}

		public long getDuration() {
			return duration;
		}

		public File getVideoFile() {
			return videoFile;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Written in the same order that Clip(Parcel) reads.
			dest.writeSerializable(this.videoFile);
			dest.writeSerializable(this.audioFile);
			dest.writeLong(this.duration);
			dest.writeByte(this.disableAudio ? (byte) 1 : (byte) 0);
		}

		protected Clip(Parcel in) {
			this.videoFile = (File) in.readSerializable();
			this.audioFile = (File) in.readSerializable();
			this.duration = in.readLong();
			this.disableAudio = in.readByte() != 0;
		}

		public static final Parcelable.Creator<Clip> CREATOR = new Parcelable.Creator<Clip>() {
			@Override
			public Clip createFromParcel(Parcel source) {
				return new Clip(source);
			}

			@Override
			public Clip[] newArray(int size) {
				return new Clip[size];
			}
		};
	}
}
