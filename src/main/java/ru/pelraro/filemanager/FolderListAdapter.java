/*
 * Supplies a spinner with a list of folder names. The closed spinner shows the chosen name with
 * the header layout. Each row of the open drop-down uses the drop-down layout, indented by its
 * position, and the last entry is highlighted. The adapter shares the caller's list with its
 * ArrayAdapter base, so both read the same entries.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "FolderListAdapter")
public class FolderListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private final static Log LOG = Log.getLog(FolderListAdapter.class);

    private final int mSpinnerHeaderItemId;
    private final int mDropDownFolderItemId;
    /**
     * Kept by reference, not copied, so changes to the caller's list show up on the next bind.
     */
    private final List<String> mFodlerSnapshot;

    public FolderListAdapter(Context context, int headerItemId,
                             List<String> folderSnapshot, int dropDownFolderItemId) {
        super(context, headerItemId, folderSnapshot);

        mFodlerSnapshot = folderSnapshot;
        mSpinnerHeaderItemId = headerItemId;
        mDropDownFolderItemId = dropDownFolderItemId;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder viewHolder;
        // Views are reused when Android passes one back; the holder stored in the tag skips the
        // findViewById calls.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params of the layout's root are not
            // applied.
            view = inflater.inflate(mSpinnerHeaderItemId, null);

            viewHolder = new HeaderViewHolder();
            viewHolder.folderIcon = (ImageView) view.findViewById(R.id.spinner_folder_icon);
            viewHolder.folderName = (TextView) view.findViewById(R.id.spinner_folder_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) view.getTag();
        }

        String folderName = mFodlerSnapshot.get(i);
        // A null name leaves a reused view showing its previous text.
        if (folderName != null) {
            viewHolder.folderName.setText(folderName);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mDropDownFolderItemId, parent, false);

            viewHolder = new DropDownViewHolder();
            viewHolder.folderIcon = (ImageView) convertView.findViewById(R.id.dropdown_folder_icon);
            viewHolder.folderName = (HighlightedTextView) convertView.findViewById(R.id.dropdown_folder_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DropDownViewHolder) convertView.getTag();
        }

        bindHolder(viewHolder, position);

        int dp_15 = getContext().getResources().getDimensionPixelSize(R.dimen.folder_item_padding);
        // Each entry is indented one step further than the one above it: with a 15px dimension,
        // position 0 gets 15px on the left and position 2 gets 45px. The other sides always get
        // one step.
        convertView.setPadding(dp_15 * (position + 1), dp_15, dp_15, dp_15);

        return convertView;
    }

    private void bindHolder(DropDownViewHolder viewHolder, int i) {
        // Only the last entry is highlighted: with three names, index 2. A null name skips all
        // binding, so a reused row keeps its old text and highlight.
        String folderName = mFodlerSnapshot.get(i);
        if (folderName != null) {
            boolean selected;
            if (i == mFodlerSnapshot.size() - 1) {
                selected = true;
            } else {
                selected = false;
            }
            viewHolder.folderName.setText(folderName);
            viewHolder.folderName.setHighlighted(selected);
            viewHolder.folderIcon.setSelected(selected);
            if (selected) {
                viewHolder.folderName.setTextColor(getContext().getResources().getColor(R.color.folder_name_highlighted));
            } else {
                viewHolder.folderName.setTextColor(getContext().getResources().getColor(R.color.folder_name_normal));
            }
        }
    }

    private static class HeaderViewHolder {
        ImageView folderIcon;
        TextView folderName;
    }

    private static class DropDownViewHolder {
        ImageView folderIcon;
        HighlightedTextView folderName;
    }

}
