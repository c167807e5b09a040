/*
 * Derives every banner panel size from the screen sides with integer arithmetic and returns the
 * values in a Bundle under fixed keys. Each division truncates on its own.
 */
package com.aldatia.toollist_three.network;

import android.os.Bundle;

/**
 * Sizes (px) of the banner panels from the screen's long and short side. The banner is
 * bannerlongside x bannershortside in both orientations. Portrait panel: webviewshortport wide,
 * webviewlongport tall = banner + tab strip (titlebutton) + close bar (cancelbutton). Landscape
 * panel: webviewlongland wide = banner + tab column (titlebutton), webviewshortland tall = banner
 * + close bar. Both panels fit in 90% of the screen.
 */
public class BannerSizer {

    public static Bundle computeSizes(String tag, int longSide, int shortSide) {
        // For a 1920 x 1080 screen the close bar is 1080 / 10 = 108 px and the tab strip is 1080 *
        // 3 / 20 = 162 px.
        int cancelButton = shortSide / 10;
        int titleButton = shortSide * 3 / 20;
        // In the same example the banner's short side is 864. Its 16:9 long side would be 1536,
        // but 1920 * 9 / 10 - 162 - 108 = 1458 is smaller, so 1458 is used. webviewlongport is
        // then 1458 + 162 + 108 = 1728, which is exactly 90% of 1920.
        int bannerShortSide = shortSide * 8 / 10;
        // 16:9 banner, shortened when the panel would not fit the long side.
        int bannerLongSide = Math.min(bannerShortSide * 16 / 9, longSide * 9 / 10 - titleButton - cancelButton);

        Bundle bundle = new Bundle();
        bundle.putInt("titlebutton", titleButton);
        bundle.putInt("cancelbutton", cancelButton);
        bundle.putInt("bannershortside", bannerShortSide);
        bundle.putInt("bannerlongside", bannerLongSide);
        bundle.putInt("webviewshortport", bannerShortSide);
        bundle.putInt("webviewlongport", bannerLongSide + titleButton + cancelButton);
        bundle.putInt("webviewlongland", bannerLongSide + titleButton);
        bundle.putInt("webviewshortland", bannerShortSide + cancelButton);
        return bundle;
    }
}
