package net.sourceforge.lormerix.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import net.sourceforge.lormerix.ColorsKeeper;
import net.sourceforge.lormerix.Commander;

/**
 * SKELETON: what the panel adapters share: context, commander, mode bits, colours, font size,
 * the row count and the row view.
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
    private int count;

    protected CommanderAdapterBase() {
    }

    protected CommanderAdapterBase(Context ctx, int mode) {
        this.ctx = ctx;
        this.mode = mode;
    }

    public void Init(Commander c) {
        commander = c;
        if (ctx == null) {
            ctx = c.getContext();
        }
    }

    public int setMode(int mask, int mode) {
        this.mode = (this.mode & ~mask) | (mode & mask);
        return this.mode;
    }

    public boolean hasFeature(Feature feature) {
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(convertView, parent, (Item) getItem(position));
    }

    public View getView(View convertView, ViewGroup parent, Item item) {
        return convertView;
    }

    protected String s(int resId) {
        return ctx.getString(resId);
    }

    protected boolean notErr() {
        return false;
    }

    protected void notify(String posTo) {
    }

    protected void notify(String msg, int what) {
    }

    int getThumbnailWidth() {
        return 96;
    }

    int getThumbnailHeight() {
        return 96;
    }

    public String getItemName(int position, boolean full) {
        return null;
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
        return getContent(u, 0);
    }

    public OutputStream saveContent(Uri u) {
        return null;
    }

    public void closeStream(Closeable s) {
    }

    public EngineList.IReceiver getReceiver() {
        return null;
    }

    public void prepareToDestroy() {
    }
}
