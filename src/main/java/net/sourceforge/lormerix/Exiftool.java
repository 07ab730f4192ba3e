/*
 * Runs exiftool under a bundled Perl interpreter as a child process to read and write media
 * metadata, and installs those runtime files into the app's files directory. install must run
 * first: it stores the activity, unpacks the archives in the background when needed, then setPaths
 * fills the shared static Perl, script and PERL5LIB values and raises the installed flag that each
 * reader and writer checks. Reads and writes keep one exiftool process open, feed it argument
 * lines on standard input ending in -execute, and read its output up to the {ready} marker. Writes
 * go to temporary paths from Utils, are read back to verify each value, and the temporaries are
 * then copied back over the originals.
 */
package net.sourceforge.lormerix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sourceforge.lormerix.adapters.MetadataAdapter;
import net.sourceforge.lormerix.utils.Utils;

public class Exiftool {
    /**
     * List separator: it is passed with a trailing space through -sep, so list values come back as
     * "a; b; c", and keyword values get a trailing ";" appended when they are read.
     */
    public static final String SEP_CHAR = ";";
    public static final String SEP_SPA = SEP_CHAR + " ";
    public static String SEP_HKEYWORD = "|";
    /**
     * Used as the separator only when a written value is read back for checking, so a list read
     * back can be compared with the requested value once its "; " separators are replaced by this
     * marker.
     */
    private static final String SPECIAL_SEP = "@@::@@";

    /**
     * exiftool prints this line after it finishes each -execute in stay_open mode; every read loop
     * stops on it, so one command's output never runs into the next command's.
     */
    private static final String READY = "{ready}";

    /**
     * Absolute paths of the Perl binary and the exiftool script, and the PERL5LIB value; all three
     * stay empty until setPaths runs, so no process should be started before install has finished.
     */
    private static String myPerlPath = "";
    private static String myExiftoolPath = "";
    private static String myEnvVariable = "";

    /**
     * Set by install and used for preferences, resources, the files directory and as the owner of
     * the install dialog; it is null until install is called.
     */
    private static Activity myActivity = null;
    /**
     * Raised only after setPaths has run, either at once in install or after a successful unpack;
     * while it is false each read method returns an empty map and each write method reports every
     * record as failed.
     */
    private static boolean installed = false;
    private static final String TAG = "Exiftool";

    public static final String exiftoolSync = "";

    /**
     * Lower-case IPTC tag names without a group prefix; a write to any of these, or to a tag
     * starting with "iptc:", first sends -iptc:codedcharacterset=utf8 so the value is stored as
     * UTF-8. For example "keywords" matches, while "xmp:subject" does not.
     */
    private static final Set<String> iptcTags = new HashSet<>(Arrays.asList(
            "audiooutcue", "audiotype", "by-line", "by-linetitle", "caption-abstract",
            "catalogsets", "category", "city", "classifystate", "contact",
            "contentlocationcode", "contentlocationname", "copyrightnotice",
            "country-primarylocationcode", "country-primarylocationname", "credit",
            "digitalcreationtime", "documenthistory", "documentnotes", "editstatus",
            "exifcamerainfo", "expirationtime", "fixtureidentifier", "headline",
            "imageorientation", "imagetype", "iptcpicturenumber", "jobid",
            "keywords", "languageidentifier", "localcaption",
            "masterdocumentid", "objectattributereference", "objectcycle", "objectname",
            "objectpreviewdata", "objecttypereference", "originaltransmissionreference",
            "originatingprogram", "ownerid", "prefs", "programversion", "province-state",
            "rasterizedcaption", "referenceservice", "releasetime", "shortdocumentid",
            "similarityindex", "source", "specialinstructions", "subjectreference",
            "sub-location", "supplementalcategories", "timecreated", "uniquedocumentid",
            "writer-editor"
    ));

    //
    // public interface
    //
    public static Map<File, Map<String, String>> getTagsFromFiles(
            ArrayList<File> files, Set<String> tags) {
        // Maps each requested file to the values found, keyed by the upper-cased requested name,
        // group prefix included if one was given; the map is empty when the file list is empty or
        // exiftool is not installed.
        return myGetTagsFromFiles(files, tags);
    }

    /**
     * Keys come back as "Group0:Group1:TagName" in a case-insensitive sorted map, so lookups may
     * use any letter case.
     */
    public static Map<String, String> getAllTagsFromFile(File file) {
        return myGetAllTagsFromFile(file);
    }

