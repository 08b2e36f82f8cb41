package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Build;

import app.core.StatusCodes;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class UpdateInstaller {
/**
 * The long version code exists only from API 28; older versions use the int field.
 */
public static long versionCodeOf(PackageInfo info){return Build.VERSION.SDK_INT>=28?info.getLongVersionCode():info.versionCode;}
public static DeviceSnapshot installedInfo(Context context)throws IOException{
 try{PackageManager pm=context.getPackageManager();String name=context.getPackageName();
 int sdk=Build.VERSION.SDK_INT;
 // On API 28+ both flags are requested, so signingInfo and the older signatures field can both be
 // filled.
 int flags=sdk>=28?PackageManager.GET_SIGNING_CERTIFICATES|PackageManager.GET_SIGNATURES:PackageManager.GET_SIGNATURES;
 PackageInfo info=pm.getPackageInfo(name,flags);
 List abis=Arrays.asList(Build.SUPPORTED_ABIS);
 String packageName=context.getPackageName();
 String versionName=info.versionName;
 long versionCode=versionCodeOf(info);
 ArrayList signers=signerDigests(info);
 DeviceSnapshot snapshot=new DeviceSnapshot(0);
 snapshot.error=packageName;
 snapshot.key=versionName;
 snapshot.version=versionCode;
 snapshot.pendingParts=sdk;
 snapshot.listener=abis;
 snapshot.tracker=signers;
 return snapshot;
 }catch(PackageManager.NameNotFoundException e){throw new IOException("Installed application unavailable",e);}
}
// Result codes: 1 dispatched, 2 no handling activity, 3 blocked by security, 4 other failure.
public static int launchExternal(String entrySource,Runnable action){
 DiagnosticLog2.logInfo("external_activity.request","entry=".concat(entrySource));
 int result;
 // ActivityNotFoundException and SecurityException are RuntimeExceptions, so they must be caught
 // before the general case. Result 1 only means no exception was thrown.
 try{action.run();result=1;}catch(ActivityNotFoundException exception){result=2;logLaunchFailure(entrySource,result,exception);}catch(SecurityException exception){result=3;logLaunchFailure(entrySource,result,exception);}catch(RuntimeException exception){result=4;logLaunchFailure(entrySource,result,exception);}
 if(result==1)
  DiagnosticLog2.logInfo("external_activity.dispatched","entry="+entrySource+" result=dispatched_unverified");
 return result;
}
public static void logLaunchFailure(String entrySource,int result,RuntimeException exception){
 DiagnosticLog2.logError("external_activity.failed","entry="
   +entrySource+" reason="+StatusCodes.getLaunchStatusCode(result),exception);
}
public static Typeface semiBoldTypeface(){return Typeface.create(Typeface.create("sans-serif",Typeface.NORMAL),600,false);}
// 1 ready, 2 install permission missing, 3 check failed.
public static int installPermissionState(Activity activity){
 // Before API 26 there is no per-app install permission, so the state is always ready.
 try{return Build.VERSION.SDK_INT<26||activity.getPackageManager().canRequestPackageInstalls()?1:2;}
 catch(RuntimeException e){DiagnosticLog2.logFailure("update.permission.failed",e);return 3;}
}
public static File resolveCacheDir(Context context,ApkMetadata metadata,File preferred)throws UpdatePreparationException{
 // From API 24 the preferred file is used as is. Older versions copy into external cache, and fall
 // back to external files only for "directory_unavailable"; other failures propagate.
 if(Build.VERSION.SDK_INT>=24)return preferred;
 try{return resolveStorageDir(context,metadata,preferred,true);}
 catch(UpdatePreparationException error){
  if(!"directory_unavailable".equals(error.reason))throw error;
  DiagnosticLog2.logInfo("update.install.storage_fallback",error.describe());
  return resolveStorageDir(context,metadata,preferred,false);
 }
}
public static File resolveStorageDir(Context context,ApkMetadata metadata,File preferred,boolean external)throws UpdatePreparationException{
 String storage=external?"external_cache":"external_files";
 File directory;
 try{directory=external?context.getExternalCacheDir():context.getExternalFilesDir(null);}
 catch(RuntimeException error){
  throw new UpdatePreparationException("directory_unavailable","directory",storage,metadata.bytes,-1L,error);
 }
 CachedFileInfo resolved=QuietTvUtils.prepareInstallCopy(directory,storage,preferred,metadata.bytes,metadata.sha256);
 DiagnosticLog2.logInfo("update.install.storage_ready","location="+storage
   +" requiredBytes="+metadata.bytes+" availableBytes="+resolved.lastModified
   +" reused="+resolved.persistent);
 return resolved.file;
}
public static Signature[] signaturesOf(PackageInfo info){return info.signingInfo.getApkContentsSigners();}
public static ArrayList signerDigests(PackageInfo info)throws IOException{
 // Prefers the current signers and falls back to the older signatures when they are absent or
 // empty. Having no signer at all is an error. Each entry is the hex SHA-256 of one certificate.
 Signature[] sigs=Build.VERSION.SDK_INT>=28&&info.signingInfo!=null?info.signingInfo.getApkContentsSigners():info.signatures;
 if(sigs==null||sigs.length==0)sigs=info.signatures;if(sigs==null||sigs.length==0)throw new IOException("APK signer unavailable");
 ArrayList out=new ArrayList<>();try{for(Signature sig:sigs)out.add(UpdateDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())));}catch(NoSuchAlgorithmException e){throw new IOException(e);}return out;
}
public static void verifyApk(Context context,ApkMetadata expected,File apk)throws IOException{
 // Size and hash are checked first, then that the update still targets the installed app. Signers
 // are compared as sets, so their order does not matter.
 UpdateDownloader.verifySha256(apk,expected.bytes,expected.sha256);if(!expected.isUpdateFor(installedInfo(context)))throw new IOException("Update no longer matches installed application");
 PackageManager pm=context.getPackageManager();int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES|PackageManager.GET_SIGNATURES:PackageManager.GET_SIGNATURES;PackageInfo info=pm.getPackageArchiveInfo(apk.getAbsolutePath(),flags);
 if(info==null||!expected.packageName.equals(info.packageName)||expected.versionCode!=versionCodeOf(info)||!expected.owner.versionName.equals(info.versionName)||!new HashSet<>(signerDigests(info)).equals(new HashSet<>(expected.signerSha256)))throw new IOException("APK metadata or signer mismatch");
 // minSdkVersion is readable on ApplicationInfo only from API 24.
 if(Build.VERSION.SDK_INT>=24&&info.applicationInfo!=null&&info.applicationInfo.minSdkVersion!=expected.minSdk)throw new IOException("APK SDK mismatch");
 HashSet<String> abis=new HashSet<>();try(ZipFile zip=new ZipFile(apk)){Enumeration<? extends ZipEntry> entries=zip.entries();while(entries.hasMoreElements()){String name=entries.nextElement().getName();if(name.startsWith("lib/")&&name.endsWith(".so")){String[] parts=name.split("/");if(parts.length>=3)abis.add(parts[1]);}}}
 if(!abis.equals(new HashSet<>(expected.abis)))throw new IOException("APK ABI mismatch");
}
public static Typeface weightedTypeface(int weight){return Typeface.create(Typeface.create("sans-serif",Typeface.NORMAL),weight,false);}
}
