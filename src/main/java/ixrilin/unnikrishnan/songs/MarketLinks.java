/*
 * Static helpers that choose a store by device manufacturer or by customMarketUri, turn Play-style
 * sublinks into Amazon queries, and open a link with a fallback.
 */
package ixrilin.unnikrishnan.songs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Links to the app store that the device or this build uses.
 */
public final class MarketLinks {

    /**
     * Base URI of a store other than Play or Amazon, joined with a sublink; empty unless a build
     * for such a store sets it.
     */
    static String customMarketUri = "";

    private MarketLinks() {
    }

    public static boolean isAmazon() {
        // The manufacturer is compared without regard to case, so AMAZON matches too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isCustomMarket() {
        // A null value counts as no custom store.
        return customMarketUri != null && customMarketUri.length() > 0;
    }

    /**
     * details?id=pkg becomes android?p=pkg; any other sublink gives "".
     */
    public static String toAmazonQuery(String sublink) {
        if (sublink != null && sublink.startsWith("details?")) {
            String id = Uri.parse("market://" + sublink).getQueryParameter("id");
            if (id != null && id.length() > 0) {
                return "android?p=" + id;
            }
        }
        return "";
    }

    public static String getMarketUri(Context context, String sublink) {
        // Joined with no separator, so customMarketUri must end where the sublink begins.
        return isCustomMarket() ? customMarketUri + sublink : "";
    }

    /**
     * Views uri, or fallbackUrl where no app takes uri; neither may be taken.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUrl);
            } catch (ActivityNotFoundException ignored) {
                // no app opens web pages either
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed where the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
