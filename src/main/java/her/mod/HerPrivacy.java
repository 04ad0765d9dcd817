/*
 * Keeps per-chat privacy state: a set of hidden chat ids shown only in a PIN- or biometric-locked
 * vault sheet, a whitelist of chats exempt from the global no-read and no-typing switches, and a
 * cache of chat titles used to label both. All three live in static concurrent collections that
 * ensureLoaded fills once from ModPrefs strings. Every mutator updates the in-memory set first and
 * then rewrites the whole stored CSV or JSON value. shouldBlockReadMark and shouldBlockTyping
 * combine the global switches with the whitelist. The UI path runs unlockAndOpenVault, then a PIN
 * or biometric step, then showHiddenVaultSheet, which can open the chat picker and return to
 * itself.
 */
package her.mod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HerPrivacy {

    /**
     * The two CSV keys hold comma-separated non-zero chat ids, the hash key holds the hex string
     * written by the PIN sheet, and the meta key holds the JSON described at loadHiddenMeta.
     */
    private static final String PREF_WHITELIST = "ghost_whitelist_csv";
    private static final String PREF_HIDDEN = "hidden_chats_csv";
    private static final String PREF_VAULT_PIN_HASH = "vault_pin_sha256";
    private static final String PREF_HIDDEN_META = "hidden_chats_meta_json";

    /**
     * Backed by ConcurrentHashMap so lookups can run while the UI changes them. They stay empty
     * until ensureLoaded succeeds, so checks made before that return false.
     */
    private static final Set<Long> WHITELIST = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private static final Set<Long> HIDDEN_CHATS = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /**
     * Title cache keyed by chat id. It holds entries for any chat seen through
     * updateChatSummaryFromQh3 or named when hidden or whitelisted, not only hidden ones, and
     * nothing here clears it.
     */
    private static final ConcurrentHashMap<Long, HiddenChatSummary> HIDDEN_SUMMARIES = new ConcurrentHashMap<>();
    /**
     * Volatile so the unsynchronized fast-path test in ensureLoaded sees the write made inside the
     * lock.
     */
    private static volatile boolean loaded = false;

    /**
     * Prepended to every PIN before hashing, so changing it makes every stored PIN hash stop
     * matching.
     */
    private static final String PIN_SALT = "HerMaxVault_v25_Salt!";

    private HerPrivacy() {
    }

    /**
     * Display data for one chat row. Code here always puts new instances in the map rather than
     * editing the public fields.
     */
    public static final class HiddenChatSummary {
        public final long chatId;
        public String title;
        public String subtitle;
        public int unread;

        public HiddenChatSummary(long chatId, String title, String subtitle, int unread) {
            this.chatId = chatId;
            // A null title becomes a label built from the id and a null subtitle becomes empty, so
            // the vault sheet can call setText and isEmpty without null checks.
            this.title = title != null ? title : ("Чат " + chatId);
            this.subtitle = subtitle != null ? subtitle : "";
            this.unread = unread;
        }
    }

    public static void ensureLoaded(Context any) {
        if (loaded) {
            return;
        }
        // If no context can be resolved, loaded stays false and the next call tries again.
        Context ctx = ModPrefs.ctx(any);
        if (ctx == null) {
            return;
        }
        // Double-checked locking: the second test stops two threads that both passed the first
        // test from parsing twice.
        synchronized (HerPrivacy.class) {
            if (loaded) {
                return;
            }
            parseCsvInto(ModPrefs.getStr(ctx, PREF_WHITELIST, ""), WHITELIST);
            parseCsvInto(ModPrefs.getStr(ctx, PREF_HIDDEN, ""), HIDDEN_CHATS);
            loadHiddenMeta(ctx);
            // Set only after all three loads, so a reader that sees true also sees the filled
            // collections.
            loaded = true;
        }
    }

    public static boolean hasVaultPin(Context any) {
        Context ctx = ModPrefs.ctx(any);
        String stored = ModPrefs.getStr(ctx, PREF_VAULT_PIN_HASH, "");
        // Any non-empty stored value counts as a PIN; its format is not checked here.
        return stored != null && !stored.isEmpty();
    }

    public static boolean isChatHidden(Context any, long chatId) {
        ensureLoaded(any);
        // Zero is treated as no chat throughout this class and is never stored, so it always
        // yields false.
        return chatId != 0L && HIDDEN_CHATS.contains(chatId);
    }

    public static boolean isWhitelisted(Context any, long chatId) {
        ensureLoaded(any);
        return chatId != 0L && WHITELIST.contains(chatId);
    }

    public static void setChatHidden(Context any, long chatId, boolean hidden, String title, String subtitle) {
        Context ctx = ModPrefs.ctx(any);
        if (ctx == null || chatId == 0L) {
            return;
        }
        ensureLoaded(ctx);
        if (hidden) {
            HIDDEN_CHATS.add(chatId);
            // A missing title keeps whatever summary is already cached instead of replacing it
            // with the default label.
            if (title != null && !title.isEmpty()) {
                HIDDEN_SUMMARIES.put(chatId, new HiddenChatSummary(chatId, title, subtitle, 0));
            }
        } else {
            // Unhiding leaves the cached summary in memory, but saveHiddenMeta writes only hidden
            // ids, so its stored metadata is dropped.
            HIDDEN_CHATS.remove(chatId);
        }
        // The whole set is rewritten each time; e.g. hiding 12 while {5} is stored writes "5,12"
        // or "12,5" depending on set iteration order.
        ModPrefs.putStr(ctx, PREF_HIDDEN, toCsv(HIDDEN_CHATS));
        saveHiddenMeta(ctx);
        // Called only after both writes, so anything it triggers sees the new hidden set.
        HerChatsHeader.requestRefreshActiveList();
    }

    public static void toggleWhitelist(Context any, long chatId, String chatTitle) {
        Context ctx = ModPrefs.ctx(any);
        if (ctx == null || chatId == 0L) {
            return;
        }
        ensureLoaded(ctx);
        // A present id is removed and an absent one added; a title is cached only on add.
        if (WHITELIST.contains(chatId)) {
            WHITELIST.remove(chatId);
        } else {
            WHITELIST.add(chatId);
            if (chatTitle != null && !chatTitle.isEmpty()) {
                HIDDEN_SUMMARIES.put(chatId, new HiddenChatSummary(chatId, chatTitle, "", 0));
                // Rewrites the stored metadata, which covers only hidden chats.
                saveHiddenMeta(ctx);
            }
        }
        ModPrefs.putStr(ctx, PREF_WHITELIST, toCsv(WHITELIST));
    }

    public static List<HiddenChatSummary> getAllKnownChatSummaries() {
        // Returns a snapshot copy, so callers can iterate while the map changes; the order follows
        // the map and is not sorted.
        return new ArrayList<>(HIDDEN_SUMMARIES.values());
    }

    public static HiddenChatSummary getChatSummary(long chatId) {
        HiddenChatSummary s = HIDDEN_SUMMARIES.get(chatId);
        // A missing id gets a fresh default summary that is not cached, so repeated calls build
        // new objects.
        return s != null ? s : new HiddenChatSummary(chatId, "Чат " + chatId, "", 0);
    }

    public static int getHiddenCount(Context any) {
        ensureLoaded(any);
        return HIDDEN_CHATS.size();
    }

    public static List<Long> getWhitelistedIds(Context any) {
        ensureLoaded(any);
        // A copy, so callers cannot change the whitelist through the returned list.
        return new ArrayList<>(WHITELIST);
    }

    /**
     * Replaces the cache entry for the chat read from qh3, including its unread count. It neither
     * persists anything nor calls ensureLoaded, and an id of 0 is skipped as no chat.
     */
    public static void updateChatSummaryFromQh3(Context any, Object qh3) {
        long id = HerCoreV3.getQh3ChatId(qh3);
        if (id == 0L) {
            return;
        }
        String title = HerCoreV3.getQh3Title(qh3);
        String subtitle = HerCoreV3.getQh3Subtitle(qh3);
        int unread = HerCoreV3.getQh3Unread(qh3);
        HIDDEN_SUMMARIES.put(id, new HiddenChatSummary(id, title, subtitle, unread));
    }

    // Stored as a JSON array of {"c": chat id, "t": title, "s": subtitle}
    private static void loadHiddenMeta(Context ctx) {
        try {
            String json = ModPrefs.getStr(ctx, PREF_HIDDEN_META, "");
            if (json == null || json.isEmpty()) {
                return;
            }
            // Any parse failure is swallowed by the catch below, keeping whatever entries were
            // added before it.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                // optLong returns 0 for a missing or non-numeric "c", so such objects are skipped.
                long id = o.optLong("c");
                if (id == 0L) {
                    continue;
                }
                // Unread is not stored, so loaded summaries start at 0 until
                // updateChatSummaryFromQh3 refreshes them; a missing "t" or "s" comes back from
                // optString as an empty string.
                HIDDEN_SUMMARIES.put(id, new HiddenChatSummary(id, o.optString("t"), o.optString("s"), 0));
            }
        } catch (Throwable ignored) {
        }
    }

    private static void saveHiddenMeta(Context ctx) {
        try {
            JSONArray arr = new JSONArray();
            // Only hidden chats that have a cached summary are written; e.g. hidden {5, 12} with a
            // title only for 5 stores a single object for 5.
            for (Long id : HIDDEN_CHATS) {
                HiddenChatSummary s = HIDDEN_SUMMARIES.get(id);
                if (s == null) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("c", s.chatId);
                o.put("t", s.title);
                o.put("s", s.subtitle);
                arr.put(o);
            }
            ModPrefs.putStr(ctx, PREF_HIDDEN_META, arr.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hashes the salt followed by the input as UTF-8 and returns lowercase hex, 64 characters for
     * SHA-256; the PIN sheet compares this string with the stored one.
     */
    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((PIN_SALT + input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff"
                // rather than a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Throwable ignored) {
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Reads a boolean from the separate "mods" preferences file; any failure reads as false, so
     * the callers' OR then depends only on ModPrefs.
     */
    private static boolean readLegacyModsFlag(Context ctx, String key) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("mods", Context.MODE_PRIVATE);
            return sp != null && sp.getBoolean(key, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isGlobalNoRead(Context any) {
        Context ctx = ModPrefs.ctx(any);
        if (ctx == null) {
            return false;
        }
        // Either source being true turns the switch on.
        return ModPrefs.getBool(ctx, "noread", false) || readLegacyModsFlag(ctx, "noread");
    }

    public static void setGlobalNoRead(Context any, boolean v) {
        Context ctx = ModPrefs.ctx(any);
        if (ctx == null) {
            return;
        }
        // Writes both stores so the OR in isGlobalNoRead reads back v; a failure on the second
        // write is ignored.
        ModPrefs.putBool(ctx, "noread", v);
        try {
            ctx.getSharedPreferences("mods", Context.MODE_PRIVATE).edit().putBoolean("noread", v).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true when a read mark for chatId should be suppressed: the global no-read switch
     * must be on and the chat must not be whitelisted. Any exception yields false.
     */
    public static boolean shouldBlockReadMark(long chatId) {
        try {
            Context ctx = ModPrefs.ctx(null);
            if (ctx == null) {
                return false;
            }
            ensureLoaded(ctx);
            boolean global = ModPrefs.getBool(ctx, "noread", false) || readLegacyModsFlag(ctx, "noread");
            if (!global) {
                return false;
            }
            // An id of 0 can never be whitelisted, so with the switch on it is always blocked;
            // e.g. switch on and whitelist {5}: chat 5 gives false, chat 7 true, chat 0 true.
            return chatId == 0L || !WHITELIST.contains(chatId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Same rule as shouldBlockReadMark, but the switch is the ModPrefs key hide_typing or the key
     * notyping in the mods file, two different names.
     */
    public static boolean shouldBlockTyping(long chatId) {
        try {
            Context ctx = ModPrefs.ctx(null);
            if (ctx == null) {
                return false;
            }
            ensureLoaded(ctx);
            boolean global = ModPrefs.getBool(ctx, "hide_typing", false)
                    || readLegacyModsFlag(ctx, "notyping");
            if (!global) {
                return false;
            }
            return chatId == 0L || !WHITELIST.contains(chatId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lists every cached summary, marks chats already hidden (forVault) or whitelisted, and
     * toggles the one picked.
     */
    public static void showChatPickerSheet(final Activity act, final boolean forVault, final Runnable onChanged) {
        if (act == null || act.isFinishing()) {
            return;
        }
        ensureLoaded(act);
        final HerTheme t = HerTheme.resolve(act);
        // Only chats already in the summary cache can be picked, so an empty cache shows a toast
        // and stops.
        List<HiddenChatSummary> items = getAllKnownChatSummaries();
        if (items.isEmpty()) {
            Toast.makeText(act, "Откройте вкладку «Чаты», чтобы загрузить список диалогов", Toast.LENGTH_SHORT).show();
            return;
        }
        // Parallel arrays captured by the listener map the picked index back to the id and title
        // as they were when the sheet was built.
        final String[] labels = new String[items.size()];
        final long[] ids = new long[items.size()];
        final String[] titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            HiddenChatSummary s = items.get(i);
            ids[i] = s.chatId;
            titles[i] = s.title;
            boolean marked = forVault ? isChatHidden(act, s.chatId) : isWhitelisted(act, s.chatId);
            // e.g. a hidden chat titled Work with id 42 gets the label "✓ Work  (ID 42)".
            labels[i] = (marked ? "✓ " : "") + s.title + "  (ID " + s.chatId + ")";
        }
        final Context any = act;
        String subtitle = forVault
                ? "Отмеченные диалоги будут скрыты из списка"
                : "Для отмеченных контактов видны прочтение и печать";
        HerSheet.showBottomListSheet(
                act,
                t,
                forVault ? "Выберите чат для Сейфа" : "Доверенные чаты (Ghost-исключения)",
                subtitle,
                null,
                labels,
                null,
                -1,
                new HerSheet.OnPickListener() {
                    @Override
                    public void onPick(int index) {
                        // The state is re-read at pick time rather than taken from the label, so
                        // the toggle acts on the current stored state.
                        long chatId = ids[index];
                        if (forVault) {
                            boolean next = !isChatHidden(any, chatId);
                            // Passes the title so the summary is cached and stored; the empty
                            // subtitle replaces any cached one.
                            setChatHidden(any, chatId, next, titles[index], "");
                            Toast.makeText(any, next ? "Чат скрыт в Сейф" : "Чат возвращён из Сейфа", Toast.LENGTH_SHORT).show();
                        } else {
                            toggleWhitelist(any, chatId, titles[index]);
                            // Re-read after the toggle to choose the toast text.
                            boolean on = isWhitelisted(any, chatId);
                            Toast.makeText(any, on ? "Добавлен в белый список Ghost" : "Убран из белого списка", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after the state change, so a callback that rebuilds a sheet shows
                        // the new marks.
                        if (onChanged != null) {
                            onChanged.run();
                        }
                    }
                }
        );
    }

    /**
     * Builds a four-digit keypad sheet. In setup mode the fourth digit stores the hash of the PIN;
     * otherwise it is compared with the stored hash. onUnlocked runs after the dialog is
     * dismissed, and only on a save or a match.
     */
    public static void showPinSetupOrVerifySheet(final Activity act, final boolean setupMode, final Runnable onUnlocked) {
        if (act == null || act.isFinishing()) {
            return;
        }
        final HerTheme t = HerTheme.resolve(act);
        // Density converts the dp sizes below to pixels, e.g. 16 dp at density 2.75 rounds to 44
        // px.
        final float d = act.getResources().getDisplayMetrics().density;
        final Dialog dlg = HerSheet.createDialog(act, true);
        final LinearLayout root = HerSheet.makeSheetSurface(act, t, true);
        HerSheet.addHeader(root, t,
                setupMode ? "Создайте PIN-код Сейфа" : "Введите PIN-код Сейфа",
                setupMode ? "4 цифры для защиты скрытых диалогов (+ отпечаток пальца)" : "Доступ к скрытым чатам HerMax");

        LinearLayout dotsRow = new LinearLayout(act);
        dotsRow.setOrientation(LinearLayout.HORIZONTAL);
        dotsRow.setGravity(Gravity.CENTER);
        dotsRow.setPadding(0, Math.round(10 * d), 0, Math.round(18 * d));
        // Four dots mirror the digit count; the loops and length checks below all assume a PIN of
        // exactly four digits.
        final View[] dots = new View[4];
        for (int i = 0; i < 4; i++) {
            View dot = new View(act);
            dot.setBackground(HerShapes.oval(t.surfaceElevated, t.strokeSubtle, Math.max(2, Math.round(d))));
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Math.round(16 * d), Math.round(16 * d));
            dotLp.leftMargin = Math.round(8 * d);
            dotLp.rightMargin = Math.round(8 * d);
            dots[i] = dot;
            dotsRow.addView(dot, dotLp);
        }
        root.addView(dotsRow);

        final StringBuilder entered = new StringBuilder();
        final Runnable updateDots = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    // Dots before the entered length are filled, e.g. two digits fill dots 0 and 1
                    // and outline 2 and 3.
                    boolean filled = i < entered.length();
                    dots[i].setBackground(HerShapes.oval(
                            filled ? t.primaryAccent : t.surfaceElevated,
                            filled ? 0 : t.strokeSubtle,
                            Math.max(2, Math.round(d))));
                }
            }
        };

        // The empty key becomes a blank spacer so that 0 sits in the middle column; ⌫ is handled
        // as delete.
        String[][] keys = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"", "0", "⌫"}
        };
        for (String[] row : keys) {
            LinearLayout rowLayout = new LinearLayout(act);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = Math.round(8 * d);
            for (final String key : row) {
                if (key.isEmpty()) {
                    View spacer = new View(act);
                    rowLayout.addView(spacer, new LinearLayout.LayoutParams(Math.round(74 * d), Math.round(58 * d)));
                    continue;
                }
                TextView btn = new TextView(act);
                btn.setText(key);
                btn.setGravity(Gravity.CENTER);
                btn.setTextSize(20);
                btn.setTextColor(t.textPrimary);
                btn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                btn.setBackground(HerShapes.rippleSquircle(t.surfaceElevated, t.primaryContainer, t.strokeSubtle, Math.max(2, Math.round(d)), 20 * d));
                HerMotion.touch(btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HerMotion.hapticConfirm(v);
                        if ("⌫".equals(key)) {
                            // Deleting from an empty buffer does nothing, but the dots still
                            // refresh.
                            if (entered.length() > 0) {
                                entered.deleteCharAt(entered.length() - 1);
                            }
                            updateDots.run();
                            return;
                        }
                        // Further digit taps are ignored once four are entered.
                        if (entered.length() >= 4) {
                            return;
                        }
                        entered.append(key);
                        updateDots.run();
                        // The PIN is hashed and acted on only at exactly four digits.
                        if (entered.length() == 4) {
                            String pinHash = sha256(entered.toString());
                            Context ctx = act;
                            if (setupMode) {
                                // Setup overwrites any stored hash without asking for the PIN a
                                // second time.
                                ModPrefs.putStr(ctx, PREF_VAULT_PIN_HASH, pinHash);
                                Toast.makeText(act, "PIN-код Сейфа сохранён", Toast.LENGTH_SHORT).show();
                                dlg.dismiss();
                                if (onUnlocked != null) {
                                    onUnlocked.run();
                                }
                            } else if (pinHash.equals(ModPrefs.getStr(ctx, PREF_VAULT_PIN_HASH, ""))) {
                                dlg.dismiss();
                                if (onUnlocked != null) {
                                    onUnlocked.run();
                                }
                            } else {
                                // A wrong PIN clears the buffer and the dots so entry starts over.
                                entered.setLength(0);
                                updateDots.run();
                                Toast.makeText(act, "Неверный PIN-код", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                // Each key is 80 dp wide with 6 dp margins on both sides, while the spacer is 74
                // dp with no margin.
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(Math.round(80 * d), Math.round(58 * d));
                kp.leftMargin = Math.round(6 * d);
                kp.rightMargin = Math.round(6 * d);
                rowLayout.addView(btn, kp);
            }
            root.addView(rowLayout, rowLp);
        }
        HerMotion.rise(root);
        HerSheet.present(dlg, root, true);
    }

    /**
     * Guards showHiddenVaultSheet: with no stored PIN it first runs setup, otherwise it tries
     * biometrics and falls back to PIN entry.
     */
    public static void unlockAndOpenVault(final Activity act, final Object chatsListWidget) {
        if (act == null || act.isFinishing()) {
            return;
        }
        ensureLoaded(act);
        // With no PIN, the setup sheet itself opens the vault, so the first unlock needs no
        // verification.
        if (!hasVaultPin(act)) {
            showPinSetupOrVerifySheet(act, true, new Runnable() {
                @Override
                public void run() {
                    showHiddenVaultSheet(act, chatsListWidget);
                }
            });
            return;
        }
        // BiometricPrompt exists from API 28; the vault_use_biometric preference defaults to on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ModPrefs.getBool(act, "vault_use_biometric", true)) {
            try {
                BiometricPrompt prompt = new BiometricPrompt.Builder(act)
                        .setTitle("Сейф чатов HerMax")
                        .setSubtitle("Подтвердите личность для доступа к скрытым перепискам")
                        .setNegativeButton("Ввести PIN", act.getMainExecutor(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button is the explicit route to PIN entry.
                                showPinSetupOrVerifySheet(act, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        showHiddenVaultSheet(act, chatsListWidget);
                                    }
                                });
                            }
                        })
                        .build();
                // The CancellationSignal is not kept, so this code never cancels the prompt
                // itself.
                prompt.authenticate(new CancellationSignal(), act.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // A user cancel keeps the vault closed; other errors fall back to the PIN
                        if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                            showPinSetupOrVerifySheet(act, false, new Runnable() {
                                @Override
                                public void run() {
                                    showHiddenVaultSheet(act, chatsListWidget);
                                }
                            });
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // Success opens the vault directly, with no PIN step.
                        showHiddenVaultSheet(act, chatsListWidget);
                    }
                });
                // Returns so the PIN sheet below is not shown alongside the prompt.
                return;
            } catch (Throwable ignored) {
            }
        }
        // Reached on older API levels, with biometrics switched off, or if building or starting
        // the prompt threw.
        showPinSetupOrVerifySheet(act, false, new Runnable() {
            @Override
            public void run() {
                showHiddenVaultSheet(act, chatsListWidget);
            }
        });
    }

    /**
     * Shows one row per hidden chat: a tap dismisses and opens the chat, a long press unhides it
     * and rebuilds the sheet, and the footer goes to the picker and back.
     */
    public static void showHiddenVaultSheet(final Activity act, final Object optChatsWidget) {
        if (act == null || act.isFinishing()) {
            return;
        }
        ensureLoaded(act);
        final HerTheme t = HerTheme.resolve(act);
        final float d = act.getResources().getDisplayMetrics().density;
        final Dialog dlg = HerSheet.createDialog(act, true);
        final LinearLayout root = HerSheet.makeSheetSurface(act, t, true);
        HerSheet.addHeader(root, t, "Сейф скрытых чатов", "Скрыто диалогов: " + HIDDEN_CHATS.size() + " · нажмите для открытия, удерживайте для возврата");

        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        // Snapshot of the hidden set, so the rows stay fixed while callbacks change it.
        List<Long> ids = new ArrayList<>(HIDDEN_CHATS);
        if (ids.isEmpty()) {
            TextView empty = new TextView(act);
            empty.setText("Скрытых чатов пока нет. Нажмите «Добавить чат в Сейф» ниже, чтобы спрятать переписку из общего списка.");
            empty.setTextColor(t.textSecondary);
            empty.setTextSize(13.5f);
            empty.setPadding(Math.round(14 * d), Math.round(16 * d), Math.round(14 * d), Math.round(16 * d));
            empty.setBackground(HerShapes.squircleCard(t.surfaceElevated, t.strokeSubtle, Math.max(2, Math.round(d)), 18 * d));
            list.addView(empty);
        } else {
            final int total = ids.size();
            for (int i = 0; i < total; i++) {
                final long id = ids.get(i);
                // Falls back to a default label when no summary is cached.
                final HiddenChatSummary summary = getChatSummary(id);
                final int index = i;

                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Math.round(14 * d), Math.round(12 * d), Math.round(14 * d), Math.round(12 * d));
                row.setClickable(true);
                // index and total are passed so the row shape can depend on its position in the
                // list.
                HerShapes.applyExpressiveIslandRow(row, t.surfaceElevated, t.primaryContainer, t.strokeSubtle,
                        Math.max(2, Math.round(d)), index, total, 22 * d, 6 * d);

                FrameLayout emblem = new FrameLayout(act);
                emblem.setBackground(new HerShapes.SoftEmblemDrawable(t.primaryContainer, 0, true));
                ImageView vaultGlyph = new ImageView(act);
                vaultGlyph.setImageDrawable(new HerShapes.GlyphDrawable(HerShapes.GlyphDrawable.ICON_LOCK, t.primaryAccent));
                emblem.addView(vaultGlyph, new FrameLayout.LayoutParams(Math.round(18 * d), Math.round(18 * d), Gravity.CENTER));
                row.addView(emblem, new LinearLayout.LayoutParams(Math.round(38 * d), Math.round(38 * d)));

                LinearLayout textCol = new LinearLayout(act);
                textCol.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 1 lets the text column take the space left by the emblem
                // and the badge.
                LinearLayout.LayoutParams textColLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                textColLp.leftMargin = Math.round(12 * d);
                TextView titleView = new TextView(act);
                titleView.setText(summary.title);
                titleView.setTextColor(t.textPrimary);
                titleView.setTextSize(15);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                textCol.addView(titleView);
                if (!summary.subtitle.isEmpty()) {
                    TextView subtitleView = new TextView(act);
                    subtitleView.setText(summary.subtitle);
                    subtitleView.setTextColor(t.textSecondary);
                    subtitleView.setTextSize(12.5f);
                    subtitleView.setSingleLine(true);
                    subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                    textCol.addView(subtitleView);
                }
                row.addView(textCol, textColLp);

                // The badge shows only a positive unread count, which only
                // updateChatSummaryFromQh3 sets.
                if (summary.unread > 0) {
                    TextView badge = new TextView(act);
                    badge.setText(String.valueOf(summary.unread));
                    badge.setTextSize(11.5f);
                    badge.setTextColor(t.onPrimaryAccent);
                    badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                    badge.setPadding(Math.round(8 * d), Math.round(3 * d), Math.round(8 * d), Math.round(3 * d));
                    // A radius of 999 dp exceeds half the badge height, giving a pill shape.
                    badge.setBackground(HerShapes.squircleCard(t.primaryAccent, 0, 0, 999f * d));
                    row.addView(badge);
                }

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HerMotion.hapticTick(v);
                        dlg.dismiss();
                        // Dismisses first, then passes the id on; optChatsWidget is forwarded as
                        // given and may be null.
                        HerChatsHeader.openChatById(act, optChatsWidget, id);
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        HerMotion.hapticConfirm(v);
                        // A null title keeps the cached summary.
                        setChatHidden(act, id, false, null, null);
                        Toast.makeText(act, "Чат возвращён в общий список", Toast.LENGTH_SHORT).show();
                        dlg.dismiss();
                        // Re-showing rebuilds the header count and the rows from the updated
                        // hidden set.
                        showHiddenVaultSheet(act, optChatsWidget);
                        return true;
                    }
                });

                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.bottomMargin = Math.round(2.5f * d);
                list.addView(row, rowLp);
            }
        }
        LinearLayout.LayoutParams sizedList = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sizedList.bottomMargin = Math.round(14 * d);
        root.addView(list, sizedList);

        LinearLayout footer = new LinearLayout(act);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.addView(HerSheet.makePillBtn(act, t, "Добавить чат в Сейф", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // The picker's callback reopens this sheet after each change so the list reflects
                // it.
                showChatPickerSheet(act, true, new Runnable() {
                    @Override
                    public void run() {
                        showHiddenVaultSheet(act, optChatsWidget);
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(footer);
        HerMotion.rise(root);
        HerSheet.present(dlg, root, true);
    }

    /**
     * Replaces the set's contents; e.g. " 5, x,0,12" yields {5, 12}, since trimmed parts that fail
     * to parse are skipped and so are zeros.
     */
    private static void parseCsvInto(String raw, Set<Long> into) {
        // Cleared first, so a null or blank string leaves the set empty.
        into.clear();
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        for (String part : raw.split(",")) {
            try {
                long id = Long.parseLong(part.trim());
                if (id != 0L) {
                    into.add(id);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Copies the set once and joins the ids with commas and no spaces, e.g. {5, 12} gives "5,12"
     * in the copy's iteration order. An empty set gives an empty string, which parseCsvInto reads
     * back as an empty set.
     */
    private static String toCsv(Set<Long> ids) {
        Set<Long> ordered = new LinkedHashSet<>(ids);
        StringBuilder sb = new StringBuilder();
        for (Long id : ordered) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}
