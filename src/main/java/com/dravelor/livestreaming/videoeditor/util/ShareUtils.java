/*
 * Queries installed activities that accept ACTION_SEND for image, text or video MIME types and
 * returns them sorted. Each match becomes an AppInfo holding its label, icon and stored last-use
 * time, and some packages also get a fixed priority. The share methods take one of those AppInfo
 * entries and send an explicit intent to exactly that package and activity. The intent carries
 * file URIs from FileUtils or plain text. The class also opens an app's store page and a feedback
 * mail chooser.
 */
package com.dravelor.livestreaming.videoeditor.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.base.AppInfo;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShareUtils {
   /**
    * Builds the image share list. Adding CATEGORY_DEFAULT limits matches to activities that
    * declare that category. Each ResolveInfo becomes its own AppInfo, so an app exporting two
    * matching activities yields two entries.
    */
   public static ArrayList<AppInfo> getImageShareTargets(Context context) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setType("image/*");
      PackageManager packageManager = context.getApplicationContext().getPackageManager();
      List resolveInfos = packageManager.queryIntentActivities(intent, 0);
      ArrayList targets = new ArrayList();
      Iterator iterator = resolveInfos.iterator();

      while(iterator.hasNext()) {
         ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
         AppInfo appInfo = new AppInfo();
         appInfo.packageName = resolveInfo.activityInfo.packageName;
         // activityName is passed to the share methods as the ComponentName class. title is the
         // user-visible label.
         appInfo.activityName = resolveInfo.activityInfo.name;
         appInfo.title = resolveInfo.loadLabel(packageManager).toString();
         appInfo.icon = resolveInfo.loadIcon(packageManager);
         // The last-use time is read per package from the key last_time_use, and it is 0 when the
         // package has no stored time.
         appInfo.lastUsedTime = SettingsStore.INSTANCE.getLong("last_time_use", appInfo.packageName, 0L);
         // The entry is added before its priority is set, which is fine because sorting happens
         // only after the loop.
         targets.add(appInfo);
         // well-known apps get a fixed priority for sorting
         if(appInfo.packageName.equals("com.whatsapp")) {
            appInfo.priority = 1;
         } else if(appInfo.packageName.equals("com.instagram.android")) {
            appInfo.priority = 2;
         } else if(appInfo.packageName.equals("com.facebook.katana") || appInfo.packageName.equals("com.facebook.orca")) {
            appInfo.priority = 3;
         } else if(appInfo.packageName.equals("com.twitter.android")) {
            appInfo.priority = 5;
         }
      }

      // Sorting uses AppInfo's own natural ordering, so the final order depends on that class.
      // Packages not matched above keep AppInfo's default priority.
      Collections.sort(targets);
      return targets;
   }

   /**
    * Runs the same query for text/plain but sets no priorities: the most recently used come first,
    * then by title.
    */
   public static ArrayList<AppInfo> getTextShareTargets(Context context) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setType("text/plain");
      PackageManager packageManager = context.getApplicationContext().getPackageManager();
      List resolveInfos = packageManager.queryIntentActivities(intent, 0);
      ArrayList targets = new ArrayList();

      AppInfo appInfo;
      // The for-update clause adds each AppInfo only after the loop body has filled in every
      // field.
      for(Iterator iterator = resolveInfos.iterator(); iterator.hasNext(); targets.add(appInfo)) {
         ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
         appInfo = new AppInfo();
         appInfo.packageName = resolveInfo.activityInfo.packageName;
         appInfo.activityName = resolveInfo.activityInfo.name;
         appInfo.title = resolveInfo.loadLabel(packageManager).toString();
         appInfo.icon = resolveInfo.loadIcon(packageManager);
         appInfo.lastUsedTime = SettingsStore.INSTANCE.getLong("last_time_use", appInfo.packageName, 0L);
      }

      Collections.sort(targets);
      return targets;
   }

   public static ArrayList<AppInfo> getVideoShareTargets(Context context) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setType("video/*");
      PackageManager packageManager = context.getApplicationContext().getPackageManager();
      List resolveInfos = packageManager.queryIntentActivities(intent, 0);
      ArrayList targets = new ArrayList();
      Iterator iterator = resolveInfos.iterator();

      while(iterator.hasNext()) {
         ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
         AppInfo appInfo = new AppInfo();
         appInfo.packageName = resolveInfo.activityInfo.packageName;
         appInfo.activityName = resolveInfo.activityInfo.name;
         appInfo.title = resolveInfo.loadLabel(packageManager).toString();
         appInfo.icon = resolveInfo.loadIcon(packageManager);
         appInfo.lastUsedTime = SettingsStore.INSTANCE.getLong("last_time_use", appInfo.packageName, 0L);
         targets.add(appInfo);
         // well-known apps get a fixed priority for sorting
         if(appInfo.packageName.equals("com.google.android.youtube")) {
            appInfo.priority = 1;
         } else if(appInfo.packageName.equals("com.whatsapp")) {
            appInfo.priority = 2;
         } else if(appInfo.packageName.equals("com.facebook.katana")) {
            appInfo.priority = 3;
         } else if(appInfo.packageName.equals("com.twitter.android")) {
            appInfo.priority = 4;
         }
      }

      Collections.sort(targets);
      return targets;
   }

   /**
    * Opens the store page for this app's own package name.
    */
   public static void rateApp(Context context) {
      openMarketPage(context, context.getPackageName());
   }

   /**
    * Tries the market: scheme first, with flags that open the store as a separate document that is
    * not kept in history. If no activity handles market: URIs, the http store page opens instead.
    * If that also has no handler, its ActivityNotFoundException reaches the caller.
    */
   public static void openMarketPage(Context context, String packageName) {
      Uri uri = Uri.parse("market://details?id=" + packageName);
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

      try {
         context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         // no market app installed, fall back to the browser
         context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
      }
   }

   /**
    * Lets the user pick a mail app through a chooser. The subject combines the package name with
    * the device model and brand so reports can be told apart.
    */
   public static void sendFeedback(Context context) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/email");
      intent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@mail.example"});
      intent.putExtra("android.intent.extra.SUBJECT", "TopRecorder_" + context.getPackageName() + "_v1.0.7_" + Build.MODEL + "_" + Build.BRAND + " Feedback");
      context.startActivity(Intent.createChooser(intent, "Send Feedback:"));
   }

   /**
    * Wraps the one path in a list of size 1, so shareImages takes its single-stream branch.
    */
   public static void shareImage(Context context, AppInfo appInfo, String path) {
      ArrayList paths = new ArrayList(1);
      paths.add(path);
      shareImages(context, appInfo, paths);
   }

   /**
    * Sends to the exact activity named by appInfo, which should come from getImageShareTargets.
    * setFlags replaces all flags with FLAG_ACTIVITY_NEW_TASK, which lets a non-Activity context
    * start the target.
    */
   public static void shareImages(Context context, AppInfo appInfo, ArrayList<String> paths) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setComponent(new ComponentName(appInfo.packageName, appInfo.activityName));
      intent.setType("image/*");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Twitter only receives a single image
      if(paths.size() == 1 || appInfo.packageName.contains("com.twitter.android")) {
         // Only the first path is attached in this branch, so with several paths and the matching
         // package the rest are dropped.
         intent.putExtra("android.intent.extra.STREAM", FileUtils.getUriForFile(new File(paths.get(0))));
      } else {
         // For several paths the action becomes SEND_MULTIPLE, and EXTRA_STREAM holds the URIs in
         // the order of paths; three paths give a three-element list. An empty list also lands
         // here.
         intent.setAction("android.intent.action.SEND_MULTIPLE");
         ArrayList uris = new ArrayList();
         Iterator iterator = paths.iterator();

         while(iterator.hasNext()) {
            String path = (String)iterator.next();
            uris.add(FileUtils.getUriForFile(new File(path)));
         }

         intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
      }

      // Any failure to start the target, such as the activity being gone since the query, is only
      // printed, and the caller gets no result.
      try {
         context.startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sends the text as EXTRA_TEXT to the chosen activity. Start errors are printed and swallowed,
    * as in the other share methods.
    */
   public static void shareText(Context context, AppInfo appInfo, String text) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setComponent(new ComponentName(appInfo.packageName, appInfo.activityName));
      intent.setType("text/plain");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("android.intent.extra.TEXT", text);

      try {
         context.startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void shareVideo(Context context, AppInfo appInfo, String path) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setComponent(new ComponentName(appInfo.packageName, appInfo.activityName));
      intent.setType("video/*");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("android.intent.extra.STREAM", FileUtils.getUriForFile(new File(path)));
      Resources resources = context.getResources();
      // Formats the app_name string with the app name as its one argument. The result is sent as
      // EXTRA_TEXT to every target, and also as EXTRA_SUBJECT for the one package compared below.
      String message = context.getResources().getString(R.string.app_name, new Object[]{resources.getString(R.string.app_name)});
      if(TextUtils.equals(appInfo.packageName, "com.google.android.youtube")) {
         intent.putExtra("android.intent.extra.SUBJECT", message);
      }

      intent.putExtra("android.intent.extra.TEXT", message);

      try {
         context.startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
