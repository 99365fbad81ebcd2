/*
 * Shows one downloadable font and lets the user download it. onCreate resolves the font either
 * from the intent or by id from the list held by FontOverviewBo, loading that list in the
 * background first when it is empty. bindFont then fills the views and, for a found font, wires
 * the button and registers downloadListener. The button calls startDownload, and the listener
 * updates the status by font id, closing the screen on success.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.resource.bo.EmptyOnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBo;
import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.FontDownloadService;
import jp.quatenex.linecamera.android.resource.service.ResultType;

/**
 * Detail of one server font: its name and sample image, and the download button. The font comes
 * with the intent, or by id (from a link) out of the font list, loaded first if it isn't. While the font
 * downloads the button shows the progress; when done the screen closes with RESULT_OK.
 */
public class TextFontDownloadDetailActivity extends BaseActivity implements EditModeAware {

    static final String PARAM_LOCALED_FONT = "paramLocaledFont";
    static final String PARAM_LOCALED_FONT_ID = "paramLocaledFontId";
    static final String PARAM_DECO_EDIT_TYPE = "paramDecoEditType";

    /**
     * Stays EDIT when the intent carries no mode.
     */
    private EditMode editMode = EditMode.EDIT;
    private LocaledFont font;
    private FontDownloadService fontDownloadService;
    private Button downloadBtn;
    private TextView statusText;
    /**
     * Set in onDestroy and read by the background load's result, which may arrive after the screen
     * is gone.
     */
    private boolean destroyed;

    public static void startActivity(Activity activity, LocaledFont font, EditMode editMode) {
        Intent intent = new Intent(activity, TextFontDownloadDetailActivity.class);
        intent.putExtra(PARAM_LOCALED_FONT, font);
        intent.putExtra(PARAM_LOCALED_FONT_ID, font.getId());
        intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);
        activity.startActivity(intent);
    }

    public static void startActivity(Activity activity, long fontId, EditMode editMode) {
        Intent intent = new Intent(activity, TextFontDownloadDetailActivity.class);
        // Only the id is sent; onCreate looks the font up in the font list.
        intent.putExtra(PARAM_LOCALED_FONT_ID, fontId);
        intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_text_font_detail_layout);

        Intent intent = getIntent();
        EditMode mode = (EditMode) intent.getSerializableExtra(PARAM_DECO_EDIT_TYPE);
        if (mode != null) {
            editMode = mode;
        }
        BeanContainer container = BeanContainerImpl.instance();
        LocaledFont given = (LocaledFont) intent.getSerializableExtra(PARAM_LOCALED_FONT);
        final FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
        // A missing id reads as 0 and is looked up like any other id.
        final long fontId = intent.getLongExtra(PARAM_LOCALED_FONT_ID, 0);
        fontDownloadService = container.getBean(FontDownloadService.class);
        // The screen waits for a load only when the intent has no font and the list is empty.
        // Otherwise it binds at once, and a missing FontOverviewBo ends in the not-found state.
        if (given == null && fontBo != null && fontBo.isContainerEmpty()) {
            // A link at a cold start: the font list is loaded first.
            new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() {
                    fontBo.load(new EmptyOnLoadListener());
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception exception) {
                    // A result that arrives after onDestroy is dropped, so the views of a finished
                    // screen are not touched.
                    if (destroyed) {
                        return;
                    }
                    // The load result is not checked: if the list still lacks this id, findFont
                    // returns null and the screen shows not found.
                    bindFont(findFont(fontBo, fontId));
                }
            }).executeOnMultiThreaded();
        } else {
            bindFont(given != null ? given : findFont(fontBo, fontId));
        }
    }

    private void bindFont(LocaledFont found) {
        font = found;
        TextView nameText = (TextView) findViewById(R.id.font_detail_name);
        ImageView sampleImage = (ImageView) findViewById(R.id.font_detail_image);
        downloadBtn = (Button) findViewById(R.id.font_detail_download_btn);
        statusText = (TextView) findViewById(R.id.font_detail_status);

        // With no font, the button stays disabled and no listener is registered, so no download
        // can start from this screen.
        if (font == null) {
            nameText.setText("");
            statusText.setText(R.string.font_detail_not_found);
            downloadBtn.setEnabled(false);
            return;
        }
        nameText.setText(font.getName());
        ImageDownloader imageDownloader = BeanContainerImpl.instance().getBean("noResourceSmallImageDownloader", ImageDownloader.class);
        // The sample image is skipped when the downloader bean or the image URL is missing; the
        // name still shows.
        if (imageDownloader != null && font.getImageUrl() != null) {
            imageDownloader.download(font.getImageUrl(), sampleImage);
        }
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        fontDownloadService.registerListener(downloadListener);
        // Syncs the button with the service, so a download already running for this font shows as
        // in progress on entry.
        updateDownloadingState(fontDownloadService.isDownloading(font.getId()));
    }

    /**
     * Searches the app-language, system-language and English lists in that order and returns the
     * first id match, so a font in several lists comes from the earliest one. Returns null when
     * there is no Bo or no match.
     */
    private static LocaledFont findFont(FontOverviewBo fontBo, long id) {
        if (fontBo == null) {
            return null;
        }
        FontOverviewContainer fonts = fontBo.getContainer();
        List<LocaledFont> all = new ArrayList<LocaledFont>();
        all.addAll(fonts.listWithAppLang);
        all.addAll(fonts.listWithSystemLang);
        all.addAll(fonts.listWithEngLang);
        for (LocaledFont candidate : all) {
            if (candidate.getId() == id) {
                return candidate;
            }
        }
        return null;
    }

    private void startDownload() {
        // A download already running for this font is not started twice.
        if (!fontDownloadService.isDownloading(font.getId())) {
            fontDownloadService.download(font.getId());
        }
        // The button is disabled at once, before the service reports any progress.
        updateDownloadingState(true);
    }

    private void updateDownloadingState(boolean downloading) {
        // The button is enabled only while no download runs; the status text is empty when idle.
        downloadBtn.setEnabled(!downloading);
        statusText.setText(downloading ? getString(R.string.font_detail_downloading) : "");
    }

    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onResult(long id, ResultType result, Exception exception) {
            // Callbacks for other fonts, or callbacks that arrive before a font is bound, are
            // ignored.
            if (font == null || id != font.getId()) {
                return;
            }
            if (result.isSuccess()) {
                setResult(RESULT_OK);
                finish();
            } else {
                // The failure message is set after updateDownloadingState, which clears the status
                // text; in the other order the status would end up empty.
                updateDownloadingState(false);
                statusText.setText(R.string.font_detail_download_failed);
            }
        }

        @Override
        public void onProgress(long id, int progress) {
            if (font != null && id == font.getId()) {
                // At 42 the status shows the downloading label followed by " 42%".
                statusText.setText(getString(R.string.font_detail_downloading) + " " + progress + "%");
            }
        }
    };

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Guarded in case the service was never fetched; the listener is removed whether or not
        // bindFont registered it.
        if (fontDownloadService != null) {
            fontDownloadService.unregisterListener(downloadListener);
        }
        super.onDestroy();
    }

    @Override
    public EditMode getEditMode() {
        // Reports the mode from the intent, or EDIT by default, to EditModeAware callers.
        return editMode;
    }
}
