/*
 * Stores items as one file each in a single folder, naming each file after the item's timestamp in
 * decimal, and keeps a running byte count that is held under a quota. put and both replace methods
 * write through saveItem, which serializes with the object from getPersistence and, when the count
 * passes the quota, deletes files in ascending numeric-name order. The remove, peek and key
 * methods read through readItem and readFile, and findOldestFile picks the entry whose name parses
 * to the smallest long. currentSize is shared by all of these paths. The constructor seeds it from
 * the folder's contents, and later it is changed step by step rather than by rescanning.
 */
package com.selrotor.core.io;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.log.ILogger;
import com.selrotor.core.log.Logger;
import com.selrotor.core.storage.IPersistence;
import com.selrotor.core.storage.SecuredFilePersistence;
import com.selrotor.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic implementation of IRestrictedFolder interface.
 * <p/>
 * The folder is instantiated with a path and a size quota.
 * Entries are identified by a key derived from the item's timestamp.
 * <p/>
 * The call to put(T) returns a key that can be used later to retrieve or update
 * the same entry.
 * <p/>
 * If a folder item having the same identifier as an already existing one is saved,
 * the former will silently replace the latter.
 * <p/>
 * Entries that are not valid (IRestrictedFolderItem.isValid() returns false)
 * will not be stored; a peek() or remove() call that meets such an entry
 * removes the corresponding physical file from the folder.
 * <p/>
 * Replacement entries will have a different size as compared to the old value they
 * refer to, the current size count will be corrected accordingly.
 * <p/>
 * When the quota is exceeded, the oldest files are deleted.
 *
 * @param <T> type of the stored items
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {

    private static char[] stringTable;
    private static long stringKey;
    private static int scratchIndex;
    private static int scratchState;

    static {
        scratchState = 1;
        initStringTable();
        logger = new Logger();
        int next = scratchIndex + 61;
        scratchState = next % 128;
        if ((next % 2 == 0 ? 95 : 20) == 95) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Byte quotas in binary units. The constructor clamps any requested capacity into the range
     * from CAPACITY_100B to CAPACITY_1GB, so these also bound the quota a caller can get.
     */
    public static final long CAPACITY_100MB = 100 * 1024 * 1024;
    public static final long CAPACITY_10MB = 10 * 1024 * 1024;
    public static final long CAPACITY_1MB = 1024 * 1024;
    public static final long CAPACITY_1GB = (long) 1024 * 1024 * 1024;
    public static final long CAPACITY_100KB = 100 * 1024;
    public static final long CAPACITY_10KB = 10 * 1024;
    public static final long CAPACITY_1KB = 1024;
    public static final long CAPACITY_100B = 100;
    protected static final ILogger logger;
    /**
     * Monitor held by put, replace(T, String), remove(String), deleteQuietly, peek(String) and the
     * delete steps of readItem and validKeysSet while they change files and currentSize.
     */
    private final Object lock = new Object();
    /**
     * Clamped quota in bytes. For example, a request of 50 becomes 100, and a request of 5 GiB
     * becomes 1 GiB.
     */
    private final long capacityLimit;
    private final File folder;
    /**
     * Bytes believed stored in the folder. It starts as the sum of the regular files in the
     * folder. After that it is only adjusted by the lengths measured around each save and delete,
     * so files changed outside this class are not reflected.
     */
    private long currentSize;

    /**
     * Wraps the path in a File and applies the same checks and clamping as the File constructor.
     */
    public BaseRestrictedFolder(String folderPath, long capacity) throws IOException {
        this(new File(folderPath), capacity);
    }

    /**
     * A missing path is created with mkdirs, and a failure to create it raises IOException. A path
     * that exists but is not a directory raises IllegalArgumentException. In every successful case
     * currentSize is computed from what is on disk.
     */
    public BaseRestrictedFolder(File pathName, long capacity) throws IOException {
        decodeString('\0', 0, 46).intern();
        pathName.getAbsolutePath();
        capacityLimit = Math.min(Math.max(capacity, CAPACITY_100B), CAPACITY_1GB);
        folder = pathName;
        decodeString('\0', 46, 24).intern();
        decodeString('\0', 70, 26).intern();
        if (!pathName.exists()) {
            if (pathName.mkdirs()) {
                // A freshly created folder is normally empty, so this usually yields 0. It is
                // still measured rather than assumed.
                currentSize = computeFolderSize(pathName);
                return;
            }
            String exceptionMessage = decodeString('\u1cf8', 96, 61).intern();
            throw new IOException(exceptionMessage);
        } else if (!pathName.isDirectory()) {
            throw new IllegalArgumentException(decodeString('\0', 157, 37).intern());
        } else {
            currentSize = computeFolderSize(pathName);
        }
    }

    /**
     * Sums File.length() of the regular files directly inside the folder. Subdirectories are
     * skipped, not recursed into. When listFiles returns null, for example because the path is not
     * a readable directory, the result is 0.
     */
    private static long computeFolderSize(File folderPath) {
        decodeString('\0', 194, 23).intern();
        long size = 0;
        File[] files = folderPath.listFiles();
        if ((files != null ? 82 : 41) != 41) {
            int next = scratchIndex + 85;
            scratchState = next % 128;
            for (File item : files) {
                next = scratchIndex + 19;
                scratchState = next % 128;
                boolean isfile;
                if (next % 2 == 0) {
                    isfile = item.isFile();
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (isfile) {
                        size += item.length();
                        continue;
                    }
                } else {
                    isfile = item.isFile();
                    if ((isfile ? 88 : 8) != 8) {
                        size += item.length();
                        continue;
                    }
                }
                // Only non-files reach this point. They add nothing to the size.
                decodeString('\u5b29', 217, 54).intern();
                item.getName();
            }
        }
        decodeString('\0', 271, 28).intern();
        String.valueOf(size);
        return size;
    }

    /**
     * Writes the item under its timestamp key and returns that key, or returns null without
     * writing when the item is invalid or the save fails. If a file with the same key exists, its
     * length is subtracted first, so the length that saveItem adds replaces it instead of doubling
     * it. Example: count 1000 with an old file of 300 and a new write of 500 gives 700, then 1200.
     */
    @Override
    public String put(T item) {
        decodeString('\0', 299, 5).intern();
        synchronized (lock) {
            if (!item.isValid()) {
                decodeString('\u47c2', 304, 24).intern();
                return null;
            }
            String fileName = String.valueOf(item.getItemTimestamp());
            File file = new File(folder, fileName);
            // A duplicate timestamp overwrites the earlier entry. Two different items sharing a
            // timestamp therefore cannot both be stored.
            if (file.exists()) {
                decodeString('\0', 328, 40).intern();
                currentSize -= file.length();
            }
            if (saveItem(item, file)) {
                decodeString('\0', 368, 25).intern();
                return fileName;
            } else {
                decodeString('\u4502', 393, 28).intern();
                // Puts back the amount subtracted above, using whatever length the file now has.
                // File.length() is 0 if the file no longer exists.
                currentSize += file.length();
                return null;
            }
        }
    }

    /**
     * Re-checks validity, serializes the item into the file, then adds the file's new length to
     * currentSize. If that exceeds the quota, every file in the folder is sorted by numeric name
     * and deleted from the oldest until the count drops to the quota or the list runs out. It
     * returns whether the target file still exists, so it reports false when the file just written
     * was itself among those evicted.
     */
    private boolean saveItem(T item, File file) {
        int next = scratchState + 23;
        scratchIndex = next % 128;
        boolean flag = next % 2 == 0;
        decodeString('\u8dbf', 421, 60).intern();
        String.valueOf(currentSize);
        if ((item.isValid() ? 98 : 69) != 98) {
            decodeString('\0', 481, 53).intern();
            return false;
        } else {
            // A new persistence object is made for each file path, so nothing is shared between
            // saves.
            IPersistence<T> itemSerializer = getPersistence(file.getAbsolutePath());
            try {
                itemSerializer.save(item);
                // Measured after the write so that the count reflects the serialized size on disk,
                // not the item's in-memory size.
                currentSize += file.length();
                if ((currentSize > capacityLimit ? 21 : 44) != 44) {
                    next = scratchState + 113;
                    scratchIndex = next % 128;
                    decodeString('\0', 534, 61).intern();
                    decodeString('\0', 1017, 25).intern();
                    File[] files = folder.listFiles();
                    if (files != null && files.length != 0) {
                        // Example: with a quota of 1000 and a count of 900, a 300-byte save gives
                        // 1200. Deleting the oldest 250-byte file gives 950, which ends the loop.
                        ArrayList<File> sortedFiles = new ArrayList<File>(Arrays.asList(files));
                        // oldest first: file names are item timestamps
                        Collections.sort(sortedFiles, new Comparator() {
                                                  @Override
                                                  public final int compare(Object object, Object object2) {
                                                      File f1 = (File) object;
                                                      File f2 = (File) object2;
                                                      String name1 = f1.getName();
                                                      String name2 = f2.getName();
                                                      Long timestamp1 = Long.valueOf(name1);
                                                      Long timestamp2 = Long.valueOf(name2);
                                                      return timestamp1.compareTo(timestamp2);
                                                  }
                                              }

                        );

                        // Index into the sorted list. It only moves forward, so each file is tried
                        // at most once per save.
                        int i = 0;
                        while ((currentSize > capacityLimit ? 21 : 44) != 44) {
                            decodeString('\u1fd2', 1042, 59).intern();
                            String.valueOf(currentSize);
                            File olderFile = sortedFiles.get(i);
                            long fileSize = olderFile.length();
                            // Length is read before delete because a deleted file reports 0. A
                            // file that cannot be deleted leaves the count unchanged, and the loop
                            // moves to the next one.
                            if ((olderFile.delete() ? 1 : 0) == 1) {
                                currentSize -= fileSize;
                                decodeString('\ua55a', 1101, 56).intern();
                                String.valueOf(fileSize);
                                next = scratchState + 57;
                                scratchIndex = next % 128;
                                boolean result = next % 2 != 0;
                            }
                            i++;
                            // Stops once every file has been tried, even if the count is still
                            // over the quota.
                            if (i > sortedFiles.size() - 1) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Serialization or I/O failures are passed to CaughtExceptionManager and reported
                // as false. Any length already added above is not taken back here.
                CaughtExceptionManager.handleException(e);
                decodeString('\0', 595, 29).intern();
                return false;
            } catch (SerializeException e) {
                CaughtExceptionManager.handleException(e);
                decodeString('\0', 624, 36).intern();
                return false;
            }
            // True only if the file survived the eviction pass.
            return file.exists();
        }
    }

    /**
     * Overwrites the entry stored under the given key, which need not equal the item's timestamp.
     * The key must name an existing file, otherwise FileNotFoundException is thrown. The old
     * length is subtracted so that saveItem's addition leaves the net change. On failure the entry
     * is removed entirely and null is returned.
     */
    @Override
    public String replace(T item, String key) throws FileNotFoundException, SerializeException {
        decodeString('\ucb75', 660, 19).intern();
        synchronized (lock) {
            File itemFile = new File(folder, key);
            if (!itemFile.exists())
                throw new FileNotFoundException();
            long oldSize = itemFile.length();
            currentSize -= oldSize;
            if (saveItem(item, itemFile))
                return key;
            else {
                // Puts back whatever the file now holds. remove(key) then reads and deletes it,
                // subtracting that same length, so the net effect is that the file and its bytes
                // are gone.
                currentSize += itemFile.length();
                this.remove(key);
            }
        }
        return null;
    }

    /**
     * Replaces the entry keyed by the item's own timestamp. It throws FileNotFoundException when
     * no such entry exists.
     */
    @Override
    public String replace(T item) throws FileNotFoundException, SerializeException {
        int next = scratchIndex + 59;
        scratchState = next % 128;
        if ((next % 2 == 0 ? 37 : 83) != 37) {
            decodeString('\u5274', 679, 9).intern();
        } else {
            decodeString('\u5274', 21237, 45).intern();
        }
        String key = replace(item, String.valueOf(item.getItemTimestamp()));
        next = scratchState + 111;
        scratchIndex = next % 128;
        if ((next % 2 != 0 ? 80 : 89) != 89) {
            try {
                int i = 0 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return key;
    }

    /**
     * Reads the entry and deletes its file in one step, because readItem is called with firstTime
     * set. The item is returned even if it is invalid. A missing file gives null with nothing
     * deleted. An unreadable file, which raises SerializeException, or a NullPointerException
     * during reading, has its file deleted quietly and yields null.
     */
    @Override
    public T remove(String key) {
        decodeString('\0', 688, 18).intern();
        synchronized (lock) {
            File file = new File(folder, key);

            try {
                return readItem(file, true);
            } catch (SerializeException e) {
                decodeString('\u0912', 706, 48).intern();
                deleteQuietly(key);
            } catch (NullPointerException e) {
                decodeString('\uc33d', 754, 67).intern();
                deleteQuietly(key);
            }
        }
        return null;
    }

    /**
     * Deletes one file by name and subtracts its length only when the delete succeeds. The length
     * is captured first, since it reads 0 afterward. Any Throwable is swallowed, so callers get no
     * signal of failure.
     */
    private void deleteQuietly(String fileName) {
        decodeString('\0', 688, 18).intern();
        synchronized (lock) {
            try {
                File file = new File(folder, fileName);
                long fileSize = file.length();
                if (file.delete()) currentSize -= fileSize;
            } catch (Throwable t) {
                // ignore
                decodeString('\u34a6', 821, 36).intern();
            }
        }
    }

    /**
     * Removes the entry keyed by the item's timestamp, not by content, so any stored item with the
     * same timestamp is the one read and deleted.
     */
    @Override
    public T remove(T item) {
        int next = scratchState + 117;
        scratchIndex = next % 128;
        if ((next % 2 != 0 ? 84 : 38) != 84) {
            decodeString('\u4bf0', 857, 8).intern();
        } else {
            decodeString('\u4bf0', 16349, 61).intern();
        }
        return remove(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Removes and returns the oldest entry whose item is valid. Each invalid item it meets is
     * already deleted by remove(String), so the loop moves on to the next oldest. A null from
     * remove(String), such as for an unreadable file, ends the search with null even if newer
     * files remain.
     */
    @Override
    public T remove() {
        int next = scratchIndex + 3;
        scratchState = next % 128;
        String fileName;
        if (next % 2 == 0) {
            decodeString('\u4bf0', 14649, 125).intern();
            // Both branches do the same work. On an empty folder they fall through and return
            // null.
            fileName = getOldestKey();
            if (fileName != null) {
                T result = remove(fileName);
                while (result != null && !result.isValid()) {
                    fileName = getOldestKey();
                    result = fileName != null ? remove(fileName) : null;
                }
                return result;
            }
        } else {
            decodeString('\u4bf0', 857, 8).intern();
            fileName = getOldestKey();
            if (fileName != null) {
                T result = remove(fileName);
                while (result != null && !result.isValid()) {
                    fileName = getOldestKey();
                    result = fileName != null ? remove(fileName) : null;
                }
                return result;
            }
        }

        next = scratchIndex + 79;
        scratchState = next % 128;
        if ((next % 2 == 0 ? 59 : 23) == 59) {
            try {
                int i = 99 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Deletes the file for the key without reading or checking it.
     */
    @Override
    public void silentRemove(String key) {
        int next = scratchState + 77;
        scratchIndex = next % 128;
        if ((next % 2 != 0 ? 47 : 88) != 47) {
            decodeString('\0', 865, 14).intern();
        } else {
            decodeString('\0', 3121, 100).intern();
        }
        deleteQuietly(key);
    }

    /**
     * Deletes by the item's timestamp key without reading the stored file.
     */
    @Override
    public void silentRemove(T item) {
        int next = scratchIndex + 83;
        scratchState = next % 128;
        next = next % 2;
        decodeString('\0', 865, 14).intern();
        silentRemove(String.valueOf(item.getItemTimestamp()));
        next = scratchIndex + 33;
        scratchState = next % 128;
        next = next % 2;
    }

    /**
     * Deletes the oldest file without reading it. It does nothing when the folder has no entries.
     */
    @Override
    public void silentRemove() {
        int next = scratchState + 11;
        scratchIndex = next % 128;
        int i10 = 1;
        String fileName;
        if ((next % 2 != 0 ? 0 : 1) != 1) {
            decodeString('\0', 11033, 88).intern();
            fileName = getOldestKey();
            if (fileName != null) {
                silentRemove(fileName);
                return;
            }
        } else {
            decodeString('\0', 865, 14).intern();
            fileName = getOldestKey();
            if (fileName != null) {
                silentRemove(fileName);
                return;
            }
        }
        next = scratchState + 97;
        scratchIndex = next % 128;
        if ((next % 2 == 0 ? 0 : i10) != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Existence check by name only. The stored item is not read, so an invalid or unreadable entry
     * still counts as contained.
     */
    @Override
    public boolean contains(String hashKey) {
        decodeString('\0', 879, 20).intern();
        boolean result = new File(folder, hashKey).exists();
        int next = scratchState + 73;
        scratchIndex = next % 128;
        boolean flag = next % 2 == 0;
        return result;
    }

    @Override
    public boolean contains(T item) {
        int next = scratchState + 51;
        scratchIndex = next % 128;
        if ((next % 2 != 0 ? 0 : 1) != 0) {
            decodeString('\0', 899, 10).intern();
        } else {
            decodeString('\0', 15343, 45).intern();
        }
        return contains(String.valueOf(item.getItemTimestamp()));
    }

    /**
     * Name of the file with the smallest numeric name, or null when the folder lists nothing. It
     * neither locks nor reads the file, so validity is not considered.
     */
    @Override
    public String getOldestKey() {
        int next = scratchState + 85;
        scratchIndex = next % 128;
        boolean flag = next % 2 == 0;
        decodeString('\uf896', 909, 14).intern();
        File file = findOldestFile();
        if ((file == null ? 1 : 0) != 1)
            return file.getName();
        next = scratchIndex + 27;
        scratchState = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            decodeString('\0', 923, 24).intern();
        } else {
            decodeString('\0', 16702, 69).intern();
        }
        return null;
    }

    /**
     * Finds the oldest entry that reads back as valid. While the oldest item is invalid, readItem
     * with firstTime set reads and deletes it, and the next oldest is examined. The loop also
     * stops on a null item, such as a file missing by read time, and returns that name anyway. An
     * empty folder gives null. SerializeException from any read propagates to the caller.
     */
    @Override
    public String getOldestValidKey() throws SerializeException {
        decodeString('\uf896', 909, 14).intern();

        File oldestFile = findOldestFile();
        T oldest = readItem(oldestFile, false);
        // drop invalid entries until a valid one (or nothing) is left
        while (oldestFile != null) {
            int next = scratchState + 95;
            scratchIndex = next % 128;
            if ((next % 2 != 0 ? 1 : 0) != 0) {
                try {
                    ((Object) null).hashCode();
                } catch (Throwable e) {
                    throw e;
                }
            }
            if (oldest == null || oldest.isValid()) {
                break;
            }
            next = scratchIndex + 103;
            scratchState = next % 128;
            boolean b = ((next % 2) == 0);
            readItem(oldestFile, true);
            oldestFile = findOldestFile();
            oldest = readItem(oldestFile, false);
        }
        if ((oldestFile == null ? 16 : 60) != 16) {
            return oldestFile.getName();
        }
        decodeString('\0', 923, 24).intern();
        int next = scratchState + 17;
        scratchIndex = next % 128;
        boolean b = ((next % 2) == 0);
        return null;
    }

    /**
     * Reads the entry under the lock without deleting it. A missing file gives null.
     */
    @Override
    public T peek(String key) throws SerializeException {
        decodeString('\0', 947, 16).intern();
        synchronized (lock) {
            File itemFile = new File(folder, key);
            return readItem(itemFile, false);
        }
    }

    /**
     * Returns the oldest valid item without removing it. Invalid items met along the way are
     * deleted through deleteQuietly, and the next oldest is tried. A null item ends the search
     * with null.
     */
    @Override
    public T peek() throws SerializeException {
        int next = scratchIndex + 31;
        scratchState = next % 128;
        decodeString('\uc9a2', 963, 6).intern();
        String item = getOldestKey();
        if (item != null) {
            T result = peek(item);
            next = scratchIndex + 87;
            scratchState = next % 128;
            boolean flag = next % 2 == 0;
            while (result != null) {
                next = scratchIndex + 23;
                scratchState = next % 128;
                if ((next % 2 == 0 ? 0 : 1) != 1) {
                    boolean valid = result.isValid();
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (valid)
                        break;
                } else {
                    if (result.isValid())
                        break;
                }
                // Deletes the invalid file so that the next call to getOldestKey yields a newer
                // name. Without this the loop would keep finding the same file.
                deleteQuietly(item);

                item = getOldestKey();
                if (item == null) {
                    result = null;
                    break;
                }
                result = peek(item);
            }
            return result;
        }
        next = scratchIndex + 65;
        scratchState = next % 128;
        boolean flag = next % 2 == 0;
        return null;
    }

    /**
     * Lists everything directly in the folder, directories included, in the order listFiles gives.
     * A null listing gives an empty list. Non-empty results are fresh ArrayLists, so
     * findOldestFile can sort them in place.
     */
    private List<File> listItemFiles() {
        int next = scratchState + 55;
        scratchIndex = next % 128;
        File[] files;
        if (next % 2 != 0) {
            files = folder.listFiles();
            int i8;
            try {
                int i = 82 / 0;
                i8 = files != null ? 21 : 99;
            } catch (Throwable e) {
                throw e;
            }
            if (i8 == 21) {
                if (files.length == 0) {
                    List<File> emptyList = new ArrayList<File>();
                    next = scratchState + 29;
                    scratchIndex = next % 128;
                    if ((next % 2 != 0 ? 25 : 89) != 89) {
                        try {
                            ((Object) null).hashCode();
                        } catch (Throwable e) {
                            throw e;
                        }
                    }
                    return emptyList;
                }
            } else {
                return Collections.emptyList();
            }
        } else {
            files = folder.listFiles();
            if ((files != null ? 1 : 0) != 1) {
                return Collections.emptyList();
            }

            if (files.length == 0) {
                List<File> emptyList = new ArrayList<File>();
                next = scratchState + 29;
                scratchIndex = next % 128;
                if ((next % 2 != 0 ? 25 : 89) != 89) {
                    try {
                        ((Object) null).hashCode();
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return emptyList;
            }
        }

        return new ArrayList<File>(Arrays.asList(files));

    }


    /**
     * Names of all regular files, with no read or validity check. Directories are left out.
     */
    @Override
    public Set<String> keysSet() {
        List<File> files = listItemFiles();
        Set<String> keys = new HashSet<String>();
        for (File file : files) {
            if (file.isFile()) {
                int next = scratchState + 89;
                scratchIndex = next % 128;
                boolean next1 = next % 2 != 0;
                keys.add(file.getName());
            }
        }
        int next = scratchIndex + 3;
        scratchState = next % 128;
        if (next % 2 == 0) {
            try {
                int i1 = 71 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return keys;
    }

    /**
     * Reads every regular file and returns the names of those whose items are valid. It deletes
     * invalid ones as a side effect, subtracting their lengths. Files that throw
     * SerializeException are skipped but kept on disk. A file that reads as null, for instance
     * because it vanished, is still listed.
     */
    @Override
    public Set<String> validKeysSet() {

        List<File> files = listItemFiles();
        Set<String> keys = new HashSet<String>();
        for (File file : files) {
            if (file.isFile()) {
                try {
                    T item = readFile(file);
                    int next;
                    if ((item != null ? 37 : 85) == 37) {
                        next = scratchIndex + 73;
                        scratchState = next % 128;
                        boolean valid;
                        if ((next % 2 == 0 ? 1 : 0) != 1) {
                            valid = item.isValid();
                        } else {
                            valid = item.isValid();
                            try {
                                ((Object) null).hashCode();
                            } catch (Throwable e) {
                                throw e;
                            }
                        }
                        if (!valid) {
                            synchronized (lock) {
                                // Length is taken before delete because a deleted file reports 0.
                                // The subtraction happens even if the delete then fails.
                                currentSize -= file.length();
                                file.delete();
                            }
                            continue;
                        }
                    }

                    next = scratchIndex + 73;
                    scratchState = next % 128;
                    boolean flag = next % 2 == 0;
                } catch (SerializeException e) {
                    CaughtExceptionManager.handleException(e);
                    continue;
                }

                keys.add(file.getName());
            }
        }
        return keys;
    }

    /**
     * Returns null for a null file. Otherwise it reads the item and, when firstTime is true and
     * the read produced an item, deletes the file and subtracts its length. Remove-style callers
     * pass true, and peek-style callers pass false.
     */
    private T readItem(File file, boolean firstTime) throws SerializeException {
        decodeString('\0', 969, 5).intern();
        if ((file == null ? 1 : 0) != 1) {
            T item = readFile(file);
            // a successfully read item is also deleted when firstTime is set
            if ((item != null ? 1 : 0) == 1 && firstTime) {
                synchronized (lock) {
                    currentSize -= file.length();
                    file.delete();
                }
                int next = scratchIndex + 51;
                scratchState = next % 128;
                boolean result = next % 2 != 0;
            }
            return item;
        } else {
            int next = scratchIndex + 97;
            scratchState = next % 128;
            boolean flag = next % 2 == 0;
            return null;
        }
    }

    /**
     * Builds the serializer for one file path. It is protected, so subclasses can change how items
     * are written and read, and every save and read in this class goes through it.
     */
    protected IPersistence<T> getPersistence(String absolutePath) {
        SecuredFilePersistence securedFilePersistence = new SecuredFilePersistence<T>(absolutePath, decodeString('\0', 974, 43).intern());
        int next = scratchIndex + 119;
        scratchState = next % 128;
        boolean result = next % 2 != 0;
        return securedFilePersistence;
    }

    /**
     * Sorts the folder listing by file name parsed as a long, ascending, and returns the first
     * entry, or null when the listing is empty. Directories take part too, so every entry's name
     * must be numeric for the sort to succeed.
     */
    private File findOldestFile() {
        int next = scratchIndex + 17;
        scratchState = next % 128;
        List<File> folderFiles;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            decodeString('\0', 1157, 17).intern();
            folderFiles = listItemFiles();
        } else {
            decodeString('\0', 10097, 40).intern();
            folderFiles = listItemFiles();
        }
        if ((folderFiles.size() == 0 ? 89 : 90) == 90) {
            // oldest first: file names are item timestamps
            Collections.sort(folderFiles, new Comparator() {
                                     @Override
                                     public final int compare(Object object, Object object2) {
                                         File f1 = (File) object;
                                         File f2 = (File) object2;
                                         String name1 = f1.getName();
                                         String name2 = f2.getName();
                                         Long timestamp1 = Long.valueOf(name1);
                                         Long timestamp2 = Long.valueOf(name2);
                                         return timestamp1.compareTo(timestamp2);
                                     }
                                 }

            );
            return folderFiles.get(0);
        }
        next = scratchIndex + 123;
        scratchState = next % 128;
        if (next % 2 == 0) {
            try {
                ((Object) null).hashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;


    }

    /**
     * Reads one item through getPersistence. A missing file is logged through
     * CaughtExceptionManager and gives null. SerializeException is left for the caller.
     */
    private T readFile(File file) throws SerializeException {
        int next = scratchIndex + 89;
        scratchState = next % 128;
        T item = null;
        if ((next % 2 == 0 ? 11 : 12) != 12) {
            decodeString('\0', 21345, 20).intern();
            IPersistence<T> serializer = getPersistence(file.getAbsolutePath());
            try {
                item = serializer.read();
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString('\0', 1174, 10).intern();
            }
        } else {
            decodeString('\0', 1174, 10).intern();
            IPersistence<T> serializer = getPersistence(file.getAbsolutePath());
            try {
                item = serializer.read();
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString('\0', 1174, 10).intern();
            }

        }
        return item;
    }

    // Decodes a string of the given length from the string table, starting at offset
    private static String decodeString(char mask, int offset, int length) {
        char[] characterArray = new char[length];
        int i2 = 0;
        for (int i = 0;
             (i < length ? 74 : 93) != 93;
             ) {
            int next = scratchState + 27;
            scratchIndex = next % 128;

            if (next % 2 != 0) {
                characterArray[i] = (char) (int) ((stringTable[offset >> i] & i + stringKey) / mask);
                i += 15;
            } else {
                characterArray[i] = (char) (int) (stringTable[offset + i] ^ i * stringKey ^ mask);
                i++;
            }
        }
        String decoded = new String(characterArray);


        int next = scratchState + 69;
        scratchIndex = next % 128;
        if ((next % 2 != 0 ? 1 : i2) != 0) {
            try {
                int size = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return decoded;

    }

    static void initStringTable() {
        try {
            stringKey = 5178910286106761154l;
            char[] characterArray = new char[1184];
            ByteBuffer bb = ByteBuffer.wrap("".getBytes("ISO-8859-1"));
            CharBuffer cb = bb.asCharBuffer();
            cb.get(characterArray, 0, 1184);
            stringTable = characterArray;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast lets a checked exception leave a method that does not declare it. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // accepts the path as ending there.
        throw (E) thrown;
    }

}
