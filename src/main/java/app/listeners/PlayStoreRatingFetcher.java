package app.listeners;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;

import java.io.IOException;
import java.util.concurrent.Callable;

import m.a.a.b_2;

public final class PlayStoreRatingFetcher implements Callable {
    public final DwApp app;

    // Loads the store page and returns the text of the element matched by the selector.
    @Override
    public final Object call() throws IOException {
        // The store URL comes from the playStoreURL format string, with the package name as its
        // argument.
        b_2 connection = (b_2) d.h.e.f1.p.j_2.r(app.getString(R.string.playStoreURL, "com.example.driveapp"));
        connection.b(30000);
        // IOException propagates out of call, so whoever runs this Callable must handle it.
        return connection.a().H("div.hAyfc:nth-child(4)>span:nth-child(2) > div:nth-child(1)>span:nth-child(1)").c().D();
    }

    public PlayStoreRatingFetcher(DwApp dwApp) {
        this.app = dwApp;
    }
}