    /**
     * Each record is written as its own exiftool command; the result holds indexes into records
     * for the writes that could not be verified. The temporary files are copied back even when
     * some records failed.
     */
    public static ArrayList<Integer> setTags(
            ArrayList<ChangeRecord> records,
            MetadataAdapter.ChangeMetadataTask asyncTask) {
        // returns index of failed
        ArrayList<String> tempPaths = Utils.getTempPathnames(records, myActivity);
        // If temp paths cannot be created, nothing is written and every index is returned.
        if (tempPaths == null) {
            ArrayList<Integer> all = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) all.add(i);
            return all;
        }
        // mySetTags reads the original files and writes its output to the temp paths, so the copy
        // back afterwards is the step that moves the changes onto the originals.
        ArrayList<Integer> failed = mySetTags(records, tempPaths, asyncTask);
        Utils.copyTempToFiles(records, tempPaths, myActivity);
        return failed;
    }

    /**
     * Same contract as setTags, but every record targets the file of the first record and all tags
     * go out in a single exiftool command; a non-null task must be a
     * MetadataCompare.WriteMetadataTask, because mySetTags1 casts it to that type.
     */
    public static ArrayList<Integer> setTags1(
            ArrayList<ChangeRecord> records,
            @SuppressWarnings("rawtypes") AsyncTask asyncTask) {
        // returns index of failed
        ArrayList<String> tempPaths = Utils.getTempPathnames(records, myActivity);
        if (tempPaths == null) {
            ArrayList<Integer> all = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) all.add(i);
            return all;
        }
        ArrayList<Integer> failed = mySetTags1(records, tempPaths, asyncTask);
        Utils.copyTempToFiles(records, tempPaths, myActivity);
        return failed;
    }

    /**
     * Runs a free-form exiftool command line over the given files and returns its standard output
     * followed by its error output. The records carry empty tag and value fields and are built
     * only to obtain temp paths. Files are copied to the temps first because the command may
     * change them in place, and the temps are copied back afterwards.
     */
    public static String executeCommand(String command, ArrayList<File> items) {
        ArrayList<ChangeRecord> records = new ArrayList<>();
        for (File item : items) {
            records.add(new ChangeRecord(item.getName(), item.getAbsolutePath(), "", ""));
        }
        ArrayList<String> tempPaths = Utils.getTempPathnames(records, myActivity);
        // On this path the caller receives this literal text in place of exiftool output and no
        // process is started.
        if (tempPaths == null) return "temp file error";
        Utils.copyFilesToTemp(records, tempPaths, myActivity);
        String result = myExecuteCommand(command, items, tempPaths);
        Utils.copyTempToFiles(records, tempPaths, myActivity);
        return result;
    }

    //
    // private core implementation
    //
    private static Map<File, Map<String, String>> myGetTagsFromFiles(
            ArrayList<File> files, Set<String> tags) {
        // Holds the upper-cased requested names, so matching against the upper-cased tag names
        // parsed from the output ignores case.
        Set<String> tagsU = new HashSet<>();
        Map<File, Map<String, String>> metaMap = new HashMap<>();

        if (files.isEmpty() || !isInstalled()) return metaMap;

        String family0;
        // family1 must start defined because it is read after every parsed line; it is cleared
        // after each output line, so a group without a colon never reuses the previous line's
        // second family.
        String family1 = "";

        String group;
        String name;
        String g3name;
        String value;
        String rest;
        int pos1;
        int pos2;
        int pos3;


        String line;
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(myActivity);
        // Defaults to true; when it is set, each request also tells exiftool to treat IPTC text as
        // UTF-8.
        boolean utf8iptc = prefs.getBoolean("utf8iptc", true);

        Process process;
        BufferedReader reader = null;

        try {
            // With -stay_open true and -@ -, exiftool reads one argument per line from standard
            // input and runs the collected arguments each time a -execute line arrives, so a
            // single process serves every file in the list.
            ArrayList<String> argList = new ArrayList<>();
            argList.add(myPerlPath);
            argList.add(myExiftoolPath);
            argList.add("-stay_open");
            argList.add("true");
            argList.add("-@");
            argList.add("-");
            ProcessBuilder processBuilder;
            processBuilder = new ProcessBuilder(argList);
            // Errors are merged into standard output, so warnings arrive in the same stream as tag
            // lines and pass through the same "Warning" filter below.
            processBuilder.redirectErrorStream(true);
            setEnvironment(processBuilder);
            process = processBuilder.start();

            // output from exiftool
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getInputStream()), "UTF-8"));
            // in the loop: reader.readLine()

            // input to exiftool
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"));

            String name2;

            // for each file
            for (File file : files) {
                // write file data
                writer.write("-G0:1\n");
                writer.write("-S\n");
                writer.write("-sep\n");
                writer.write(SEP_CHAR + " \n");
                if (utf8iptc) {
                    writer.write("-charset\n");
                    writer.write("iptc=utf8\n");
                }

                // write the tag descriptors
                Iterator<String> iterator = tags.iterator();
                while (iterator.hasNext()) {
                    name = iterator.next();

                    name2 = specialFormat(name, name);
                    writer.write("-" + name2 + "\n");
                    tagsU.add(name.toUpperCase());
                }

                // start data of this file
                metaMap.put(file, new HashMap<>());

                // The path followed by -execute closes the command; the flush is needed so
                // exiftool receives it before readLine starts waiting for output.
                writer.write(file.getAbsolutePath() + "\n");
                writer.write("-execute\n");
                writer.flush();

                // read the result until ready -----------
                while ((line = reader.readLine()) != null) {
                    if (line.equals(READY)) break;

                    // pos1 is the closing bracket of the group prefix; lines without one, and
                    // lines starting with "Warning", are handled as messages.
                    pos1 = line.indexOf("]");
                    pos2 = line.indexOf(":");

                    if (pos1 >= 0 && !line.startsWith("Warning")) {
                        if (pos2 > 0 && pos1 > 0) {
                            // Trace for "[EXIF:IFD0] Make : Canon": group "EXIF:IFD0", family0
                            // "EXIF", family1 "IFD0", name "MAKE", value "Canon".
                            group = line.substring(0, pos1).replaceFirst("\\[", "").trim();
                            group = group.toUpperCase();
                            pos3 = group.indexOf(":");
                            // When the group has no colon, family0 is cleared and family1 keeps
                            // the empty value it was given after the previous line.
                            if (pos3 > 0) {
                                family0 = group.substring(0, pos3);
                                family1 = group.substring(pos3 + 1);
                            } else family0 = "";

                            rest = line.substring(pos1 + 1);
                            // The colon is searched again after the bracket because the group
                            // itself holds a colon; the earlier pos2 only showed that the line
                            // contains one somewhere.
                            pos2 = rest.indexOf(":");


                            // With no colon after the bracket, the fallback rest "???" and pos2 1
                            // give the name "?" and the value "?", which are stored only if "?"
                            // was requested.
                            if (pos2 < 0) {
                                Utils.logI(TAG, "Unexpected content: " + file + "\n" + line);
                                rest = "???";
                                pos2 = 1;
                            }
                            name = rest.substring(0, pos2).trim();
                            name = name.toUpperCase();
                            value = rest.substring(pos2 + 1).trim();

                            // Keyword values get a closing ";", so "sea; sky" becomes "sea; sky;";
                            // empty values and values already ending in ";" are left as they are.
                            if (ExiftoolDB.isKeywordTag(name) && !value.isEmpty() && !value.endsWith(";")) value = value + ";";

                            // The value is stored under each requested form it matches: bare name
                            // "MAKE", full group "EXIF:IFD0:MAKE", "EXIF:MAKE" or "IFD0:MAKE". A
                            // later line that yields the same key overwrites the earlier value.
                            if (tagsU.contains(name)) {
                                metaMap.get(file).put(name, value);
                            }
                            g3name = group + ":" + name;
                            if (tagsU.contains(g3name)) {
                                metaMap.get(file).put(g3name, value);
                            }
                            if (!family0.isEmpty()) {
                                g3name = family0 + ":" + name;
                                if (tagsU.contains(g3name)) {
                                    metaMap.get(file).put(g3name, value);
                                }
                            }
                            if (!family1.isEmpty()) {
                                g3name = family1 + ":" + name;
                                if (tagsU.contains(g3name)) {
                                    metaMap.get(file).put(g3name, value);
                                }
                            }
                        }
                    } else if (!line.startsWith("Deep recursion")) {
                        Utils.logI(TAG, "Message: " + file + "\n" + line);
                    }
                    family1 = "";
                }
            }
            // all files done
            writer.write("-stay_open\n");
            writer.write("false\n");
            writer.flush();
            process.destroy();
        } catch (IOException e) {
            // After an I/O failure, metaMap still holds whatever was parsed before it, and up to
            // 1000 characters of pending output are added to the log.
            Utils.logE(TAG, "\nget: " + myActivity.getString(R.string.ue_exiftoolstart) + " " + getMessageFromReader(reader), e);
        }
        return metaMap;
    }

    private static Map<String, String> myGetAllTagsFromFile(File file) {
        // Ordered by noCaseComparator, so lookups ignore case and iteration runs alphabetically by
        // group and then by name.
        Map<String, String> metaMap = new TreeMap<>(noCaseComparator);

        if (!isInstalled()) return metaMap;
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(myActivity);
        boolean utf8iptc = prefs.getBoolean("utf8iptc", true);

        String line;
        Process process;
        BufferedReader reader = null;
        ProcessBuilder processBuilder;
        int pos1;
        int pos2;
        String group;
        String name;
        String value;

        try {
            // One-shot run without stay_open that prints every tag; -a keeps duplicate tags, but
            // these stay apart here only when their group prefixes differ, since an equal key
            // overwrites the earlier value.
            if (utf8iptc)
                processBuilder = new ProcessBuilder(myPerlPath, myExiftoolPath, "-a", "-G0:1", "-s", "-sep", SEP_CHAR + " ",
                                                    "-charset", "iptc=utf8", file.getAbsolutePath());
            else
                processBuilder = new ProcessBuilder(myPerlPath, myExiftoolPath, "-a", "-G0:1", "-s", "-sep", SEP_CHAR + " ",
                                                    file.getAbsolutePath());
            processBuilder.redirectErrorStream(true);
            setEnvironment(processBuilder);
            process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getInputStream()), "UTF-8"));

            while ((line = reader.readLine()) != null) {
                pos1 = line.indexOf("]");
                if (pos1 >= 0 && !line.startsWith("Warning")) {
                    // The pattern asks for text on both sides of some colon; the colon inside the
                    // group already satisfies it, so pos2 is still checked after the bracket is
                    // removed.
                    if (line.matches("[^:]+:.+") && pos1 > 0) {
                        // lines like: [Group0:Group1] TagName : value
                        group = line.substring(0, pos1).replaceFirst("\\[", "").trim();
                        line = line.substring(pos1 + 1);
                        pos2 = line.indexOf(":");
                        if (pos2 > 0) {
                            name = line.substring(0, pos2).trim();
                            value = line.substring(pos2 + 1).trim();
                            if (ExiftoolDB.isKeywordTag(name) && !value.isEmpty() && !value.endsWith(";")) value = value + ";";
                            // Keys look like "EXIF:IFD0:Make", with exiftool's own letter case,
                            // and keyword values carry the same closing ";" as in
                            // myGetTagsFromFiles.
                            metaMap.put(group + ":" + name, value);
                        }
                    }
                } else if (!line.startsWith("Deep recursion")) {
                    Utils.logI(TAG, "Message: " + file.getAbsolutePath() + "\n" + line);
                }
            }

            process.destroy();
        } catch (IOException e) {
            Utils.logE(TAG, "\ngetall: " + myActivity.getString(R.string.ue_exiftoolstart) + " " + getMessageFromReader(reader), e);
        }
        return metaMap;
    }

    private static ArrayList<Integer> mySetTags(
            ArrayList<ChangeRecord> records,
            ArrayList<String> outPaths,
            MetadataAdapter.ChangeMetadataTask asyncTask) {
        // Every index starts as failed and only verified records are removed, so records never
        // reached because of an I/O exception stay in the result.
        ArrayList<Integer> failed = new ArrayList<>(records.size());

        // assume all failed, remove successful later
        for (int i = 0; i < records.size(); i++) failed.add(i);

        if (!isInstalled()) return failed;
        String message = "";

        Process process;
        BufferedReader reader = null;

        try {
            ArrayList<String> argList = new ArrayList<>();
            argList.add(myPerlPath);
            argList.add(myExiftoolPath);
            argList.add("-stay_open");
            argList.add("true");
            argList.add("-@");
            argList.add("-");
            ProcessBuilder processBuilder;
            processBuilder = new ProcessBuilder(argList);
            setEnvironment(processBuilder);
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            //
            // input to exiftool
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"));
            // output from exiftool
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getInputStream()), "UTF-8"));
            // in the loop: reader.readLine()
            //
            // for each file
            String line;

            String outPath;
            ChangeRecord record;
            File file;
            String path;
            String tagName;
            String tagValue;
            boolean isList;
            String metaData;
            String recordMessage;
            int pos;

            for (int i = 0; i < records.size(); i++) {
                record = records.get(i);

                file = new File(record.getPath());
                path = file.getAbsolutePath();
                // Progress names each file before its record is written.
                if (asyncTask != null) asyncTask.reportProgress(file.getName());

                // The lower-cased name serves both the IPTC check and the write argument, while
                // the read-back below uses the record's own spelling.
                tagName = record.getExifTag().toLowerCase();
                if (tagName.startsWith("iptc:") || iptcTags.contains(tagName)) {
                    writer.write("-iptc:codedcharacterset=utf8\n");
                }


                tagValue = record.getValue();
                // remove trailing ";" and spaces for lists
                isList = ExiftoolDB.isList(tagName);
                // Only list tags are trimmed, for example "a; b; " becomes "a; b" before it is
                // written; a value of another tag is written exactly as given.
                if (isList) {
                    if (!tagValue.isEmpty()) {
                        while (tagValue.endsWith(";") || tagValue.endsWith(" ")) {
                            tagValue = tagValue.substring(0, tagValue.length() - 1);
                        }
                    }
                }

                outPath = outPaths.get(i);
                // A null temp path means the original is changed in place; otherwise -out writes a
                // new file at the temp path, and outPath names whichever file is read back for
                // checking.
                if (outPath == null) {
                    writer.write("-overwrite_original_in_place\n");
                    outPath = path;
                } else {
                    writer.write("-out\n");
                    writer.write(outPath + "\n");
                }

                // -m makes exiftool ignore minor errors and -sep "; " splits the value into list
                // items when it is written.
                writer.write("-m\n");
                writer.write("-sep\n");
                writer.write(SEP_CHAR + " \n");
                writer.write("-" + tagName + "=" + tagValue + "\n");
                writer.write(path + "\n");
                writer.write("-execute\n");
                writer.flush();

                // result until ready
                recordMessage = "";
                // The write's output is kept in recordMessage and reaches the log only when the
                // record ends up failed.
                while ((line = reader.readLine()) != null) {
                    if (line.equals(READY)) break;
                    recordMessage += line + "\n";
                }

                // verify meta data  -----------------------------------------------------------
                writer.write("-s\n");
                writer.write("-S\n");
                writer.write("-m\n");
                writer.write("-sep\n");
                writer.write(SPECIAL_SEP + "\n");
                writer.write("-" + record.getExifTag() + "\n");
                writer.write(outPath + "\n");  // read from
                writer.write("-execute\n");
                writer.flush();

                // result until ready ---------
                metaData = "";
                // Only the last output line before {ready} is kept; when the tag is absent the
                // value stays "" and can match only an empty request.
                while ((line = reader.readLine()) != null) {
                    if (line.equals(READY)) break;
                    metaData = line;
                }

                // A direct match counts as success. Otherwise the requested value is trimmed of
                // trailing ";" and spaces and its "; " separators are replaced, so "sea; sky;"
                // becomes "sea; sky" and then "sea@@::@@sky", which is compared once more.
                if (!metaData.equals(record.getValue())) {
                    // compare against the value as exiftool formats lists
                    boolean foundFix = false;
                    String formatted = record.getValue();
                    while (!foundFix) {
                        if (formatted.endsWith(";") || formatted.endsWith(" ")) {
                            formatted = formatted.substring(0, formatted.length() - 1);
                            continue;
                        }
                        formatted = formatted.replaceAll(";\\s*", SPECIAL_SEP);
                        if (metaData.equals(formatted)) {
                            foundFix = true;
                            // no need to report this, since the intended value was set
                            pos = failed.indexOf(i);
                            if (pos >= 0) {
                                failed.remove(pos);
                                recordMessage = "";
                            }
                        } else {
                            // On a mismatch the record's path is cleared and the read, requested
                            // and formatted values are added to its message.
                            record.setPath("");
                            foundFix = true;
                            // report this to the user, meta value has not been set
                            recordMessage += "\nmetadata:  " + metaData + "\nrequested: " +
                                       record.getValue() + "\nformatted: " + formatted + "\n";
                        }
                    }
                } else {
                    // this one succeeded
                    pos = failed.indexOf(i);
                    if (pos >= 0) {
                        failed.remove(pos);
                        recordMessage = "";
                    }
                }
                // recordMessage is cleared on success, so message collects output only from
                // records that failed.
                message += recordMessage;
            }

            // all files done
            writer.write("-stay_open\n");
            writer.write("false\n");
            writer.flush();
            process.destroy();
        } catch (IOException e) {
            Utils.logE(TAG, "\nset: " + myActivity.getString(R.string.ue_exiftoolstart) + " " + getMessageFromReader(reader), e);
        }
        // An empty progress report follows the last record, and also follows an I/O failure.
        if (asyncTask != null) asyncTask.reportProgress("");
        // The collected messages are logged only when at least one record failed.
        if (!failed.isEmpty()) Utils.logW(TAG, message);

        return failed;
    }


    private static ArrayList<Integer> mySetTags1(
            ArrayList<ChangeRecord> records,
            ArrayList<String> outPaths,
            @SuppressWarnings("rawtypes") AsyncTask asyncTask) {
        ArrayList<Integer> failed = new ArrayList<>(records.size());

        // assume all failed, remove successful later
        for (int i = 0; i < records.size(); i++) failed.add(i);

        if (!isInstalled()) return failed;
        String message = "";

        Process process;
        BufferedReader reader = null;

        try {
            ArrayList<String> argList = new ArrayList<>();
            argList.add(myPerlPath);
            argList.add(myExiftoolPath);
            argList.add("-stay_open");
            argList.add("true");
            argList.add("-@");
            argList.add("-");
            ProcessBuilder processBuilder;
            processBuilder = new ProcessBuilder(argList);
            setEnvironment(processBuilder);
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            //
            // input to exiftool
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"));
            // output from exiftool
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getInputStream()), "UTF-8"));
            // in the loop: reader.readLine()
            //
            ChangeRecord record = records.get(0);
            File file = new File(record.getPath());
            String path = file.getAbsolutePath();
            if (asyncTask != null) ((MetadataCompare.WriteMetadataTask) asyncTask).reportProgress(file.getName());
            // single file output name
            String outPath = outPaths.get(0);
            if (outPath == null) {
                writer.write("-overwrite_original_in_place\n");
                outPath = path;
            } else {
                writer.write("-out\n");
                writer.write(outPath + "\n");
            }
            writer.write("-m\n");
            writer.write("-sep\n");
            writer.write(SEP_CHAR + " \n");
            // all tags in one command
            String tagName;
            String tagValue;
            // One -tag=value line per record goes into the same command, so the single output file
            // receives every change at once.
            for (int i = 0; i < records.size(); i++) {
                record = records.get(i);
                tagName = record.getExifTag().toLowerCase();
                if (tagName.startsWith("iptc:") || iptcTags.contains(tagName)) {
                    writer.write("-iptc:codedcharacterset=utf8\n");
                }
                tagValue = record.getValue();
                // remove trailing ";" and spaces for lists
                if (ExiftoolDB.isList(tagName) && !tagValue.isEmpty()) {
                    while (tagValue.endsWith(";") || tagValue.endsWith(" ")) {
                        tagValue = tagValue.substring(0, tagValue.length() - 1);
                    }
                }
                writer.write("-" + tagName + "=" + tagValue + "\n");
            }

            writer.write(path + "\n");
            writer.write("-execute\n");
            writer.flush();

            // result until ready
            message = "";
            String line;
            // The combined write output goes into message, which was reset just above and is
            // logged only if a tag fails to verify.
            while ((line = reader.readLine()) != null) {  // main execution
                if (line.equals(READY)) break;
                message += line + "\n";
            }

            String metaData;
            int pos;
            // verify meta data  -----------------------------------------------------------
            for (int i = 0; i < records.size(); i++) {
                record = records.get(i);

                writer.write("-s\n");
                writer.write("-S\n");
                writer.write("-m\n");
                writer.write("-sep\n");
                writer.write(SPECIAL_SEP + "\n");
                writer.write("-" + record.getExifTag() + "\n");
                writer.write(outPath + "\n");  // read from
                writer.write("-execute\n");
                writer.flush();

                // result until ready
                metaData = "";
                while ((line = reader.readLine()) != null) {
                    if (line.equals(READY)) break;
                    metaData = line;
                }

                if (!metaData.equals(record.getValue())) {
                    // compare against the value as exiftool formats lists
                    boolean foundFix = false;
                    String formatted = record.getValue();
                    while (!foundFix) {
                        if (formatted.endsWith(";") || formatted.endsWith(" ")) {
                            formatted = formatted.substring(0, formatted.length() - 1);
                            continue;
                        }
                        formatted = formatted.replaceAll(";\\s*", SPECIAL_SEP);
                        if (metaData.equals(formatted)) {
                            foundFix = true;
                            // no need to report this, since the intended value was set
                            pos = failed.indexOf(i);
                            if (pos >= 0) failed.remove(pos);
                        } else {
                            record.setPath("");
                            foundFix = true;
                            // report this to the user, meta value has not been set
                            message += "\nmetadata:  " + metaData + "\nrequested: " + record.getValue() + "\nformatted: " + formatted + "\n";
                        }
                    }
                } else {
                    // this one succeeded
                    pos = failed.indexOf(i);
                    if (pos >= 0) failed.remove(pos);
                }
            }

            // stop exiftool
            writer.write("-stay_open\n");
            writer.write("false\n");
            writer.flush();
            process.destroy();
        } catch (IOException e) {
            // On an I/O failure message is cleared, so the only details logged come from the logE
            // call.
            message = "";
            Utils.logE(TAG, "\nset: " + myActivity.getString(R.string.ue_exiftoolstart) + " " + getMessageFromReader(reader), e);
        }
        if (asyncTask != null) ((MetadataCompare.WriteMetadataTask) asyncTask).reportProgress("");
        if (!failed.isEmpty()) Utils.logW(TAG, message);

        return failed;
    }

    /**
     * Starts a one-shot process whose arguments are the command's words followed by one path per
     * file; it returns all output as lines ending in "\n", or whatever was read before an
     * exception.
     */
    private static String myExecuteCommand(
            String command, ArrayList<File> files, ArrayList<String> outPaths) {
        String result = "";
        try {
            ArrayList<String> argList = new ArrayList<>();
            argList.add(myPerlPath);
            argList.add(myExiftoolPath);

            // split on spaces outside of quotes (names may have spaces)
            String[] cmdA = command.replace("\n", " ").split("[ ]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            // remove the quotes
            for (int i = 0; i < cmdA.length; i++) cmdA[i] = cmdA[i].replace("\"", "");

            argList.addAll(new ArrayList<>(Arrays.asList(cmdA)));
            // Each file adds its temp path when one exists and its original path otherwise, in the
            // same order as files.
            for (int i = 0; i < files.size(); i++) {
                File mediaFile = files.get(i);
                String outPath = outPaths.get(i);
                if (outPath == null) outPath = mediaFile.getAbsolutePath();
                argList.add(outPath);
            }
            ProcessBuilder processBuilder = new ProcessBuilder(argList);
            setEnvironment(processBuilder);
            Process process = processBuilder.start();

            // The error stream is drained on its own thread while standard output is read, so a
            // full error pipe never blocks exiftool.
            final InputStream errorStream = process.getErrorStream();
            final ByteArrayOutputStream errors = new ByteArrayOutputStream();
            Thread errorReader = new Thread(new Runnable() {
                public void run() {
                    Utils.copyBytes(errorStream, errors);
                }
            });
            errorReader.start();

            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getInputStream()), "UTF-8"));
            // Standard output is read to the end first, then the error output, and both are
            // appended to the result in that order.
            while ((line = reader.readLine()) != null) {
                result += line + "\n";
            }
            // join waits until the thread has copied all error bytes, so the buffer is complete
            // before it is read.
            errorReader.join();
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errors.toByteArray()), "UTF-8"));
            while ((line = reader.readLine()) != null) {
                result += line + "\n";
            }
            process.destroy();
        } catch (IOException | InterruptedException e) {
            Utils.logE(TAG, "\nexcom: " + myActivity.getString(R.string.ue_exiftoolstart), e);
        }
        return result;
    }

    /**
     * Appends ";" in place to each non-empty keyword value that lacks it. Only values of existing
     * keys are replaced, so the key set being iterated does not change its structure in a HashMap
     * or TreeMap.
     */
    public static void fixKeywordValues(Map<String, String> tagValuesF) {
        Set<String> keys = tagValuesF.keySet();
        String value;
        for (String key : keys) {
            if (!ExiftoolDB.isKeywordTag(key)) continue;
            value = tagValuesF.get(key);
            if (!value.isEmpty() && !value.endsWith(";")) {
                tagValuesF.put(key, value + ";");
            }
        }
    }

    /**
     * Compares keys ignoring case, so "exif:make" and "EXIF:Make" are the same key in a TreeMap
     * built with it.
     */
    static Comparator<String> noCaseComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    };

    /**
     * The activity passed to install must implement this interface, because onPostExecute casts
     * myActivity to it after a successful unpack.
     */
    public interface ExiftoolInstalled {
        void onExiftoolInstalled();
    }


    /**
     * Reads at most 1000 characters of pending output for error logs. Any exception, including the
     * one raised when read returns -1 at the end of the stream and the String constructor rejects
     * that count, leaves "".
     */
    private static String getMessageFromReader(BufferedReader reader) {
        String message = "";
        if (reader != null) {
            try {
                final char[] charArray = new char[1000];
                int count = reader.read(charArray);
                message = new String(charArray, 0, count);
            } catch (Exception ignore) {
            }
        }
        return message;
    }

    //
    // install
    //
    public static void install(Activity activity) {
        // The activity is kept statically. When nothing needs installing, the paths are set and
        // the flag raised at once, without calling onExiftoolInstalled; otherwise the task does
        // both later, on the main thread.
        myActivity = activity;
        if (isInstallNeeded()) {
            new InstallAsyncTask().execute();
        } else {
            setPaths();
            installed = true;
        }
    }

    public static boolean isInstalled() {
        return installed;
    }

    public static boolean isInstallNeeded() {
        // An install is needed when the stored "exiftool" preference differs from this string (it
        // is "0" before the first install) or when the script is missing from the files directory.
        // The value must match the one saved in onPostExecute.
        String ETversion = "12.00";
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(myActivity);
        String nowVersion = prefs.getString("exiftool", "0");
        // When this flag is true, the check reports an install as needed exactly once and then
        // clears the flag.
        if (INSTALL_DEBUGGING) {
            INSTALL_DEBUGGING = false;
            nowVersion = "x";
        }

        if (!nowVersion.equals(ETversion)) {
            return true;
        }
        // check if the file is deleted
        String fname = myActivity.getFilesDir().getAbsolutePath() + "/exiftool";
        File file = new File(fname);
        if (file.exists()) return false;
        else return true;
    }

    private static boolean INSTALL_DEBUGGING = false;

    private static void setPaths() {
        String dataDir = myActivity.getFilesDir().getAbsolutePath();

        String dataDirFlib = dataDir;

        String nativeLibraryDir = myActivity.getApplicationInfo().nativeLibraryDir;

        myExiftoolPath = String.format("%s/exiftool", dataDir);

        // Perl is taken from the native library directory unless Const.android6 is false, in which
        // case it comes from the files directory, where copyResourcesToLocal unpacks libperl.so.
        myPerlPath = nativeLibraryDir + "/libperl.so";
        DCRaw.myDCRawPath = nativeLibraryDir + "/libdcraw.so";

        if (!Const.android6) myPerlPath = dataDirFlib + "/libperl.so";

        String arch = getArch();

        // The architecture is found by substring: "arm64-v8a" gives arm and 64-bit, and "x86"
        // gives intel and 32-bit. Anything else falls back to 32-bit arm.
        boolean arm = arch.contains("arm");
        boolean intel = arch.contains("x86");
        boolean bit64 = arch.contains("64");

        if (!arm && !intel) {
            Utils.logI("setPaths",
                    "Unknown Arch: " + arch);
            arm = true;
            bit64 = false;
        }

        // perl library path for the PERL5LIB environment variable
        if (bit64) {
            myEnvVariable = dataDirFlib + "/5.28.1:";
            if (arm) myEnvVariable += (dataDirFlib + "/5.28.1/aarch64-linux");
            else myEnvVariable += (dataDirFlib + "/5.28.1/x86_64-linux");
        } else {
            myEnvVariable = dataDirFlib + "/5.20.1:";
            if (arm) myEnvVariable += (dataDirFlib + "/5.20.1/arm-androidabi");
            else myEnvVariable += (dataDirFlib + "/5.20.1/i686-android");
        }
    }

    /**
     * When Const.android6 is false, CPU_ABI is returned with "64" replaced by "xx", so "x86_64"
     * becomes "x86_xx" and is treated as 32-bit; otherwise the first supported ABI is returned.
     */
    public static String getArch() {

        if (!Const.android6) {
            return android.os.Build.CPU_ABI.replace("64", "xx");
        }

        return android.os.Build.SUPPORTED_ABIS[0];
    }

    public static class InstallAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        private String myArch = "";
        /**
         * The dialog is built when the task is constructed, so myActivity must already be set;
         * install sets it before creating the task.
         */
        private final ProgressDialog waitDialog = new ProgressDialog(myActivity);

        public InstallAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            waitDialog.setMessage(myActivity.getString(R.string.wait));
            waitDialog.setCancelable(false);
            waitDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; onPreExecute and onPostExecute run on the main thread,
            // before and after it.
            return copyResourcesToLocal();
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // On success the paths and flag are set and the version is saved with commit, which
            // writes synchronously, so the next isInstallNeeded check returns false; then the
            // activity is notified.
            if (ok) {
                setPaths();
                installed = true;
                SharedPreferences.Editor prefsEditor = Utils.getDefaultSharedPreferences(myActivity).edit();
                prefsEditor.putString("exiftool", "12.00");
                prefsEditor.commit();
                ((ExiftoolInstalled) myActivity).onExiftoolInstalled();
            } else {
                Utils.logE(TAG, "Installation failed.");
            }
            // Any exception from dismissing the dialog is ignored, so that step never breaks the
            // end of the task.
            try {
                waitDialog.dismiss();
            } catch (Exception ignore) {
            }
        }

        protected boolean copyResourcesToLocal() {
            myArch = getArch();
            boolean arm = myArch.contains("arm");
            boolean intel = myArch.contains("x86");
            boolean bit64 = myArch.contains("64");

            if (!arm && !intel) {
                Utils.logI(TAG, "Unknown Arch: " + myArch);
                arm = true;
                bit64 = false;
            }

            String dataDir = myActivity.getFilesDir().getAbsolutePath();

            android.R.raw raw = new android.R.raw();
            // Every raw resource is found through reflection; its name is the last path segment of
            // the resource's text, so ".../raw/exiftool.zip" gives "exiftool.zip".
            Field[] fields = R.raw.class.getFields();

            Resources res = myActivity.getResources();
            InputStream inputStream;
            boolean ok;
            String name1;

            // delete previously installed perl library directories
            File oldDir = new File(dataDir + "/5.20.1");
            if (oldDir.exists() && oldDir.isDirectory() && !Utils.deleteDir(oldDir)) {
                Utils.logE(TAG, "Failed to delete 5.20.1");
                ok = false;
            } else {
                ok = true;
            }
            oldDir = new File(dataDir + "/5.28.1");
            if (oldDir.exists() && oldDir.isDirectory() && !Utils.deleteDir(oldDir)) {
                Utils.logE(TAG, "Failed to delete 5.28.1");
                ok = false;
            }

            // also delete old binaries
            new File(dataDir + "/perl").delete();
            new File(dataDir + "/dcraw").delete();

            for (int i = 0; i < fields.length; i++) {
                try {
                    name1 = res.getText(fields[i].getInt(raw)).toString();
                    name1 = name1.substring(name1.lastIndexOf('/') + 1, name1.length());
                    inputStream = myActivity.getResources().openRawResource(fields[i].getInt(raw));
                    // Each name matches at most one of the suffixes below, so each stream is
                    // unzipped at most once.
                    inputStream.reset();

                    //
                    // unzip to local storage, the app's files directory
                    //
                    if (name1.endsWith("exiftool.zip")) {
                        // ok is combined with &=, so one failed unzip fails the whole install
                        // while the remaining resources are still processed; the script gets its
                        // permissions after it is unpacked.
                        ok &= Utils.unzip(inputStream, dataDir + "/", true);
                        Utils.setPermissions(new File(dataDir + "/" + "exiftool"));
                    }

                    // Only the runtime archive for the detected arm or intel, 32- or 64-bit
                    // combination is unpacked, which matches the PERL5LIB directories chosen in
                    // setPaths.
                    if (bit64) {
                            if ( arm && name1.endsWith("perlrt_64.zip") ||
                                 intel && name1.endsWith("perlrt_x86_64.zip")) {
                                ok &= Utils.unzip(inputStream, dataDir + "/", true);
                            }
                    } else {
                            if ( arm && name1.endsWith("perlrt.zip") ||
                                 intel && name1.endsWith("perlrt_x86.zip")) {
                                ok &= Utils.unzip(inputStream, dataDir + "/", true);
                            }
                    }

                    // When Const.android6 is false, the Perl binary is also unpacked into the
                    // files directory as libperl.so, the location setPaths uses in that case.
                    if (!Const.android6) {
                        if (arm && name1.endsWith("perl16.zip")) {
                            ok &= Utils.unzip(inputStream, dataDir + "/", true);
                            Utils.setPermissions(new File(dataDir + "/" + "libperl.so"));
                        }
                        if (intel && name1.endsWith("perl16_x86.zip")) {
                            ok &= Utils.unzip(inputStream, dataDir + "/", true);
                            Utils.setPermissions(new File(dataDir + "/" + "libperl.so"));
                        }
                    }

                    inputStream.close();
                } catch (Exception e) {
                    Utils.logE(TAG, "Failed to copyResourcesToLocal", e);
                    ok = false;
                }
            }
            return ok;
        }
    }

    //
    // the one and only perl command implementation
    //
    private static void setEnvironment(ProcessBuilder processBuilder) {
        // Every process started by these methods gets PERL5LIB from setPaths, so Perl finds its
        // library directories in the files directory.
        processBuilder.environment().put("PERL5LIB", myEnvVariable);
    }


    /**
     * Returns its second argument unchanged; the tag request loop passes the name as both
     * arguments, so names are sent exactly as given.
     */
    private static String specialFormat(String key, String value) {
        return value;
    }
}
