/*
 * Checks remote sources for a newer build of this mod, shows an update sheet, downloads the APK
 * and hands it to the system installer. A check runs on one shared background thread and tries
 * three sources in a fixed order; its result is posted to the main thread, where it is compared
 * with the built-in version and filtered by the user's recent dismissals. The download runs on its
 * own thread and reports progress to views in the sheet. If the app may not yet install packages,
 * a pending marker is kept, and the next resumed activity resumes the install once permission is
 * granted.
 */
package her.mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModUpdater {

    /**
     * Page opened by the sheet's store button through UpdateInfo.pageUrl, and by the installer
     * path when building the install intent fails.
     */
    public static final String SITE_URL =
            "https://store.example/#app=hermax";

    /**
     * Each remote URL below is passed as the fallback argument to ModPrefs.url together with a key
     * of the same name, so every request goes through that lookup.
     */
    public static final String CATALOG_URL =
            "https://store.example/catalog.json";

    public static final String MANIFEST_URL =
            "https://store.example/hermax/version.json";
    public static final String GITHUB_API_URL =
            "https://api.github.com/repos/example-dev/HerMax/releases/latest";
    public static final String DEFAULT_APK_URL =
            "https://github.com/example-dev/HerMax/releases/latest/download/HerMax.apk";

    public static final String BASE_APP_VERSION = "26.34.1";
    /**
     * Must stay equal to versionNameToCode(MOD_VERSION_NAME), because runCheckAsync treats an
     * update as newer when either the code or the name is ahead of these two values.
     */
    public static final int MOD_VERSION_CODE = 2_005_000; // versionNameToCode(MOD_VERSION_NAME)
    public static final String MOD_VERSION_NAME = "2.5.0";

    public static final String TELEGRAM_URL =
            "https://t.me/example_channel";

    private static final String PREF_LAST_CHECK = "update_last_check_ts";

    private static final String PREF_DISMISSED_CODE = "update_dismissed_code";

    private static final String PREF_DISMISSED_TS = "update_dismissed_ts";

    /**
     * 6 × 3,600,000 = 21,600,000 ms, so automatic checks are spaced at least six hours apart.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 3_600_000L;

    /**
     * A dismissed version stays hidden from automatic checks for 24 hours (86,400,000 ms).
     */
    private static final long DORMANCY_MS = 24L * 3_600_000L;

    private static final String UPDATES_SUBDIR = "updates";
    private static final String APK_FILE = "HerMax-update.apk";

    /**
     * Lets background threads post UI work such as toasts, dialogs and progress updates to the
     * main looper.
     */
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    /**
     * A single worker, so version checks run one at a time and never in parallel.
     */
    private static final ExecutorService POOL =
            Executors.newSingleThreadExecutor();

    /**
     * Guards runCheckAsync so at most one check is queued or running at once; it is cleared on the
     * main thread when the result is handled.
     */
    private static final AtomicBoolean CHECK_IN_FLIGHT =
            new AtomicBoolean(false);

    private ModUpdater() {
    }

    /**
     * Automatic check gate: it stops if the activity is finishing, the context is missing, the
     * "auto_update" preference is off (on by default), or the last successful check was less than
     * six hours ago. A stored timestamp of 0 means no check has succeeded yet, so the check runs.
     */
    public static void maybeAutoCheck(Activity act) {
        if (act == null || act.isFinishing()) return;

        Context ctx = ModPrefs.ctx(act);
        if (ctx == null) return;
        if (!ModPrefs.getBool(ctx, "auto_update", true)) return;

        long last = ModPrefs.getLong(ctx, PREF_LAST_CHECK, 0L);
        if (last > 0L && System.currentTimeMillis() - last < CHECK_INTERVAL_MS) {
            return;
        }

        runCheckAsync(act, false);
    }

    /**
     * Set while an update sheet is open, so a second check cannot stack another sheet on top of
     * it.
     */
    private static volatile boolean dialogShowing = false;

    /**
     * A user-triggered check skips the interval and dismissal gates and reports every outcome with
     * a toast, including failure and up-to-date.
     */
    public static void checkManual(Activity act) {
        if (act == null || act.isFinishing()) return;
        Toast.makeText(act, "Проверяем обновления...", Toast.LENGTH_SHORT).show();
        runCheckAsync(act, true);
    }

    /**
     * Non-null only after launchApkInstaller sent the user to the unknown-sources settings screen;
     * onActivityResumed clears it once installs are allowed.
     */
    private static volatile UpdateInfo pendingInstallInfo = null;

    public static void onActivityResumed(Activity act) {
        if (act == null || act.isFinishing()) return;

        // The settings and redeem screens never trigger the resume-install or auto-check flow.
        if (act instanceof SettingsActivity) return;
        if (act instanceof RedeemActivity) return;

        // Returning from the permission screen: if installs are now allowed and the downloaded APK
        // is still in the cache, the installer starts and the auto check is skipped. If permission
        // is still missing, the marker stays and control falls through to the regular check.
        if (pendingInstallInfo != null) {
            try {
                if (act.getPackageManager().canRequestPackageInstalls()) {
                    pendingInstallInfo = null;
                    File apk = new File(updatesDir(act), APK_FILE);
                    if (apk.exists()) {
                        launchApkInstaller(act, apk);
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        maybeAutoCheck(act);
    }

    // ════════════════════════════════════════════════════════════════════
    // Запуск проверки
    // ════════════════════════════════════════════════════════════════════

    private static void runCheckAsync(Activity act, boolean manual) {
        // If another check already holds the flag, this call returns with no feedback, even for a
        // manual check.
        if (!CHECK_IN_FLIGHT.compareAndSet(false, true)) return;

        final Context ctx = ModPrefs.ctx(act);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = null;
                try {
                    info = fetchBestUpdateInfo();
                    // The last-check time is stored only when a source answered, so failed checks
                    // are retried on the next resume instead of waiting six hours.
                    if (ctx != null && info != null) {
                        ModPrefs.putLong(ctx, PREF_LAST_CHECK, System.currentTimeMillis());
                    }
                } catch (Throwable ignored) {
                }
                final UpdateInfo result = info;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the activity-state check, so a check that
                        // finishes after the activity closed still frees the gate.
                        CHECK_IN_FLIGHT.set(false);
                        if (act.isFinishing() || act.isDestroyed()) return;

                        if (result == null) {
                            if (manual) {
                                Toast.makeText(act, "Не удалось получить версию с HerStore", Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // Not newer only when both the code and the parsed name are at or below
                        // the built-in ones. For example, a remote "2.5.1" gives 2,005,001 >
                        // 2,005,000, so the sheet is shown.
                        if (result.modVersionCode <= MOD_VERSION_CODE && compareSemver(result.modVersionName, MOD_VERSION_NAME) <= 0) {
                            if (manual) {
                                Toast.makeText(act, "У вас актуальная версия HerMax " + MOD_VERSION_NAME, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        // Automatic, non-forced updates are hidden when this exact version code
                        // was dismissed within the last 24 hours; a newer code shows again at
                        // once.
                        if (!manual && !result.force) {
                            int dismissedCode = ModPrefs.getInt(ctx, PREF_DISMISSED_CODE, 0);
                            long dismissedTs = ModPrefs.getLong(ctx, PREF_DISMISSED_TS, 0L);
                            if (dismissedCode == result.modVersionCode
                                    && System.currentTimeMillis() - dismissedTs < DORMANCY_MS) {
                                return;
                            }
                        }
                        showUpdateModal(act, result, manual);
                    }
                });
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════
    // Получение версии
    // ════════════════════════════════════════════════════════════════════

    private static UpdateInfo fetchBestUpdateInfo() {
        // Tries the catalog, then the manifest, then the latest release from the GitHub API,
        // returning the first usable result. A catalog entry counts only if it has a name or a
        // positive code, while any parsable manifest is accepted even with an empty version. Only
        // the manifest can set force.
        String json = httpGet(ModPrefs.url("CATALOG_URL", CATALOG_URL));
        if (json != null && !json.isEmpty()) {
            UpdateInfo info = parseCatalogHerMax(json);
            if (info != null && (!info.modVersionName.isEmpty() || info.modVersionCode > 0)) return info;
        }

        String manifest = httpGet(ModPrefs.url("MANIFEST_URL", MANIFEST_URL));
        if (manifest != null && !manifest.isEmpty()) {
            UpdateInfo info = parseManifest(manifest);
            if (info != null) return info;
        }

        String release = httpGet(ModPrefs.url("GITHUB_API_URL", GITHUB_API_URL));
        if (release != null && !release.isEmpty()) {
            return parseGithubRelease(release);
        }
        return null;
    }

    /**
     * Looks up the entry whose "id" equals "hermax", ignoring case, in the catalog's "apps" array.
     * The version code is always derived from the name, and the changelog comes from the "items"
     * of the first changelog entry only. Any JSON error gives null.
     */
    private static UpdateInfo parseCatalogHerMax(String body) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray apps = root.optJSONArray("apps");
            if (apps == null) return null;

            JSONObject hermaxObj = null;
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null) continue;
                if ("hermax".equalsIgnoreCase(app.optString("id", ""))) {
                    hermaxObj = app;
                    break;
                }
            }
            if (hermaxObj == null) return null;

            UpdateInfo info = new UpdateInfo();
            info.modVersionName = hermaxObj.optString("version", "").trim();
            // Example: version "2.6.0" gives 2 × 1,000,000 + 6 × 1,000 + 0 = 2,006,000.
            info.modVersionCode = versionNameToCode(info.modVersionName);
            info.baseVersion = hermaxObj.optString("baseVersion", BASE_APP_VERSION);
            info.apkUrl = hermaxObj.optString("apkUrl", ModPrefs.url("DEFAULT_APK_URL", DEFAULT_APK_URL));
            info.sha256 = hermaxObj.optString("sha256", "");
            info.sizeMb = hermaxObj.optString("sizeMb", "");
            info.title = "Доступен HerMax " + info.modVersionName;
            info.subtitle = "База " + info.baseVersion + " · " + hermaxObj.optString("publishedAt", "");

            JSONArray changelogArr = hermaxObj.optJSONArray("changelog");
            if (changelogArr != null && changelogArr.length() > 0) {
                JSONObject topRelease = changelogArr.optJSONObject(0);
                if (topRelease != null) {
                    JSONArray items = topRelease.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            String item = items.optString(i, "").trim();
                            if (!item.isEmpty()) info.changelog.add(item);
                        }
                    }
                }
            }
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds info from a release JSON. The tag keeps only digits and dots, so "v2.6.0" becomes
     * "2.6.0"; a tag with none of these yields null.
     */
    private static UpdateInfo parseGithubRelease(String body) {
        try {
            JSONObject root = new JSONObject(body);
            String tag = root.optString("tag_name", "").replaceAll("[^0-9.]", "");
            if (tag.isEmpty()) return null;

            UpdateInfo info = new UpdateInfo();
            info.modVersionName = tag;
            info.modVersionCode = versionNameToCode(tag);
            info.title = "Доступен HerMax " + tag;
            info.subtitle = "Релиз GitHub";
            info.apkUrl = ModPrefs.url("DEFAULT_APK_URL", DEFAULT_APK_URL);

            JSONArray assets = root.optJSONArray("assets");
            if (assets != null) {
                // Only the first asset whose name ends in ".apk" is used; without one the default
                // APK URL stays.
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.optJSONObject(i);
                    if (asset == null) continue;
                    String name = asset.optString("name", "");
                    if (!name.endsWith(".apk")) continue;
                    info.apkUrl = asset.optString("browser_download_url", ModPrefs.url("DEFAULT_APK_URL", DEFAULT_APK_URL));
                    long size = asset.optLong("size", 0L);
                    // Bytes to mebibytes with one decimal: 15,728,640 / 1,048,576 gives "15.0".
                    if (size > 0L) info.sizeMb = String.format(Locale.US, "%.1f МБ", size / 1048576f);
                    break;
                }
            }

            String markdown = root.optString("body", "");
            if (!markdown.isEmpty()) {
                // The release body is split into lines, leading bullets, dashes and spaces are
                // stripped, blank lines are dropped, and at most six lines are kept.
                for (String line : markdown.split("\n")) {
                    String clean = line.replaceFirst("^[-*•\\s]+", "").trim();
                    if (!clean.isEmpty()) info.changelog.add(clean);
                    if (info.changelog.size() >= 6) break;
                }
            }
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each field has fallbacks. The name comes from "modVersionName", else "version". The code
     * comes from "modVersionCode", else is derived from the name. The APK URL comes from "apkUrl",
     * else "url", else the default. Only this source reads "force".
     */
    private static UpdateInfo parseManifest(String body) {
        try {
            JSONObject root = new JSONObject(body);
            UpdateInfo info = new UpdateInfo();
            info.modVersionName = root.optString("modVersionName", root.optString("version", "")).trim();
            info.modVersionCode = root.optInt("modVersionCode", versionNameToCode(info.modVersionName));
            info.baseVersion = root.optString("baseVersion", BASE_APP_VERSION);
            info.apkUrl = root.optString("apkUrl", root.optString("url", ModPrefs.url("DEFAULT_APK_URL", DEFAULT_APK_URL)));
            info.sha256 = root.optString("sha256", "");
            info.sizeMb = root.optString("sizeMb", "");
            info.force = root.optBoolean("force", false);
            info.title = root.optString("title", "HerMax " + info.modVersionName);
            info.subtitle = root.optString("subtitle", "Сборка от HerStore");

            JSONArray changelog = root.optJSONArray("changelog");
            if (changelog != null) {
                for (int i = 0; i < changelog.length(); i++) {
                    String s = changelog.optString(i, "").trim();
                    if (!s.isEmpty()) info.changelog.add(s);
                }
            }
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the whole body as UTF-8 text, or null on any status of 400 or above, timeout, or
     * exception, so callers only need a null or empty check. Connect times out after 6 s and read
     * after 7.5 s.
     */
    private static String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(7500);
            // Redirects are followed so the request can land on the final location.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "HerMax-Updater/2.4");
            if (conn.getResponseCode() >= 400) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[4096];
                int len;
                while ((len = in.read(tmp)) != -1) buf.write(tmp, 0, len);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Модалка
    // ════════════════════════════════════════════════════════════════════

    private static void showUpdateModal(final Activity act, final UpdateInfo info, boolean manual) {
        // Only one sheet at a time; the flag is reset in the dismiss listener.
        if (dialogShowing) return;
        dialogShowing = true;

        final HerTheme theme = HerTheme.resolve(act);
        final float dp = act.getResources().getDisplayMetrics().density;

        final Dialog dlg = HerSheet.createDialog(act, true);
        // Every close of a non-forced sheet records this version and time as dismissed, including
        // the close after a finished download. Automatic checks then skip this version for 24
        // hours.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogShowing = false;
                if (!info.force) {
                    ModPrefs.putInt(act, PREF_DISMISSED_CODE, info.modVersionCode);
                    ModPrefs.putLong(act, PREF_DISMISSED_TS, System.currentTimeMillis());
                }
            }
        });

        LinearLayout root = HerSheet.makeSheetSurface(act, theme, true);

        String displayTitle = info.title.isEmpty() ? "Доступен HerMax " + info.modVersionName : info.title;
        // Joins the subtitle and size with " · ", showing "APK" when the size is unknown; an empty
        // subtitle drops the separator.
        String displaySubtitle = (info.subtitle.isEmpty() ? "" : info.subtitle + " · ") + (info.sizeMb.isEmpty() ? "APK" : info.sizeMb);
        HerSheet.addHeader(root, theme, displayTitle, displaySubtitle);

        if (!info.changelog.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String line : info.changelog)
                sb.append("• ").append(HerDialogs.cleanVibeText(line)).append("\n");
            TextView changelogTv = new TextView(act);
            changelogTv.setText(sb.toString().trim());
            changelogTv.setTextColor(theme.textPrimary);
            changelogTv.setTextSize(13f);
            changelogTv.setLineSpacing(0f, 1.3f);
            int pad = Math.round(13 * dp);
            int padV = Math.round(11 * dp);
            changelogTv.setPadding(pad, padV, pad, padV);
            // Stroke width is one dp rounded, but never under 2 px.
            changelogTv.setBackground(HerShapes.squircleCard(theme.surfaceElevated, theme.strokeSubtle, Math.max(2, Math.round(dp)), 16f * dp));
            LinearLayout.LayoutParams lpLog = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpLog.bottomMargin = Math.round(12 * dp);
            root.addView(changelogTv, lpLog);
        }

        // The progress bar and status line stay hidden until a download starts.
        final ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        pb.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpPb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpPb.bottomMargin = Math.round(6 * dp);
        root.addView(pb, lpPb);

        final TextView progTv = new TextView(act);
        progTv.setTextColor(theme.textSecondary);
        progTv.setTextSize(12.5f);
        progTv.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpProg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpProg.bottomMargin = Math.round(10 * dp);
        root.addView(progTv, lpProg);

        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView siteBtn = HerSheet.makePillBtn(act, theme, "HerStore", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(act, info.pageUrl);
            }
        });
        LinearLayout.LayoutParams lpSite = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpSite.rightMargin = Math.round(8 * dp);
        row.addView(siteBtn, lpSite);

        final TextView installBtn = HerSheet.makePillBtn(act, theme, "Обновить сейчас", 1, null);
        // Per-sheet lock against double taps; it is released when the download succeeds or fails.
        final AtomicBoolean downloading = new AtomicBoolean(false);
        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!downloading.compareAndSet(false, true)) return;
                installBtn.setEnabled(false);
                pb.setVisibility(View.VISIBLE);
                progTv.setVisibility(View.VISIBLE);
                progTv.setText("Подготовка загрузки...");
                downloadAndInstall(act, info, pb, progTv, downloading, dlg, installBtn);
            }
        });
        row.addView(installBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        root.addView(row);

        HerMotion.rise(root);
        HerSheet.present(dlg, root, true);
    }

    /**
     * Streams the APK to a .tmp file, checks its hash when one is known, renames it to the final
     * name and starts the installer. Every failure, including a hash mismatch, lands in one catch
     * that re-enables the button as a retry and shows an error line. A new single-thread executor
     * is created for each download.
     */
    private static void downloadAndInstall(final Activity act, final UpdateInfo info, final ProgressBar pb, final TextView statusTv, final AtomicBoolean downloading, final Dialog dlg, final TextView btn) {
        final Context ctx = ModPrefs.ctx(act);
        ExecutorService dl = Executors.newSingleThreadExecutor();
        dl.execute(new Runnable() {
            @Override
            public void run() {
                File dir = updatesDir(ctx);
                // Falls back to the plain cache root when no context could be resolved.
                if (dir == null) dir = act.getCacheDir();
                if (!dir.exists()) dir.mkdirs();

                final File tmp = new File(dir, APK_FILE + ".tmp");
                final File out = new File(dir, APK_FILE);

                HttpURLConnection conn = null;
                try {
                    String u = info.apkUrl != null && !info.apkUrl.isEmpty() ? info.apkUrl : ModPrefs.url("DEFAULT_APK_URL", DEFAULT_APK_URL);
                    conn = (HttpURLConnection) new URL(u).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "HerMax-Updater/2.4");
                    if (conn.getResponseCode() >= 400) throw new IllegalStateException("HTTP " + conn.getResponseCode());

                    // -1 when the server sends no length; progress then switches to indeterminate.
                    final long total = conn.getContentLengthLong();
                    long downloaded = 0;
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[16384];
                        int n;
                        long lastUiMs = 0L;
                        while ((n = in.read(buf)) != -1) {
                            fos.write(buf, 0, n);
                            downloaded += n;
                            long nowMs = System.currentTimeMillis();
                            // Прогресс обновляется не чаще раза в 120 мс
                            if (nowMs - lastUiMs <= 120L) continue;
                            lastUiMs = nowMs;
                            final long downloadedNow = downloaded;
                            MAIN.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (total > 0) {
                                        // Example: 5,242,880 of 20,971,520 bytes gives 25; the min
                                        // caps rounding or a short header at 100.
                                        int pct = (int) Math.min(100L, downloadedNow * 100L / total);
                                        pb.setIndeterminate(false);
                                        pb.setProgress(pct);
                                        statusTv.setText(String.format(Locale.US, "Скачано %.1f / %.1f МБ (%d%%)", downloadedNow / 1048576f, total / 1048576f, pct));
                                    } else {
                                        pb.setIndeterminate(true);
                                        statusTv.setText(String.format(Locale.US, "Скачано %.1f МБ", downloadedNow / 1048576f));
                                    }
                                }
                            });
                        }
                    }

                    // Verification runs only for a 64-character expected value, the length of a
                    // hex SHA-256. The compare ignores case, matching an uppercase expected hash
                    // against the lowercase digest.
                    if (info.sha256 != null && info.sha256.length() == 64) {
                        String actual = sha256File(tmp);
                        if (!info.sha256.equalsIgnoreCase(actual)) {
                            tmp.delete();
                            throw new SecurityException("SHA-256 mismatch");
                        }
                    }

                    // An older finished APK is removed first so the rename target is free.
                    if (out.exists()) //noinspection ResultOfMethodCallIgnored
                        out.delete();
                    if (!tmp.renameTo(out)) throw new IllegalStateException("Rename failed");

                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            downloading.set(false);
                            pb.setProgress(100);
                            statusTv.setText("Загрузка завершена, запускаем установку...");
                            // Closing the sheet here triggers its dismiss listener before the
                            // installer opens.
                            if (dlg != null && dlg.isShowing()) dlg.dismiss();
                            launchApkInstaller(act, out);
                        }
                    });

                } catch (Throwable t) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            downloading.set(false);
                            btn.setEnabled(true);
                            btn.setText("Повторить");
                            statusTv.setText("Ошибка загрузки. Можно скачать напрямую в HerStore.");
                        }
                    });
                } finally {
                    if (conn != null) try {
                        conn.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
        // Загрузка доработает, после неё поток завершится
        dl.shutdown();
    }

    /**
     * Returns true only when the install intent was started. Without install permission it records
     * the pending marker, opens the per-app unknown-sources screen and returns false, and
     * onActivityResumed finishes the job. An exception in the permission check is ignored and the
     * install is still tried.
     */
    private static boolean launchApkInstaller(Activity act, File apk) {
        if (act == null || apk == null || !apk.exists()) return false;
        try {
            if (!act.getPackageManager().canRequestPackageInstalls()) {
                pendingInstallInfo = new UpdateInfo();
                Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName()));
                act.startActivity(allow);
                Toast.makeText(act, "Разрешите установку из HerMax — после возврата продолжится", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            // FileProvider вызывается через рефлексию
            Uri uri = (Uri) Class.forName("androidx.core.content.FileProvider")
                    .getMethod("getUriForFile", Context.class, String.class, File.class)
                    .invoke(null, act, act.getPackageName() + ".provider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read-URI grant lets the installer open the cached file through the content URI.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(install);
            return true;
        } catch (Throwable t) {
            openUrl(act, SITE_URL);
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Утилиты
    // ════════════════════════════════════════════════════════════════════

    public static void openUrl(Context ctx, String url) {
        // Blank or null input does nothing. A non-activity context needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity, and a missing handler ends in a short toast.
        if (ctx == null || url == null || url.trim().isEmpty()) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(ctx, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both download paths and onActivityResumed rely on this same cache subfolder; a null context
     * gives null.
     */
    private static File updatesDir(Context ctx) {
        return ctx == null ? null : new File(ctx.getCacheDir(), UPDATES_SUBDIR);
    }

    /**
     * Deletes only plain files in the updates folder, both finished APKs and leftover .tmp files;
     * subfolders are left alone, and all errors are swallowed.
     */
    public static void cleanUpdatesDir(Context ctx) {
        try {
            File d = updatesDir(ctx);
            if (d == null || !d.exists()) return;
            File[] files = d.listFiles();
            if (files == null) return;
            for (File f : files) if (f != null && f.isFile()) //noinspection ResultOfMethodCallIgnored
                f.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Strips everything but digits and dots, then reads up to three parts, with missing or empty
     * parts counting as 0. So "v2.5" gives 2,005,000, and extra parts such as a fourth are
     * ignored.
     */
    private static int versionNameToCode(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        String clean = raw.replaceAll("[^0-9.]", "");
        String[] parts = clean.split("\\.");
        int major = parts.length > 0 && !parts[0].isEmpty() ? Integer.parseInt(parts[0]) : 0;
        int minor = parts.length > 1 && !parts[1].isEmpty() ? Integer.parseInt(parts[1]) : 0;
        int patch = parts.length > 2 && !parts[2].isEmpty() ? Integer.parseInt(parts[2]) : 0;
        // По три цифры на часть: часть 10 и больше не залезает в соседнюю
        return major * 1_000_000 + minor * 1_000 + patch;
    }

    /**
     * Compares by the derived numeric code, so "2.10.0" (2,010,000) sorts above "2.9.0"
     * (2,009,000), unlike a plain string compare.
     */
    private static int compareSemver(String a, String b) {
        return Integer.compare(versionNameToCode(a), versionNameToCode(b));
    }

    /**
     * Reads the file in 16 KB blocks and returns the digest as lowercase hex, two characters per
     * byte, 64 in total.
     */
    private static String sha256File(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(64);
        for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Shared result of every parser. Strings default to empty rather than null, so the sheet can
     * call isEmpty on them directly, and the changelog list is created once and filled in place.
     */
    public static final class UpdateInfo {
        public int modVersionCode;
        public int minSupportedCode;
        public String modVersionName = "";
        public String baseVersion = BASE_APP_VERSION;
        public String apkUrl = "";
        public String sha256 = "";
        public String sizeMb = "";
        public String title = "";
        public String subtitle = "";
        public String pageUrl = SITE_URL;
        public String telegramUrl = TELEGRAM_URL;
        public String publishedAt = "";
        public boolean force;
        public final List<String> changelog = new ArrayList<>();
    }
}
