/*
 * Supplies the home panel's fixed list of seven entries, each with a name, an attribute text and
 * an icon taken from the resource triples below. readSource rebuilds the entries after applying
 * the current language and updates the count, so the list is empty until it has run. openItem
 * switches to the file panel and dispatches a command chosen by the entry's origin tag. The file
 * operations it cannot perform all return or call notErr. Rows are inflated from the shared row
 * layout, and the location is always "home:" with scheme "home".
 */
package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.sourceforge.lormerix.LormeRix;
import net.sourceforge.lormerix.Panels;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

public class HomeAdapter extends CommanderAdapterBase {

    private static final String TAG = "Home";
    public static final String DEFAULT_LOC = "home:";
    private Item[] items = null;
    /**
     * Each triple holds the name string resource, the attribute string resource and the icon
     * drawable, read by makeItem at indices 0, 1 and 2.
     */
    private final int[] HELP = new int[] { R.string.m_help, R.string.blank, R.drawable.helphome };
    private final int[] FAST = new int[] { R.string.m_fast, R.string.blank, R.drawable.fasttaggerhome };
    private final int[] VIEW = new int[] { R.string.m_view, R.string.blank, R.drawable.viewmetadatahome };
    private final int[] COMP = new int[] { R.string.m_compare, R.string.blank, R.drawable.metadatacomparehome };
    private final int[] INSP = new int[] { R.string.m_inspect, R.string.blank, R.drawable.inspecthome };
    private final int[] SLIDE = new int[] { R.string.m_slide, R.string.blank, R.drawable.slideshowhome };
    private final int[] SEARCH = new int[] { R.string.ms_search, R.string.blank, R.drawable.searchhome };

    private final Context myContext;
    private int nameWidth, parentWidth;

    public HomeAdapter(Context context) {
        super(context, 771);
        // items is still null here, so the count starts at 0 until readSource fills the list.
        setCount(getNumItems());
        myContext = context;
    }

    private Item makeItem(int[] nfr, String origin) {
        Item item = new Item();
        // The two string resources are resolved through s, and the icon id is kept as is; origin
        // is the tag that openItem matches on.
        item.name = s(nfr[0]);
        item.attr = s(nfr[1]);
        item.icon_id = nfr[2];
        item.origin = origin;
        return item;
    }

    @Override
    public int setMode(int mode, int order) {
        // super.setMode runs only when none of the bits in 0x303 are set in the requested mode,
        // e.g. mode 0x4 passes and mode 0x1 does not. Bit 0x2000 is cleared from the resulting
        // mode either way.
        if ((mode & 0x303) == 0) {
            super.setMode(mode, order);
        }
        this.mode &= ~0x2000;
        return this.mode;
    }

    @Override
    public boolean hasFeature(CommanderAdapter.Feature feature) {
        switch (feature) {
        // Sorting is reported as unsupported, so the entries keep the order readSource gives them.
        case SORTING:
            return false;
        default:
            return super.hasFeature(feature);
        }
    }

    @Override
    public Uri getUri() {
        return Uri.parse(toString());
    }

    @Override
    public boolean readSource(final Uri u, String where) {
        // A null URI keeps the current entries and still reports success.
        if (u == null) {
            return true; // nothing has changed, everything is okay.
        }
        try {
            // items is cleared first. If building fails, the error is logged, and notify(where)
            // still runs and true is returned.
            items = null;
            // Use array as an intermediate storage
            ArrayList<Item> tmp = new ArrayList<Item>();
            // Bc home area is static, update the menu depend on current
            // language selected
            Utils.changeLanguage(ctx);

            // Add to this position of list to have a possibility to "move"
            // item in the list
            tmp.add(makeItem(HELP, "help"));
            // The order of these additions is the display order, and also the index that openItem
            // receives.
            tmp.add(makeItem(FAST, "fast"));
            tmp.add(makeItem(VIEW, "view"));
            tmp.add(makeItem(COMP, "compare"));
            tmp.add(makeItem(INSP, "inspect"));
            tmp.add(makeItem(SLIDE, "slide"));
            tmp.add(makeItem(SEARCH, "search"));
            // The list is copied into a fixed array, and setCount keeps the base adapter's count
            // equal to its length.
            items = new Item[tmp.size()];
            tmp.toArray(items);
            setCount(getNumItems());
        } catch (Exception ex) {
            Utils.logE(TAG, "readSource", ex);
        }
        notify(where);
        return true;
    }

    @Override
    public void reqItemsSize(SparseBooleanArray selected) {
        // Home entries are not files, so this and the other file operations only hand off to
        // notErr.
        notErr();
    }

    @Override
    public boolean copyItems(SparseBooleanArray selected, CommanderAdapter to, boolean move) {
        return notErr();
    }

