/*
 * Callable that loads the app's store page with Jsoup and returns the text of one element found by
 * a CSS selector.
 */
package app.listeners;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public final class PlayStoreRatingFetcher implements Callable {
    public final DwApp app;

    // Loads the store page and returns the text of the element matched by the selector.
    @Override
    public final Object call() throws IOException {
        Connection connection = Jsoup.connect(app.getString(R.string.playStoreURL, "com.example.driveapp"));
        // Jsoup's timeout is in milliseconds, so 30000 lets the request wait up to 30 seconds.
        connection.timeout(30000);
        // If the selector matches nothing, first() yields null and call throws instead of
        // returning a value.
        return connection.get().select("div.hAyfc:nth-child(4)>span:nth-child(2) > div:nth-child(1)>span:nth-child(1)").first().ownText();
    }

    public PlayStoreRatingFetcher(DwApp dwApp) {
        this.app = dwApp;
    }
}
