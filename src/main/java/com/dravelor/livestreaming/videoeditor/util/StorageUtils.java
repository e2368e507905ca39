/*
 * Works out where the app writes its files and keeps that location valid. getSaveLocation reads
 * the stored setting. When that is not a writable directory, it replaces it with the first
 * non-removable volume from listStorageVolumes, which combines primary external storage with vold
 * mounts parsed from /proc/mounts. The directory and name helpers build timestamped paths under
 * that location and create folders as needed. Deletion removes files depth-first and then updates
 * the media store, and the other helpers check paths, format sizes and resolve content URIs.
 */
package com.dravelor.livestreaming.videoeditor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils {
   /**
    * Returns true only for an existing, writable directory. Null, or any exception from the checks
    * such as a SecurityException, gives false.
    */
   public static boolean isWritableDirectory(String path) {
      boolean result = false;
      if(path == null) {
         return result;
      } else {
         boolean writable;
         try {
            File file = new File(path);
            if(file.exists() && file.canWrite() && file.isDirectory()) {
               writable = true;
            } else {
               writable = false;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }

         result = writable;
         return result;
      }
   }

   /**
    * Creates the directory and any missing parents. A failed mkdirs is ignored, so callers still
    * get their path back.
    */
   private static void createDirectoryIfMissing(String path) {
      if(path != null) {
         try {
            File file = new File(path);
            if(!file.exists()) {
               file.mkdirs();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Converts bytes to mebibytes by dividing by 1048576, with two decimals; 1572864 gives 1.50.
    * The decimal separator follows the default locale.
    */
   public static String formatSize(long bytes) {
      return (new DecimalFormat("0.00")).format(bytes / 1048576.0D);
   }

   /**
    * Deletes a file or a whole directory tree, children first, and returns true only if every
    * delete succeeded. A missing path is logged and gives false, and a path that is neither a file
    * nor a directory also gives false.
    */
   public static boolean deleteRecursively(File file) {
      boolean result = false;
      if(!file.exists()) {
         Logger.log("Cannot delete " + file.getAbsolutePath() + ", which not found");
      } else {
         boolean ok;
         if(file.isFile()) {
            ok = true;
         } else {
            ok = file.isDirectory();
            result = false;
            if(!ok) {
               return result;
            }

            // listFiles returns null on an I/O error, in which case no children are deleted and
            // the delete below runs on the directory as it is.
            File[] children = file.listFiles();
            if(children != null) {
               int count = children.length;
               int index = 0;

               while(true) {
                  if(index >= count) {
                     break;
                  }

                  ok = deleteRecursively(children[index]);
                  result = false;
                  // Stops at the first child that cannot be deleted, leaving later children and
                  // the directory itself in place.
                  if(!ok) {
                     return result;
                  }

                  ++index;
               }
            }
         }

         boolean deleted = file.delete();
         // The media-store row is removed and the path rescanned whether or not the delete
         // succeeded, so the index follows what is actually on disk.
         removeMediaEntry(file);
         scanMediaFile(file.getAbsolutePath());
         result = deleted;
      }

      return result;
   }

   /**
    * Walks the volumes in list order and returns the first one that is not removable. If all are
    * removable or the list is empty, the fixed emulated-storage path is returned.
    */
   public static String getPrimaryStoragePath() {
      Iterator iterator = listStorageVolumes().iterator();

      StorageUtils.StorageVolume volume;
      do {
         if(!iterator.hasNext()) {
            return "/storage/emulated/0";
         }

         volume = (StorageUtils.StorageVolume)iterator.next();
      } while(volume.removable);

      return volume.path;
   }

   public static String createEditedImageName() {
      // Names are the getTimestamp pattern plus a fixed suffix, so two calls within the same
      // second give the same name.
      return String.format("%s_edited_toprecorder.jpg", new Object[]{getTimestamp()});
   }

   public static String getVideoFilePath() {
      return getAppDirectory() + File.separator + createVideoFileName();
   }

   public static String getStitchedImagePath() {
      return getScreenshotDirectory() + File.separator + createStitchedFileName();
   }

   /**
    * Resolves a content URI to a file path through the _data column. Any other scheme, a null
    * resolver or cursor, an empty cursor or a missing column all give null. The cursor is closed
    * whenever it was opened.
    */
   public static String getPathFromUri(Context context, Uri uri) {
      boolean isContentUri = TextUtils.equals(uri.getScheme(), "content");
      String path = null;
      if(isContentUri) {
         ContentResolver resolver = context.getApplicationContext().getContentResolver();
         if(resolver != null) {
            Cursor cursor = resolver.query(uri, new String[]{"_data"}, null, null, null);
            if(cursor != null) {
               if(cursor.moveToFirst()) {
                  try {
                     path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                  } catch (IllegalArgumentException e) {
                     e.printStackTrace();
                  }
               }

               cursor.close();
            }
         }
      }

      return path;
   }

   /** The size in bytes of the volume that holds the file. */
   public static long getTotalSize(File file) {
      return file.getTotalSpace();
   }

   /** The bytes still free for the app on the volume that holds the file. */
   public static long getAvailableSize(File file) {
      return file.getUsableSpace();
   }

   /**
    * Each call makes sure the folder exists under the current save location, so the returned path
    * follows any change to that setting.
    */
   public static String getAppDirectory() {
      String path = getSaveLocation() + "/TOPRecorder";
      createDirectoryIfMissing(path);
      return path;
   }

   public static String createVideoFileName() {
      return String.format("%s_toprecorder.mp4", new Object[]{getTimestamp()});
   }

   public static String getScreenshotDirectory() {
      String path = getSaveLocation() + "/TOPRecorder/screenshots";
      createDirectoryIfMissing(path);
      return path;
   }

   public static String createScreenshotFileName() {
      return String.format("%s_scr_toprecorder.jpg", new Object[]{getTimestamp()});
   }

   public static String createStitchedFileName() {
      return String.format("%s_stitched_toprecorder.jpg", new Object[]{getTimestamp()});
   }

   /**
    * Lists the primary external storage first when it is mounted, read-only or not. The number
    * passed to the primary volume is 1 if it is removable and -1 if not, and secondaries count on
    * from 2 or 1 respectively; a fixed primary gives -1, then 1, 2 for the secondaries.
    */
   public static List<StorageUtils.StorageVolume> listStorageVolumes() {
      List<StorageUtils.StorageVolume> volumes = new ArrayList<>();
      String primaryPath = Environment.getExternalStorageDirectory().getPath();
      boolean primaryRemovable = Environment.isExternalStorageRemovable();
      String state = Environment.getExternalStorageState();
      boolean primaryAvailable = state.equals("mounted") || state.equals("mounted_ro");
      boolean primaryReadOnly = Environment.getExternalStorageState().equals("mounted_ro");
      HashSet<String> knownPaths = new HashSet<>();
      int number;
      if(primaryAvailable) {
         knownPaths.add(primaryPath);
         int primaryNumber;
         if(primaryRemovable) {
            primaryNumber = 1;
            number = 2;
         } else {
            primaryNumber = -1;
            number = 1;
         }

         volumes.add(0, new StorageUtils.StorageVolume(primaryPath, primaryReadOnly, primaryRemovable, primaryNumber));
      } else {
         number = 1;
      }

      // secondary volumes are taken from the vold-mounted entries of /proc/mounts
      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new FileReader("/proc/mounts"));
         Logger.log("StorageUtils", "/proc/mounts");

         String line;
         while((line = reader.readLine()) != null) {
            Logger.log("StorageUtils", line);
            // Only lines mentioning vfat or /mnt are parsed. Each /proc/mounts line reads device,
            // mount point, file system type, then options.
            if(!line.contains("vfat") && !line.contains("/mnt")) {
               continue;
            }

            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            // Skips the device field to reach the mount point, and a mount point already listed is
            // not added twice.
            tokenizer.nextToken();
            String mountPoint = tokenizer.nextToken();
            if(knownPaths.contains(mountPoint)) {
               continue;
            }

            tokenizer.nextToken();
            // The options field is split on commas, so a volume counts as read-only only when ro
            // is one of the exact options.
            boolean readOnly = Arrays.asList(tokenizer.nextToken().split(",")).contains("ro");
            // Keeps only vold-managed block devices, minus secure, asec, obb, device-mapper and
            // tmpfs mounts, and marks each kept one as removable.
            if(line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
               knownPaths.add(mountPoint);
               volumes.add(new StorageUtils.StorageVolume(mountPoint, readOnly, true, number));
               ++number;
            }
         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         // The reader is closed whether parsing finished or failed. Read errors are printed and
         // only cut the list short.
         if(reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      return volumes;
   }

   /**
    * Returns the stored location while it is still a writable directory. Otherwise it falls back
    * to getPrimaryStoragePath and stores that, so an unset or vanished location is replaced.
    */
   public static String getSaveLocation() {
      String path = SettingsStore.INSTANCE.getString("setting_save_location", null);
      if(!isWritableDirectory(path)) {
         path = getPrimaryStoragePath();
         SettingsStore.INSTANCE.putString("setting_save_location", path);
      }

      return path;
   }

   /**
    * Same null and exception handling as isWritableDirectory, but checks for an existing, readable
    * directory.
    */
   public static boolean isReadableDirectory(String path) {
      boolean result = false;
      if(path == null) {
         return result;
      } else {
         boolean readable;
         try {
            File file = new File(path);
            if(file.isDirectory() && file.exists() && file.canRead()) {
               readable = true;
            } else {
               readable = false;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }

         result = readable;
         return result;
      }
   }

   /**
    * True only for an existing, readable regular file, and null or an exception gives false.
    */
   public static boolean isReadableFile(String path) {
      boolean result = false;
      if(path == null) {
         return result;
      } else {
         boolean readable;
         try {
            File file = new File(path);
            if(file.isFile() && file.exists() && file.canRead()) {
               readable = true;
            } else {
               readable = false;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }

         result = readable;
         return result;
      }
   }

   public static String getTimestamp() {
      // The pattern gives day, month and two-digit year, then hour on a 12-hour clock, minute and
      // second, in the default time zone.
      return (new SimpleDateFormat("dd.MM.yy_hh.mm.ss")).format(new Date(System.currentTimeMillis()));
   }

   public static void scanMediaFile(String path) {
      scanMediaFiles(new String[]{path}, null);
   }

   /**
    * Null MIME types let the scanner infer types from file extensions. The listener may be null,
    * and any exception is dropped.
    */
   public static void scanMediaFiles(String[] paths, MediaScannerConnection.OnScanCompletedListener listener) {
      try {
         MediaScannerConnection.scanFile(BaseApplication.getContext(), paths, null, listener);
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Deletes the rows of the external files collection whose _data equals the absolute path, and
    * any error is ignored.
    */
   private static void removeMediaEntry(File file) {
      try {
         BaseApplication.getContext().getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{file.getAbsolutePath()});
      } catch (Exception e) {
         return;
      }

   }

   public static class StorageVolume {
      public final String path;
      public final boolean removable;

      /**
       * Only path and removable are stored; readOnly and number are accepted but not kept.
       */
      StorageVolume(String path, boolean readOnly, boolean removable, int number) {
         this.path = path;
         this.removable = removable;
      }
   }
}
