/*
 * Checks a user-picked APK file before it is installed and records what is needed to install it
 * and confirm the install later. fromApk reads the archive through PackageManager and rejects it
 * when it needs a newer Android version, is a split package, ships native libraries only for ABIs
 * the device lacks, would downgrade the installed app, or has a different signer. It then hashes
 * the whole file with SHA-256 and builds an immutable ApkInfo. resolveInstallFile checks that hash
 * and the file size again before handing a file to the installer. isInstalledNewer later compares
 * the installed package with the stored version code, signer digests and update time.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkInfo {
	public final String label;

	public final String packageName;

	public final String versionName;

	public final long versionCode;

	/**
	 * Hex SHA-256 of the whole APK file, checked again with fileSize in resolveInstallFile.
	 */
	public final String digest;

	public final long fileSize;

	public final boolean installed;

	/**
	 * lastUpdateTime of the package that was already installed when the APK was inspected, or -1
	 * when none was installed.
	 */
	public final long installedUpdateTime;

	/**
	 * Hex SHA-256 digests of the APK's signing certificates as built by signatureSet, compared as
	 * a set so signer order does not matter.
	 */
	public final HashSet signatures;

	public ApkInfo(String label, PackageInfo packageInfo, String digest, long fileSize, PackageInfo installedInfo) throws ServerIoException {
		this.label = label;
		packageName = packageInfo.packageName;
		// Placeholder text is used when the archive declares no version name.
		versionName = packageInfo.versionName == null ? "未知版本" : packageInfo.versionName;
		versionCode = UpdateInstaller.versionCodeOf(packageInfo);
		this.digest = digest;
		this.fileSize = fileSize;
		installed = installedInfo != null;
		installedUpdateTime = installedInfo == null ? -1L : installedInfo.lastUpdateTime;
		signatures = signatureSet(packageInfo);
	}

	public static ApkInfo fromApk(Context context, File file, String name) throws IOException {
		if (!AppHelpers.isApkFile(name)) {
			throw new ServerIoException("请选择普通 APK 安装包");
		}
		final PackageManager packageManager = context.getPackageManager();
		// On API 28+ GET_SIGNING_CERTIFICATES fills signingInfo, which signatureSet prefers, while
		// older systems only provide the legacy signatures array.
		final PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getAbsolutePath(),
				Build.VERSION.SDK_INT >= 28
				? PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES);
		if (candidate == null || candidate.applicationInfo == null) {
			throw new ServerIoException("无法解析 APK，请检查文件是否完整及系统是否兼容");
		}
		// ApplicationInfo.minSdkVersion only exists from API 24, so older systems skip this check.
		if (Build.VERSION.SDK_INT >= 24 && candidate.applicationInfo.minSdkVersion
				> Build.VERSION.SDK_INT) {
			throw new ServerIoException("安装包要求更高的安卓版本");
		}
		if (Build.VERSION.SDK_INT >= 26 && candidate.applicationInfo.splitNames != null
				&& candidate.applicationInfo.splitNames.length > 0) {
			throw new ServerIoException("暂不支持分包，请使用完整单 APK");
		}
		// Collect the native ABIs bundled under lib/<abi>/
		final HashSet abis = new HashSet();
		// Example: the entry "lib/arm64-v8a/libfoo.so" splits into ["lib", "arm64-v8a",
		// "libfoo.so"] and adds "arm64-v8a", while "lib/libfoo.so" has only two parts and is
		// ignored.
		try (ZipFile zip = new ZipFile(file)) {
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final String entryName = entries.nextElement().getName();
				if (entryName.startsWith("lib/") && entryName.endsWith(".so")) {
					final String[] parts = entryName.split("/");
					if (parts.length >= 3) {
						abis.add(parts[1]);
					}
				}
			}
		}
		// An APK with no native libraries passes this check, otherwise at least one bundled ABI
		// must be in SUPPORTED_ABIS.
		if (!abis.isEmpty() && Collections.disjoint(abis, Arrays.asList(Build.SUPPORTED_ABIS))) {
			throw new ServerIoException("安装包与电视支持的处理器架构不兼容");
		}
		// NameNotFoundException means the package is not installed, so existing stays null and the
		// upgrade checks below are skipped.
		PackageInfo existing = null;
		try {
			existing = packageManager.getPackageInfo(candidate.packageName,
					Build.VERSION.SDK_INT >= 28
					? PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES
					: PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		if (existing != null) {
			long candidateCode = UpdateInstaller.versionCodeOf(candidate);
			long currentCode = UpdateInstaller.versionCodeOf(existing);
			// Equal version codes pass, so reinstalling the same version is allowed.
			if (candidateCode < currentCode) {
				throw new ServerIoException("安装包版本低于已安装版本，无法覆盖安装");
			}
			HashSet newSignatures = signatureSet(candidate);
			HashSet oldSignatures = signatureSet(existing);
			// Starts from the new APK's current signers and adds every certificate from its
			// rotation history.
			HashSet acceptedSignatures = new HashSet<>(newSignatures);
			// A rotated signing key is accepted when its history contains the installed certificate
			if (Build.VERSION.SDK_INT >= 28) {
				SigningInfo signingInfo = candidate.signingInfo;
				if (signingInfo != null && !signingInfo.hasMultipleSigners()) {
					Signature[] signatures = candidate.signingInfo.getSigningCertificateHistory();
					if (signatures != null) {
						for (Signature signature : signatures) {
							try {
								acceptedSignatures.add(UpdateDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
							} catch (NoSuchAlgorithmException exception) {
								throw new ServerIoException("无法校验安装包");
							}
						}
					}
				}
			}
			// Identical signer sets pass. Otherwise both sides must have exactly one signer and
			// the installed one must be accepted: installed {A}, new {B} with history [A, B] gives
			// accepted {A, B}, so it passes.
			if (!newSignatures.equals(oldSignatures)
					&& (newSignatures.size() != 1 || oldSignatures.size() != 1
					|| !acceptedSignatures.containsAll(oldSignatures))) {
				throw new ServerIoException("安装包与已安装应用签名不同，无法覆盖安装");
			}
		}
		// Pointing both source paths at the archive lets loadLabel read the label resources from
		// the APK file itself.
		candidate.applicationInfo.sourceDir = file.getAbsolutePath();
		candidate.applicationInfo.publicSourceDir = file.getAbsolutePath();
		final String label = String.valueOf(candidate.applicationInfo.loadLabel(packageManager));
		final String digest;
		// The file is streamed in 32 KiB chunks so the whole APK is never held in memory.
		try (InputStream input = new FileInputStream(file)) {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[32768];
			int read;
			for (read = input.read(buffer); read != -1; read = input.read(buffer)) {
				messageDigest.update(buffer, 0, read);
			}
			digest = UpdateDownloader.toHex(messageDigest.digest());
		} catch (NoSuchAlgorithmException ignored) {
			throw new ServerIoException("无法校验安装包");
		}
		return new ApkInfo(label, candidate, digest, file.length(), existing);
	}

	/**
	 * On API 28+ with signingInfo present it uses the current content signers, otherwise the
	 * legacy array. It throws instead of returning an empty set, and duplicate certificates
	 * collapse into one digest.
	 */
	public static HashSet signatureSet(PackageInfo packageInfo) throws ServerIoException {
		Signature[] signatures = Build.VERSION.SDK_INT >= 28
				&& packageInfo.signingInfo != null
				? packageInfo.signingInfo.getApkContentsSigners()
				: packageInfo.signatures;
		if (signatures == null || signatures.length == 0) {
			throw new ServerIoException("无法读取 APK 签名");
		}
		final HashSet signatureDigests = new HashSet();
		for (Signature signature : signatures) {
			try {
				signatureDigests.add(UpdateDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
			} catch (NoSuchAlgorithmException exception) {
				throw new ServerIoException("无法校验安装包");
			}
		}
		return signatureDigests;
	}

	public final File resolveInstallFile(Context context, File file) throws IOException {
		// Any size or digest mismatch stops here, before any path is returned.
		UpdateDownloader.verifySha256(file, fileSize, digest);
		if (Build.VERSION.SDK_INT >= 24) {
			return file;
		}
		// Older systems need a copy in a location readable by the package installer
		try {
			File externalCacheDir = null;
			try {
				File cacheDir = context.getExternalCacheDir();
				externalCacheDir = cacheDir != null ? new File(cacheDir, "apk-install") : null;
			} catch (RuntimeException ignored) {
			}
			return QuietTvUtils.prepareInstallCopy(externalCacheDir, "external_cache",
					file, fileSize, digest).file;
		} catch (UpdatePreparationException cacheError) {
			if (!"directory_unavailable".equals(cacheError.reason)) {
				throw cacheError;
			}
		}
		File externalFilesDir = null;
		try {
			File filesDir = context.getExternalFilesDir(null);
			externalFilesDir = filesDir != null ? new File(filesDir, "apk-install") : null;
		} catch (RuntimeException ignored) {
		}
		return QuietTvUtils.prepareInstallCopy(externalFilesDir,
				"external_files", file, fileSize, digest).file;
	}

	/**
	 * Returns true only when the installed package has the same version code and signer digests
	 * and a lastUpdateTime strictly later than updateTime. A missing package, a signature read
	 * failure or any runtime error gives false.
	 */
	public final boolean isInstalledNewer(Context context, long updateTime) {
		try {
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(packageName,
						Build.VERSION.SDK_INT >= 28
						? PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES
						: PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException ignored) {
			}
			return packageInfo != null && UpdateInstaller.versionCodeOf(packageInfo) == versionCode
					&& signatureSet(packageInfo).equals(signatures)
					&& packageInfo.lastUpdateTime > updateTime;
		} catch (IOException | RuntimeException ignored) {
			return false;
		}
	}
}
