/*
 * Runs one section download on its own screen. The resource type picks the stamp or the frame
 * download service, and this activity listens to that service, dropping callbacks for other
 * sections by id. Progress updates a bar and a percentage label. A result or the back key ends the
 * screen with the code the caller reads in onActivityResult.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionDetail;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.DownloadService;
import jp.quatenex.linecamera.android.resource.service.FrameSectionDownloadService;
import jp.quatenex.linecamera.android.resource.service.ResultType;
import jp.quatenex.linecamera.android.resource.service.StampSectionDownloadService;

/**
 * Downloads one section (a stamp or frame pack) while showing its progress, then returns
 * RESULT_OK when it is in place, RESULT_CANCELED otherwise (back cancels the download).
 */
public class SectionDownloadActivity extends Activity implements DownloadListener {

    static final String PARAM_SECTION_DETAIL = "sectionDetail";
    static final String PARAM_SECTION_DETAIL_PARAM = "sectionDetailParam";
    static final String PARAM_RESOURCE_TYPE = "resourceType";

    private DownloadService<AbstractSectionDetail> service;
    private AbstractSectionDetail sectionDetail;
    private ProgressBar progressBar;
    private TextView progressText;

    public static void startActivityForResult(Activity activity, int requestCode, AbstractSectionDetail sectionDetail,
                                              SectionDetailParam sectionDetailParam, ResourceType resourceType) {
        Intent intent = new Intent(activity, SectionDownloadActivity.class);
        // Because of the cast, the detail passed in must be Parcelable, or this throws
        // ClassCastException before the screen opens.
        intent.putExtra(PARAM_SECTION_DETAIL, (Parcelable) sectionDetail);
        intent.putExtra(PARAM_SECTION_DETAIL_PARAM, sectionDetailParam);
        intent.putExtra(PARAM_RESOURCE_TYPE, resourceType);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_download);
        progressBar = (ProgressBar) findViewById(R.id.section_download_progress);
        progressText = (TextView) findViewById(R.id.section_download_text);

        sectionDetail = getIntent().getParcelableExtra(PARAM_SECTION_DETAIL);
        ResourceType type = (ResourceType) getIntent().getSerializableExtra(PARAM_RESOURCE_TYPE);
        BeanContainer container = BeanContainerImpl.instance();
        // A missing type, or any type that is not a stamp type, falls back to the frame service.
        if (type != null && type.isStampResource()) {
            service = (DownloadService) container.getBean(StampSectionDownloadService.class);
        } else {
            service = (DownloadService) container.getBean(FrameSectionDownloadService.class);
        }
        // The listener is registered before the download starts, so no progress or result of this
        // download is missed.
        service.registerListener(this);
        // When the section is already downloading, for instance after the screen was recreated,
        // the screen only listens instead of starting a second download.
        if (!service.isDownloading(sectionDetail.getSectionId())) {
            service.download(sectionDetail);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate, so callbacks stop reaching this finished
        // screen.
        service.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result code is set before super.onBackPressed finishes the activity, so the caller
        // sees RESULT_CANCELED.
        service.cancel(sectionDetail.getSectionId());
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onResult(long id, ResultType result, Exception exception) {
        // Callbacks carry a section id; those for other sections are skipped.
        if (id != sectionDetail.getSectionId()) {
            return;
        }
        // Any result that is not a success maps to RESULT_CANCELED.
        setResult(result.isSuccess() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onProgress(long id, int progress) {
        if (id != sectionDetail.getSectionId()) {
            return;
        }
        progressBar.setProgress(progress);
        // A progress of 42 shows as 42% next to the bar.
        progressText.setText(progress + "%");
    }
}
