/*
 * Shows a panel above a section's list view that blocks downloading the section until a condition
 * is met, and unblocks it when that condition is satisfied. For MUSTBUY_CONTENTS sections whose
 * mission count is already reached, a confirm dialog marks the item valid and enables free
 * download. Otherwise the panel is lazily inflated from a ViewStub and download is disabled. The
 * panel then offers either a serial number typed in two halves and checked on the server, or a
 * button that opens a URL in a web view or through an ACTION_VIEW intent. The host activity judges
 * that URL step's result with isMustActionValidOnActivityResult. Serial failures are held in a
 * MustbuyFailureCounter that is loaded from and saved to the key-value DAO. update() must run
 * first, because it sets sectionDetail, saleType and listView, which show(), hide() and the click
 * handlers read.
 */
package jp.quatenex.linecamera.android.common.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.CustomWebviewHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.NetworkUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.common.android.utils.widget.DelKeyAwareEditText;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.DownloadButtonType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.MustPresentConfirmDialog;
import jp.quatenex.linecamera.android.gallery.util.PluralUtil;
import jp.quatenex.linecamera.android.resource.bo.MustItemBo;
import jp.quatenex.linecamera.android.resource.bo.MustItemBoImpl;
import jp.quatenex.linecamera.android.resource.dao.KeyValueDao;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.SaleType;

/**
 * Holds the panel views, the current section and the failure counter for one screen; all view work
 * here is done on the UI thread, and database access runs in background tasks.
 */
public class MustItemController {
    protected static final LogObject LOG = new LogObject("njapp");
    /**
     * Request code for the web view opened by the must-see button; the host activity passes it
     * back to isMustActionValidOnActivityResult.
     */
    public static final int REQ_CODE_MUST_SEE = 7001;
    /**
     * Request code for the ACTION_VIEW intent started by the must-review button; any result code
     * for it counts as done.
     */
    public static final int REQ_CODE_MUST_REVIEW = 7002;

    private Activity owner;
    private View viewRoot;
    private ListView listView;
    TextView appDescTextView;
    TextView appSubDescTextView;
    View containerLayout;
    View infoLayout;
    View inputLayout;
    EditText forepartText;
    DelKeyAwareEditText backpartText;
    /**
     * Length of each serial half. setSerialLength replaces the default with half the section's
     * serial length, and the confirm button is enabled only when both halves hold exactly this
     * many characters.
     */
    private int editTextMaxLength = 8;
    Button confirmBtn;

    BeanContainer container = BeanContainerImpl.instance();
    private SaleType saleType;
    private AbstractSectionDetail sectionDetail;
    /**
     * Set once by initLazily so the ViewStub is inflated only once; later shows reuse the inflated
     * views.
     */
    private boolean inited;

    MustbuyFailureCounter mustbuyFailureCounter = new MustbuyFailureCounter();
    private ShopDetailControllable shopDetailControllable;
    private EditModeAware editModeAware;

    /**
     * Passed unchanged to every MustItemBoImpl this class creates.
     */
    private boolean virtualValidated;

    public MustItemController(Activity owner, View viewRoot, ShopDetailControllable shopDetailControllable,
            EditModeAware editModeAware, boolean virtualValidated) {
        this.owner = owner;
        this.viewRoot = viewRoot;
        this.shopDetailControllable = shopDetailControllable;
        this.editModeAware = editModeAware;
        this.virtualValidated = virtualValidated;
    }

    /**
     * Splits the serial in two by integer division, so 16 gives 8 per half and 15 gives 7. The
     * front filter allows one extra character, 9 for a length of 16, so its TextWatcher can see
     * the overflow character and carry it into the back field. Must run after initLazily, because
     * it needs both edit texts.
     */
    private void setSerialLength(int serialLength) {
        this.editTextMaxLength = serialLength / 2;
        InputFilter fil[] = new InputFilter[1];
        fil[0] = new InputFilter.LengthFilter(this.editTextMaxLength + 1);
        forepartText.setFilters(fil);

        InputFilter filBack[] = new InputFilter[1];
        filBack[0] = new InputFilter.LengthFilter(this.editTextMaxLength);
        backpartText.setFilters(filBack);
    }

    /**
     * Does nothing, and keeps any earlier state, when there is no detail, when the sale type is
     * not a must item, or when the section is already validated. In those cases the panel is never
     * shown.
     */
    public void update(ListView listView, AbstractSectionDetail sectionDetail) {
        if (sectionDetail == null || !SaleType.isMustItem(sectionDetail.saleType)
                || sectionDetail.getSectionMeta().mustItemValidated) {
            return;
        }
        this.listView = listView;
        this.sectionDetail = sectionDetail;
        this.saleType = sectionDetail.saleType;
        show();
    }

