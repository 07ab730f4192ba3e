/*
 * Holds what every panel adapter shares: context, commander, mode bits, colours, font size, the
 * row count and the row view. Construction or Init reads the settings, and Init also attaches the
 * commander and loads the colours. getView binds one Item to a recycled or new R.layout.row view,
 * sizing the icon to the thumbnail size and colouring the text from the item or its file type. A
 * row needing a thumbnail is marked and the adapter's monitor is notified. Many interface methods
 * have neutral defaults here (empty name, null uri or stream) that concrete adapters override.
 */
package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import net.sourceforge.lormerix.ColorsKeeper;
import net.sourceforge.lormerix.Commander;
import net.sourceforge.lormerix.R;
import net.sourceforge.lormerix.utils.Utils;

/**
 * What the panel adapters share: context, commander, mode bits, colours, font size, the row
 * count and the row view. Mode bit 4 gives rows the wider, finger friendly padding.
 */
public abstract class CommanderAdapterBase extends BaseAdapter implements CommanderAdapter {

    protected static final String TAG = "CommanderAdapterBase";

    protected Context ctx;
    protected Commander commander;
    protected LayoutInflater mInflater;
    protected int mode;
    protected ColorsKeeper ck;
    protected int font_size = 12;
    protected float density = 1;
    protected String parentLink = "..";
    /**
     * Set only through setCount, which also tells the list to redraw.
     */
    private int count;
    private int thumbSize = 96;
    /**
     * Built once on first use and reused for row 0 of every listing.
     */
    private Item upItem;

    protected CommanderAdapterBase() {
    }

    /**
     * Builds no Handler, so it may run on a worker thread.
     */
    protected CommanderAdapterBase(Context ctx, int mode) {
        this.ctx = ctx;
        this.mode = mode;
        applySettings();
    }

    public void Init(Commander c) {
        commander = c;
        // A context given to the constructor is kept; otherwise it comes from the commander.
        if (ctx == null) {
            ctx = c.getContext();
        }
        applySettings();
        // ck exists only after Init. Before that, rows use the default foreground colour and get
        // no file type colour.
        ck = new ColorsKeeper(ctx);
        ck.restore();
    }

    /**
     * Reads the inflater, density, font size ("font_size") and thumbnail size ("thumbnails_size",
     * in dp) from the context and the preferences.
     */
    protected void applySettings() {
        mInflater = LayoutInflater.from(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(ctx);
        try {
            font_size = Integer.parseInt(prefs.getString("font_size", "12"));
            // Converted from dp to pixels: 96 at density 1.5 gives 144 px. If a value does not
            // parse, the exception is logged; an already parsed font_size stays set and thumbSize
            // keeps its old value.
            thumbSize = (int) (density * Integer.parseInt(prefs.getString("thumbnails_size", "96")));
        } catch (Exception e) {
            Utils.logE(TAG, "settings", e);
        }
    }

    public int setMode(int mask, int mode) {
        // Only the masked bits are replaced: mode 0b0101 with mask 4 and value 0 becomes 0b0001.
        this.mode = (this.mode & ~mask) | (mode & mask);
        return this.mode;
    }

    public boolean hasFeature(Feature feature) {
        // Subclasses override this to report more features.
        return feature == Feature.SORTING;
    }

    protected void setCount(int n) {
        count = n;
        notifyDataSetChanged();
    }

    public int getCount() {
        return count;
    }

    public long getItemId(int position) {
        // Row ids are the positions themselves.
        return position;
    }

    /**
     * Row 0 of the folder-like lists: the link to the parent.
     */
    protected Item getUpItem() {
        if (upItem == null) {
            upItem = new Item();
            upItem.dir = true;
            upItem.icon_id = R.drawable.largeup;
        }
        // The name is refreshed on every call so a changed parentLink shows on the reused item.
        upItem.name = parentLink;
        return upItem;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, parent, (Item) getItem(position));
    }

    /**
     * The text under the icon; the file lists add their labels.
     */
    protected String getRowText(Item item) {
        return item.name;
    }