    @Override
    public boolean createFile(String fullName) {
        return notErr();
    }

    @Override
    public void createFolder(String fullName) {
        notErr();
    }

    @Override
    public boolean deleteItems(SparseBooleanArray selected) {
        return notErr();
    }

    @Override
    public void openItem(int i) {
        // At any moment when user can touch the icon to see help panel
        // we need always to switch current panel to the file panel.
        Panels myPanels = ((LormeRix) myContext).panels;
        myPanels.setCurrentPanel(myPanels.getFilePanel(), true);
       
        Item item = (Item) getItem(i);
        // Each origin tag maps to one command id; an unknown tag dispatches nothing.
        if ("help".equals(item.origin)) {
            commander.dispatchCommand(R.id.about);
        } else if ("fast".equals(item.origin)) {
            commander.dispatchCommand(R.id.fasttagger);
        } else if ("view".equals(item.origin)) {
            commander.dispatchCommand(R.id.viewmetadata);
        } else if ("compare".equals(item.origin)) {
            commander.dispatchCommand(R.id.comparemetadata);
        } else if ("inspect".equals(item.origin)) {
            commander.dispatchCommand(R.id.inspectmetadata);
        } else if ("slide".equals(item.origin)) {
            commander.dispatchCommand(R.id.slideshow);
        } else if ("search".equals(item.origin)) {
            commander.dispatchCommand(R.id.searchmetadata);
        }
    }

    @Override
    public boolean receiveItems(String[] fileNames, int mask) {
        return notErr();
    }

    @Override
    public boolean renameItem(int i, String newName, boolean move) {
        return notErr();
    }

    @Override
    public void setUri(Uri u) {
        /* intentionally empty */
    }

    private int getNumItems() {
        return items == null ? 0 : items.length;
    }

    @Override
    public String getItemName(int position, boolean fullPath) {
        // fullPath is ignored; once items exists, the position must be in range.
        return items == null ? "" : items[position].name;
    }

    @Override
    public Object getItem(int i) {
        // Indexes the array directly, so readSource must have filled it first.
        return items[i];
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        Item item = (Item) getItem(i);
        // A null entry yields a null view rather than an inflated row.
        return (item == null) ? null : getView(row, parent, item);
    }

    @Override
    public View getView(View row, ViewGroup parent, Item item) {

        View rowView = null;
        try {
            // The parent width is read on every bind; while it is 0, for example before layout,
            // the icon is hidden.
            parentWidth = parent.getWidth();

            if (row == null) { // create new view
                rowView = mInflater.inflate(R.layout.row, parent, false);
            } else {
                rowView = row;
                // A recycled row has its background reset to transparent before reuse.
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Mode bit 4 selects larger vertical padding of density times 5 pixels, e.g. 10 at
            // density 2, instead of 3.
            boolean fingerFriendly = (mode & 4) == 4;

            ImageView iconView = (ImageView) rowView.findViewById(R.id.fld_icon);
            TextView nameView = (TextView) rowView.findViewById(R.id.fld_name);

            if (iconView != null) {
                if (parentWidth > 0) {
                    iconView.setVisibility(View.VISIBLE); // probably not required
                    iconView.setAdjustViewBounds(true);
                    try {
                        // An icon id of -1 means no image is set.
                        if (item.icon_id != -1) {
                            iconView.setImageResource(item.icon_id);
                        }
                    } catch (OutOfMemoryError ofm) {
                        Utils.logE(TAG, "Memory", ofm);
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }

            // Text color falls back from ColorsKeeper to the default resource color, and a
            // non-zero colorCache on the item overrides both.
            int fgrColor = ck != null ? ck.fgrColor : ctx.getResources().getColor(
                    R.color.fgr_def);
            if (item.colorCache != 0x0) {
                fgrColor = item.colorCache;
            }

            if (nameView != null) {
                nameView.setText(item.name == null ? "???" : item.name);
                nameView.setTextColor(fgrColor);
                nameView.setTextSize(font_size);
                // The name field is given the full parent width.
                nameWidth = parentWidth;
                nameView.setWidth(nameWidth);
            }

            if (fingerFriendly) {
                int p = (int) (density * 5);
                rowView.setPadding(1, p, 2, p);
            } else {
                rowView.setPadding(1, 3, 2, 3);
            }

            rowView.setTag(null); // reset icon cache request

        } catch (Exception ex) {
            // Any other failure is logged, and whatever rowView holds at that point, possibly
            // null, is returned.
            Utils.logE(TAG, "home getView", ex);
        }
        return rowView;
    }

    @Override
    public String getPrintableName() {
        // The home panel has no printable name.
        return "";
    }

    @Override
    public String getScheme() {
        return "home";
    }

    @Override
    public String toString() {
        return DEFAULT_LOC;
    }
}