    /**
     * Writes the failure counter only for MUSTBUY, or when update never set a sale type, and only
     * once the stored record has been loaded. This keeps an empty, unloaded counter from
     * overwriting the saved history; being loaded also means setSectionInfo has run, which getUrl
     * needs.
     */
    public void save() {
        if (saleType == null || saleType.equals(SaleType.MUSTBUY)) {
            if (mustbuyFailureCounter.isLoaded()) {
                HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                    @Override
                    public void onResult(boolean isSuccess, Exception exception) {
                    }

                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        DBContainer db = DBContainer.instance();
                        KeyValueDao dao = db.keyValueDao;
                        dao.put(mustbuyFailureCounter.getUrl(), mustbuyFailureCounter.toJson());
                        return true;
                    }
                });
                // The write runs on a worker thread, and its result is ignored by the empty
                // onResult.
                task.executeOnMultiThreaded();
            }
        }
    }

    private void show() {
        // The mission check is evaluated only for MUSTBUY_CONTENTS. A contents section with
        // missions still left falls through to the panel instead.
        if (SaleType.MUSTBUY_CONTENTS.equals(saleType) && isFullFillPresentableStatus()) {
            String itemName = sectionDetail.name;
            final MustPresentConfirmDialog dialog = new MustPresentConfirmDialog(owner, sectionDetail.getResourceType(), itemName);
            dialog.setOnConfirmListener(new MustPresentConfirmDialog.OnConfirmListener() {
                @Override
                public void OnConfirmed() {
                    // Persists validity first, then enables free download, so the section is
                    // already marked when the button changes.
                    handleMustActionConfirmed();
                    shopDetailControllable.updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else {
            // Views must exist before the next steps: getDescription writes to the sub-description
            // view, and setSerialLength sets filters on the edit texts.
            initLazily();

            shopDetailControllable.updateDownloadButton(DownloadButtonType.DISABLE_DOWNLOAD);

            appDescTextView.setText(getDescription());
            setSerialLength(sectionDetail.serialLength);

            // The container stays GONE from initLazily until its texts and filters are set, and
            // only then becomes visible.
            containerLayout.setVisibility(View.VISIBLE);
            updateLayout();
        }
    }

    /**
     * True once purchases reach or pass the mission count. For example, 5 missions with 5
     * purchased gives 0 and 7 purchased gives -2, so both are true, while 2 purchased gives 3,
     * which is false.
     */
    private boolean isFullFillPresentableStatus() {
        return (sectionDetail.missionCount - sectionDetail.purchasedCount) <= 0;
    }

    /**
     * For MUSTBUY_CONTENTS this also fills the sub-description as a side effect. The plural
     * message is chosen for the remaining count and given that count as its argument, and the
     * mission count is formatted into appDescription. For example, 5 missions with 2 purchased
     * gives the plural for 3, and "5" goes into the description. Other sale types return
     * appDescription as it is.
     */
    private String getDescription() {
        String s;
        if (SaleType.MUSTBUY_CONTENTS.equals(saleType)) {
            ResourceType type = sectionDetail.getResourceType();

            int missionCount = sectionDetail.missionCount;
            int forwardCount = sectionDetail.missionCount - sectionDetail.purchasedCount;

            String subDescription = PluralUtil.INSTANCE.getQuantityString(
                    getResIdPresentMissionCount(type), forwardCount,
                    forwardCount);

            appSubDescTextView.setText(Html.fromHtml(subDescription), TextView.BufferType.SPANNABLE);
            s = String.format(sectionDetail.appDescription, "" + missionCount);
        }
        else {
            s = sectionDetail.appDescription;
        }
        return s;
    }

    /**
     * Only STAMP and FRAME map to a plurals resource; any other type returns 0.
     */
    private int getResIdPresentMissionCount(ResourceType type) {
        if (ResourceType.STAMP.equals(type)) {
            return R.plurals.mustpresent_stamp_mission_count_message;
        }
        else if (ResourceType.FRAME.equals(type)) {
            return R.plurals.mustpresent_frame_mission_count_message;
        }
        return 0;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the container reports the height it wants. That
     * value is taken inside a posted Runnable, which sets the list's top margin to the height
     * minus 4dp so the list starts under the panel with a small overlap. This is called again
     * whenever the panel's content switches, because its height changes.
     */
    private void updateLayout() {
        containerLayout.measure(0, 0);
        containerLayout.bringToFront();
        listView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)listView.getLayoutParams();
                lp.topMargin = containerLayout.getMeasuredHeight() - GraphicUtils.dipsToPixels(4.0f);
                listView.setLayoutParams(lp);
            }
        });
    }

    /**
     * Returns early before the first initLazily, when no panel views exist. Otherwise it hides the
     * container and resets the list's top margin to 0, undoing updateLayout.
     */
    public void hide() {
        if (inited == false) {
            return;
        }
        if (containerLayout != null) {
            containerLayout.setVisibility(View.GONE);
        }

        listView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                lp.topMargin = 0;
                listView.setLayoutParams(lp);
            }
        });
    }

    /**
     * Only MUST_SEE and MUST_REVIEW get their own label; other sale types keep the label from the
     * layout.
     */
    private void setTextActionButton(Button btn) {
        if (saleType.equals(SaleType.MUST_SEE)) {
            btn.setText(String.valueOf(owner.getResources().getString(R.string.mustsee_url_go_btn)));
        }
        else if (saleType.equals(SaleType.MUST_REVIEW)) {
            btn.setText(String.valueOf(owner.getResources().getString(R.string.mustreview_url_go_btn)));
        }
    }

    /**
     * Goes on only when the network check returns true. MUST_SEE opens mustUrl in the web view,
     * and MUST_REVIEW hands it to any activity that handles ACTION_VIEW. Both report their result
     * through onActivityResult with the request codes above.
     */
    private void itemBtnClickNextAction() {
        if (NetworkUtils.showErrorToastIfNetworkNotAvailable()) {
            String url = sectionDetail.mustUrl;
            String itemCode="";
            if (saleType.equals(SaleType.MUST_SEE)) {
                itemCode="mustseebutton";
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://".concat(url);
                }
                CustomWebviewActivity.loadUrl(owner, url, REQ_CODE_MUST_SEE);
            }
            else if (saleType.equals(SaleType.MUST_REVIEW)) {
                itemCode="mustreviewbutton";
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(url));
                owner.startActivityForResult(marketIntent, REQ_CODE_MUST_REVIEW);
            }
            // A stats event is sent for every click that passes the network check. Its item code
            // stays empty for sale types other than the two above.
            NStatHelper.sendEvent(editModeAware.getEditMode(),
                    shopDetailControllable.getResourceType().nstat.sectionDetail, itemCode,
                    Long.toString(sectionDetail.getSectionId()));
        }
    }

    /**
     * A must-see result counts only when the web view helper accepts the result code, while a
     * review request is accepted whatever result code comes back.
     */
    public boolean isMustActionValidOnActivityResult(int requestCode, int resultCode) {
        return (requestCode == REQ_CODE_MUST_SEE && CustomWebviewHelper.isValidResultCode(resultCode))
                || requestCode == REQ_CODE_MUST_REVIEW;
    }

    /**
     * Persists validity through the business object and also sets the in-memory meta flag, so a
     * later update() for this section returns early.
     */
    public void handleMustActionConfirmed() {
        MustItemBo bo = new MustItemBoImpl(virtualValidated);
        bo.setItemValid(shopDetailControllable.getResourceType(), sectionDetail.getSectionId(), true);
        sectionDetail.getSectionMeta().mustItemValidated = true;
    }

    private void initLazily() {
        if (inited == true) {
            return;
        }
        inited = true;

        // A ViewStub leaves the view hierarchy after inflating, which is why the inited guard
        // above keeps this from running twice.
        ViewStub stub = (ViewStub)viewRoot.findViewById(R.id.camera_mustbuy_stub);
        stub.inflate();

        containerLayout = viewRoot.findViewById(R.id.mustbuy_container_layout);
        containerLayout.setBackgroundColor(SkinHelper.getColorFromAttrWithAlpha100(R.attr.color_fg02_10, 25));
        containerLayout.setVisibility(View.GONE);
        appDescTextView = (TextView) viewRoot.findViewById(R.id.mustbuy_description);
        appSubDescTextView = (TextView) viewRoot.findViewById(R.id.mustbuy_sub_description);

        infoLayout = viewRoot.findViewById(R.id.mustbuy_info_layout);
        // The info view shows first, and the serial input stays hidden until the serial button is
        // pressed for MUSTBUY.
        infoLayout.setVisibility(View.VISIBLE);

        inputLayout = viewRoot.findViewById(R.id.mustbuy_input_layout);
        inputLayout.setVisibility(View.GONE);

        Button btn = (Button) viewRoot.findViewById(R.id.mustbuy_serial_input_btn);
        ResType.BG.apply(StyleGuide.P1_01, Option.DEEPCOPY , btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saleType is read at click time, so the button acts on the section most recently
                // passed to update.
                if (saleType.equals(SaleType.MUSTBUY)) {
                    NStatHelper.sendEvent(editModeAware.getEditMode(),
                            shopDetailControllable.getResourceType().nstat.sectionDetail,
                            "serialbutton", Long.toString(sectionDetail.getSectionId()));
                    inputLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                    updateLayout();
                }
                else {
                    itemBtnClickNextAction();
                }
            }
        });

        setTextActionButton(btn);

        //컨탠츠 미션차감 정보표시 분기 처리
        View mustpresentDivider = viewRoot.findViewById(R.id.mustpresent_divider);

        // Contents sections show the remaining-mission text and its divider but have no action
        // button.
        if (saleType.equals(SaleType.MUSTBUY_CONTENTS)) {
            appSubDescTextView.setVisibility(View.VISIBLE);
            mustpresentDivider.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
        }
        else {
            appSubDescTextView.setVisibility(View.GONE);
            mustpresentDivider.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
        }

        confirmBtn = (Button) viewRoot.findViewById(R.id.mustbuy_confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the OK tap, then starts the server check, which may be refused by the
                // failure counter.
                NStatHelper.sendEvent("srl", "ok", Long.toString(sectionDetail.getSectionId()));
                requestServerValidataion();
            }
        });
        // Stays disabled until loadFailureCounter finishes and both halves are full;
        // updateConfirmBtn re-evaluates this.
        confirmBtn.setEnabled(false);
        ResType.BG.apply(StyleGuide.P1_01, Option.DEEPCOPY , confirmBtn);

        forepartText = (EditText) viewRoot.findViewById(R.id.forepart_edittext);
        // Moves the character typed past the front half into the back half. With halves of 4,
        // typing "E" after "ABCD" while the back holds "XY" leaves "ABCD" in front and "EXY"
        // behind, with the cursor at position 1 of the back. If the back is already full, the
        // extra character is simply cut off. setText inside this callback fires the watcher again,
        // but by then the length is within the limit, so only the confirm button is refreshed.
        forepartText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (forepartText.length() > editTextMaxLength) {
                    if (backpartText.getText().length() == editTextMaxLength) {
                        // The back half is full, so the extra character is dropped, and the cursor
                        // is put back at the end of the front field.
                        forepartText.setText(forepartText.getText().subSequence(0, editTextMaxLength));
                        updateConfirmBtn();
                        forepartText.setSelection(editTextMaxLength);
                        return;
                    } else {
                        int selectedPos = 0;
                        if (forepartText.length() == editTextMaxLength + 1) {
                            selectedPos++;
                            // The new back text is the overflow character followed by the existing
                            // back text. The back was shorter than the limit here, so the result
                            // fits.
                            String text = "" + forepartText.getText().charAt(editTextMaxLength) + backpartText.getText();
                            if (text.length() > editTextMaxLength) {
                                text = text.substring(0, editTextMaxLength);
                            }

                            backpartText.setText(text);
                            forepartText.setText(forepartText.getText().subSequence(0, editTextMaxLength));
                        }

                        // Focus moves to the back half and the cursor goes just after the carried
                        // character, which is position 1, or 0 if nothing was carried.
                        backpartText.requestFocus();
                        backpartText.setSelection(selectedPos);
                    }
                }
                updateConfirmBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        backpartText = (DelKeyAwareEditText) viewRoot.findViewById(R.id.backpart_edittext);
        // Backspace with the cursor at position 1 of the back half deletes that first character
        // and jumps to the end of the front half. Returning true consumes the key. For example,
        // "EXY" becomes "XY", and focus goes to the front field. At any other cursor position the
        // key is left to the default handling.
        backpartText.setOnDelKeyEventListener(new DelKeyAwareEditText.OnDelKeyEventListener() {
            @Override
            public boolean onDelKeyEvent() {
                boolean rtn = false;
                if (backpartText.getSelectionStart() == 1) {
                    String text = backpartText.getText().toString();
                    text = text.substring(1, text.length());
                    backpartText.setText(text);

                    forepartText.requestFocus();
                    forepartText.setSelection(forepartText.length());
                    rtn = true;
                }
                return rtn;
            }
        });
        backpartText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateConfirmBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Started last, because its result callback calls updateConfirmBtn, which needs confirmBtn
        // and both edit texts to exist.
        loadFailureCounter();
    }

    /**
     * The section info must be set before getUrl builds the storage key. The saved JSON is read on
     * a worker thread, and onResult refreshes the confirm button whether the read succeeded or
     * failed. If the read throws, fromJson is never called, so loaded stays false and the confirm
     * button stays disabled.
     */
    private void loadFailureCounter() {
        mustbuyFailureCounter.setSectionInfo(sectionDetail.getResourceType(), sectionDetail.getSectionId());
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                updateConfirmBtn();
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                DBContainer db = DBContainer.instance();
                KeyValueDao dao = db.keyValueDao;
                mustbuyFailureCounter.fromJson(dao.get(mustbuyFailureCounter.getUrl()));
                return true;
            }
        });
        task.executeOnMultiThreaded();
    }

    /**
     * While the counter reports a lockout, only the too-many-inputs dialog is shown and no server
     * call is made. Otherwise the two halves are joined and sent under a progress task. An
     * exception shows the network dialog without counting a failure, a false result records one,
     * and a true result shows success and marks the meta as validated.
     */
    private void requestServerValidataion() {
        if (mustbuyFailureCounter.checkTimeToShowWarn(new Date())) {
            showTooManyInputDialog();
        }
        else {
            SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    MustItemBo bo = new MustItemBoImpl(virtualValidated);
                    return bo.isSerialValid(shopDetailControllable.getResourceType(),
                            sectionDetail.getSectionId(),
                            forepartText.getText().toString() + backpartText.getText().toString());
                }

                @Override
                public void onResult(boolean isSuccess, Exception exception) {
                    if (exception != null) {
                        showWarnDialog(exception);
                    }
                    else if (!isSuccess) {
                        // The failure is stored in memory only here; save() writes it to the
                        // database.
                        mustbuyFailureCounter.addFailure(new Date());
                        showInvalidSerialDialog();
                    }
                    else {
                        showValidSerialDialog();
                        sectionDetail.getSectionMeta().mustItemValidated = true;
                    }
                }
            });
            task.executeOnMultiThreaded();
        }
    }

    /**
     * Halves of 8 enable the button only at 8 and 8. A 7 and 8 split, or a counter that has not
     * loaded yet, keeps it disabled.
     */
    private void updateConfirmBtn() {
        if (!mustbuyFailureCounter.isLoaded()) {
            updateConfirmBtn(false);
        } else {
            updateConfirmBtn(backpartText.length() == editTextMaxLength &&
                    forepartText.length() == editTextMaxLength);
        }
    }

    private void updateConfirmBtn(boolean enabled) {
        confirmBtn.setEnabled(enabled);
    }

    private void showTooManyInputDialog() {
        new CustomAlertDialog.Builder(owner)
        .contentText(R.string.mustbuy_too_many_input)
        .positiveText(R.string.button_confirm)
        .show();
    }

    /**
     * The same network message is shown whatever the exception is, and the argument is not read.
     */
    private void showWarnDialog(Exception exception) {
        new CustomAlertDialog.Builder(owner)
        .contentText(R.string.exception_network)
        .positiveText(R.string.button_confirm)
        .show();
    }

    /**
     * The dialog cannot be cancelled, so the user has to tap confirm. It only closes the dialog
     * and leaves the typed serial in place for editing.
     */
    private void showInvalidSerialDialog() {
        new CustomAlertDialog.Builder(owner)
        .titleText(R.string.mustbuy_authentification_failure_title)
        .contentText(R.string.mustbuy_authentification_failure_msg)
        .positiveText(R.string.button_confirm)
        .positiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialogHelper.dismissDialogSafely(dialog);
            }
        })
        .titleStyle(StyleGuide.FG04_01)
        .cancelable(false)
        .show();
    }

    /**
     * Confirming enables free download and hides the panel, which also resets the list margin. The
     * dialog cannot be cancelled, so this path always runs before the user goes back to the
     * screen.
     */
    private void showValidSerialDialog() {
        new CustomAlertDialog.Builder(owner)
        .titleText(R.string.mustbuy_authentification_success_title)
        .contentText(R.string.mustbuy_authentification_success_msg)
        .positiveText(R.string.button_confirm)
        .positiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shopDetailControllable.updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
                hide();
                AlertDialogHelper.dismissDialogSafely(dialog);
            }
        })
        .titleStyle(StyleGuide.P1_01)
        .cancelable(false)
        .show();
    }
}
