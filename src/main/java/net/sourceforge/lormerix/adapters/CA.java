/*
 * Maps a schema name to a new CommanderAdapter and classifies schemas as local or file-type. The
 * lookup compares the name's hashCode against precomputed constants, and a null, empty or
 * unmatched name falls back to FSAdapter. CreateAdapter also calls Init on the new adapter with
 * the commander.
 */
package net.sourceforge.lormerix.adapters;

import android.content.Context;

import net.sourceforge.lormerix.Commander;
import net.sourceforge.lormerix.utils.Utils;

/**
 * Create Adapter and the AdapterInit
 *
 */
public final class CA {

    private static final String TAG = "CA";

    /**
     * Each constant is compared against name.hashCode(); some are computed from literals and
     * others are written as plain numbers.
     */
    private static final int file_schema_h      = "file".hashCode();
    private static final int meta_schema_h      = -450004177;
    private static final int home_schema_h      = "home".hashCode();
    private static final int zip_schema_h       = "zip".hashCode();
    private static final int cont_schema_h      = 951530617;
    private static final int search_schema_h    = -906336856;
    private static final int select_schema_h    = -1715965556;

    /**
     * A null or empty schema counts as local, along with three named schemas.
     */
    public static final boolean isLocal(String schema) {

        return (schema == null ||
                schema.length() == 0 ||
                "file".equals(schema) ||
                "search".equals(schema) ||
                "selection".equals(schema));
    }

    /**
     * Narrower than isLocal: only a null, empty or "file" schema qualifies.
     */
    public static boolean isFileType(String schema) {
        return schema == null ||
                schema.isEmpty() ||
                "file".equals(schema);
    }

    public static final CommanderAdapter CreateAdapter(
            String schema,
            Commander commander) {

        CommanderAdapter adapter;

        adapter = CreateAdapterInstance(schema, commander.getContext());

        if (adapter != null) {
            // The instance is built with only a Context and gets the commander through Init
            // afterwards.
            adapter.Init(commander);
        }

        return adapter;
    }


    public static final CommanderAdapter CreateAdapterInstance(String name, Context context) {

        // Any name that Utils.str rejects goes straight to FSAdapter.
        if (!Utils.str(name)) {
            return new FSAdapter(context);
        }

        // Matching uses only the hash, and the name itself is never compared.
        int hash = name.hashCode();

        if (file_schema_h == hash) {

            return new FSAdapter(context);

        }
        else if (home_schema_h == hash) {

            return new HomeAdapter(context);

        }
        else if (meta_schema_h == hash) {

            return new MetadataAdapter(context);

        }
        else if (zip_schema_h == hash) {

            return new ZipAdapter(context);

        }
        else if (cont_schema_h == hash) {

            return new SAFAdapter(context);

        }
        else if (search_schema_h == hash) {


            return new SearchAdapter(context);

        }
        else if (select_schema_h == hash) {


            return new SelectionAdapter(context);

        }
        else {
            // Any name whose hash matches no constant gets the file system adapter.
            return new FSAdapter(context);
        }
    }

} // CA
