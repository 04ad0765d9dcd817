/*
 * Opens the mod's links (the scheme HerThemeShare builds): a theme link ("theme" host or a d
 * parameter) shows the theme import sheet, any other link with a code the redeem modal, its
 * optional peer parameter picking the recipient. The activity finishes when the sheet closes,
 * or at once with nothing to show.
 */
package her.mod;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class RedeemActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri uri = getIntent().getData();
        if (uri == null) { finish(); return; }
        if ("theme".equalsIgnoreCase(uri.getHost()) || uri.getQueryParameter("d") != null) {
            HerThemeShare.showImportThemeSheet(this, uri.toString(), this::finish);
            return;
        }
        String code = HerBadgesV3.extractCodeFromInput(uri.toString());
        if (code.isEmpty()) { finish(); return; }
        long peerId = 0L;
        try {
            String peer = uri.getQueryParameter("peer");
            if (peer != null && !peer.trim().isEmpty()) peerId = Long.parseLong(peer.trim());
        } catch (Throwable ignored) {}
        HerBadgesUI.showRedeemModal(this, code, peerId, this::finish);
    }
}
