package ixrilin.unnikrishnan.songs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593062371_fbba35e415 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources()
                .getString(R.string.Googleplay_1593062371_fbba35e415_sublink);
        if (MarketLinks.isAmazon()) {
            String data = MarketLinks.toAmazonQuery(sublink);
            // An empty Amazon query cannot be opened, so a toast is shown instead.
            if (data.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + data, "http://www.amazon.com/gp/mas/dl/" + data);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isCustomMarket()) {
            String baseMarketIntentUri = MarketLinks.getMarketUri(context, sublink);
            // A null or empty custom URI does nothing, without a toast.
            if (baseMarketIntentUri != null && !baseMarketIntentUri.equals(""))
                MarketLinks.openLink(context, baseMarketIntentUri, baseMarketIntentUri);
        } else {
            String schemeUrl = "market://" + sublink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                MarketLinks.openLink(context, schemeUrl, "http://play.google.com/store/" + "apps/" + sublink);
            else if (sublink.startsWith("dev?"))
                MarketLinks.openLink(context, schemeUrl, "https://play.google.com/store/" + "apps/" + sublink);
            else
                MarketLinks.openLink(context, schemeUrl, "http://play.google.com/store/" + sublink);
        }
    }
}
