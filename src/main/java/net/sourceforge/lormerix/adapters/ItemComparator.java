/*
 * Orders commander items folders first, then by the key chosen by type, with ties broken by name
 * through the default-locale Collator. The key order is reversed when sorting descending.
 */
package net.sourceforge.lormerix.adapters;

import java.text.Collator;
import java.util.Comparator;

import net.sourceforge.lormerix.utils.Utils;

public class ItemComparator implements Comparator<CommanderAdapter.Item> {
    Collator myCollator = Collator.getInstance();
    int type;
    boolean ascending;

    public ItemComparator(int compareType, boolean sortAscending) {
        type = compareType;
        ascending = sortAscending;
    }

    @Override
    public int compare(CommanderAdapter.Item object1, CommanderAdapter.Item object2) {
        // order goes: folders first, other - then
        if (object1.dir != object2.dir) {
            // This returns before the direction is applied, so folders stay first in both
            // ascending and descending order.
            return (object1.dir ? -1 : 1);
        }
        int ret = 0;
        switch (type) {
        case 48: // by extension
            ret = myCollator.compare(Utils.getFileExt(object1.name), Utils.getFileExt(object2.name));
            break;
        case 16: // by size
            // The long difference is reduced to -1, 0 or 1 instead of being cast to int, which
            // could drop its high bits.
            long sz = object1.size - object2.size;
            ret = sz < 0 ? -1 : sz > 0 ? 1 : 0;
            break;
        case 32: // by date
            ret = (object1.date).compareTo(object2.date);
            break;
        case 64: // by metadata value
            ret = myCollator.compare(object1.metaVal, object2.metaVal);
        }
        // Any other type value leaves ret at 0, so only names decide.
        if (ret == 0) {
            ret = myCollator.compare(object1.name, object2.name);
        }
        if (ascending) {
            return ret;
        } else {
            return -ret;
        }
    }

}
