/*
 * Lists the gallery's folders with a cover thumbnail and an item count, leaving out folders that
 * have nothing to show. The folders are read from GalleryModel, and in image-only mode the image
 * count is used instead of the full count. A tap on a folder passes its id and name to
 * LineGalleryActivity.openPhotoList, and the close button cancels the gallery with an empty
 * GalleryPosition, so the host must be a LineGalleryActivity. refresh reloads the list only while
 * the view exists, because onDestroyView clears the view reference.
 */
package jp.quatenex.linecamera.android.gallery.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.common.helper.GlideHelper;
import jp.quatenex.linecamera.android.gallery.attribute.Refreshable;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.media.SimpleMediaSet;
import jp.quatenex.linecamera.android.gallery.model.CollageGalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryPosition;

/**
 * The gallery's root screen: every folder (bucket) with its cover and item count, in the order
 * GalleryModel gives (all photos, the LINE camera and camera folders, then the rest by name).
 * A folder opens its photo list. In the collage gallery a folder also shows how many of its
 * photos are picked.
 */
public class FolderListFragment extends LoggingV4Fragment implements Refreshable {

    private View view;
    private GalleryType galleryType;
    private boolean isImageOnly;
    private FolderAdapter adapter;
    private ListView listView;
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gallery_folder_list_fragment, container, false);
        Bundle args = getArguments();
        // These keys must match the ones the caller put into the arguments bundle; a missing
        // image-only flag reads as false, which shows every item.
        galleryType = (GalleryType) args.getSerializable("gallaryType");
        isImageOnly = args.getBoolean("gallery.const.isImageOnly");

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LineGalleryActivity) getActivity()).cancel(new GalleryPosition());
            }
        });

        // An empty view with a fixed text that says there are no photos.
        emptyView = view.findViewById(R.id.empty_view);
        ((TextView) view.findViewById(R.id.empty_text)).setText(R.string.gallery_no_photos);

        adapter = new FolderAdapter();
        listView = (ListView) view.findViewById(R.id.folder_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the filtered list held by the adapter, not the model's full
                // folder list.
                SimpleMediaSet folder = adapter.getItem(position);
                ((LineGalleryActivity) getActivity()).openPhotoList(folder.mId, folder.mName);
            }
        });
        // The first load runs here; later changes arrive through refresh.
        loadFolders();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view marks it as gone, so a refresh that arrives after this point does
        // nothing.
        view = null;
    }

    private void loadFolders() {
        List<SimpleMediaSet> folders = new ArrayList<SimpleMediaSet>();
        for (SimpleMediaSet folder : GalleryModel.getInstance().getFolderList(isImageOnly)) {
            // A folder with nothing left to show (e.g. all its photos deleted) is left out.
            if (getCount(folder) > 0) {
                folders.add(folder);
            }
        }
        adapter.setFolders(folders);
        // The empty message appears only once the model has finished loading. While it is still
        // loading with no folders, both the list and the message stay hidden.
        boolean empty = folders.isEmpty() && GalleryModel.getInstance().isLoaded();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(folders.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private int getCount(SimpleMediaSet folder) {
        // The same count drives the filter in loadFolders and the number shown in each row.
        return isImageOnly ? folder.mImageCount : folder.mCount;
    }

    @Override
    public void refresh() {
        if (view != null) {
            loadFolders();
        }
    }

    private class FolderAdapter extends BaseAdapter {
        private List<SimpleMediaSet> folders = new ArrayList<SimpleMediaSet>();

        void setFolders(List<SimpleMediaSet> folders) {
            // The given list replaces the current one rather than being copied, and the rows are
            // redrawn.
            this.folders = folders;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public SimpleMediaSet getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the folder (bucket) id.
            return folders.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A recycled row is reused, and every field is set again below so nothing from its
            // previous folder is left behind.
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_folder_list_item, parent, false);
            }
            SimpleMediaSet folder = getItem(position);
            ((TextView) itemView.findViewById(R.id.folder_name)).setText(folder.mName);
            ((TextView) itemView.findViewById(R.id.folder_count)).setText(String.valueOf(FolderListFragment.this.getCount(folder)));

            TextView selectedCount = (TextView) itemView.findViewById(R.id.folder_selected_count);
            // Only the collage gallery has picks to count; the album gallery uses 0, which hides
            // the badge.
            int selected = galleryType == GalleryType.COLLAGE
                    ? CollageGalleryModel.getInstance().getSelectedItemCountForFolder(folder.mId) : 0;
            selectedCount.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
            selectedCount.setText(String.valueOf(selected));

            ImageView cover = (ImageView) itemView.findViewById(R.id.folder_cover);
            // The cover is the folder's item, loaded as a square thumbnail with a center crop.
            // Glide bound to this fragment follows its lifecycle, and a failed load or a folder
            // with no item shows the load-failed icon.
            if (folder.getItem() != null) {
                Glide.with(FolderListFragment.this).load(folder.getItem().getUri()).asBitmap()
                        .override(GlideHelper.getThumbLength(), GlideHelper.getThumbLength())
                        .centerCrop()
                        .error(R.drawable.icon_loadfailed_large)
                        .into(cover);
            } else {
                cover.setImageResource(R.drawable.icon_loadfailed_large);
            }
            return itemView;
        }
    }
}