    /**
     * One row of R.layout.row: the thumbnail, or else the item's icon, over its text. A file
     * row with no thumbnail yet asks the thumbnail thread for one.
     */
    public View getView(View convertView, ViewGroup parent, Item item) {
        // Recycled rows are reused, so every field below is set again on each bind to clear the
        // previous item's state.
        View rowView = convertView != null ? convertView : mInflater.inflate(R.layout.row, parent, false);
        ImageView iconView = (ImageView) rowView.findViewById(R.id.fld_icon);
        TextView nameView = (TextView) rowView.findViewById(R.id.fld_name);

        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        // Square icon of thumbSize pixels, thumbnail or not.
        lp.width = lp.height = thumbSize;
        Drawable thumb = item.getThumbNail();
        if (thumb != null) {
            iconView.setImageDrawable(thumb);
        } else {
            iconView.setImageResource(item.icon_id != -1 ? item.icon_id : R.drawable.largeunkn);
            // Rows not backed by a file, or marked no_thumb, never request a thumbnail.
            if (!item.no_thumb && item.origin instanceof File) {
                item.need_thumb = true;
                // notifyAll needs this adapter's monitor, so it is held for the call to wake
                // threads waiting on the adapter.
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        int fgrColor = ck != null ? ck.fgrColor : ctx.getResources().getColor(R.color.fgr_def);
        nameView.setText(getRowText(item));
        // A stored row colour overrides the file type colour.
        nameView.setTextColor(item.colorCache != 0 ? item.colorCache : getTypeColor(item, fgrColor));
        nameView.setTextSize(font_size);

        // Mode bit 4 gives 5 dp padding, for example 10 px at density 2; otherwise 3 px.
        int p = (mode & 4) == 4 ? (int) (density * 5) : 3;
        rowView.setPadding(1, p, 2, p);
        return rowView;
    }

    /**
     * The colour of the first file type (ColorsKeeper.ftColors) whose masks match a file's name;
     * folders and other files keep fgrColor.
     */
    private int getTypeColor(Item item, int fgrColor) {
        if (ck == null || item.dir) {
            return fgrColor;
        }
        for (ColorsKeeper.FileTypeColor ft : ck.ftColors) {
            for (String mask : ft.masks.split(";")) {
                // Masks are split at ";" and blank ones skipped. The first type in ftColors order
                // with a matching mask wins.
                if (!mask.trim().isEmpty() && Utils.match(item.name, Utils.prepareWildcard(mask.trim()))) {
                    return ft.color;
                }
            }
        }
        return fgrColor;
    }

    /**
     * The row icon of a file or folder, by the category of its extension.
     */
    protected static int getIconId(String name, boolean dir) {
        if (dir) {
            return R.drawable.largefolder;
        }
        // Unknown extensions and unknown categories fall through to the generic icon.
        String c = Utils.getCategoryByExt(Utils.getFileExt(name));
        if (Utils.C_IMAGE.equals(c) || Utils.C_RAWIMAGE.equals(c)) {
            return R.drawable.largeimage;
        } else if (Utils.C_VIDEO.equals(c)) {
            return R.drawable.largevideo;
        } else if (Utils.C_AUDIO.equals(c)) {
            return R.drawable.largeaudio;
        } else if (Utils.C_ZIP.equals(c)) {
            return R.drawable.largezip;
        } else if (Utils.C_DROID.equals(c)) {
            return R.drawable.largeandroid;
        } else if (Utils.C_APP.equals(c)) {
            return R.drawable.largeapplication;
        } else if (Utils.C_BOOK.equals(c)) {
            return R.drawable.largebook;
        } else if (Utils.C_PDF.equals(c)) {
            return R.drawable.largepdf;
        } else if (Utils.C_TEXT.equals(c) || Utils.C_OFFICE.equals(c)) {
            return R.drawable.largetext;
        } else if (Utils.C_MARKUP.equals(c)) {
            return R.drawable.largexml;
        }
        return R.drawable.largeunkn;
    }

    protected String s(int resId) {
        return ctx.getString(resId);
    }

    /**
     * Tells the user the operation is not allowed here.
     */
    protected boolean notErr() {
        if (commander != null) {
            commander.showError(s(R.string.op_not_alwd));
        }
        // Always returns false so callers can return this call directly as a failed result.
        return false;
    }

    /**
     * The list is read: the panel refreshes and puts the cursor on posTo.
     */
    protected void notify(String posTo) {
        if (commander != null) {
            commander.notifyMe(this, posTo);
        }
    }

    /**
     * what < 0: an error report; otherwise a short message.
     */
    protected void notify(String msg, int what) {
        if (commander == null) {
            return;
        }
        // A negative value goes out as an error, and zero or more as a plain message; nothing is
        // shown without a commander.
        if (what < 0) {
            commander.showError(msg);
        } else {
            commander.showMessage(msg);
        }
    }

    int getThumbnailWidth() {
        return thumbSize;
    }

    int getThumbnailHeight() {
        return thumbSize;
    }

    public String getItemName(int position, boolean full) {
        return "";
    }

    public Uri getItemUri(int position) {
        return null;
    }

    public boolean selectableItem(int position) {
        return true;
    }

    public InputStream getContent(Uri u, long skip) {
        return null;
    }

    public InputStream getContent(Uri u) {
        // Reads from the start of the content.
        return getContent(u, 0);
    }

    public OutputStream saveContent(Uri u) {
        return null;
    }

    public void closeStream(Closeable s) {
        try {
            // A failing close, including a null stream's NullPointerException, is logged and not
            // rethrown.
            s.close();
        } catch (Exception e) {
            Utils.logE(TAG, "closeStream", e);
        }
    }

    public EngineList.IReceiver getReceiver() {
        return null;
    }

    public void prepareToDestroy() {
    }
}
