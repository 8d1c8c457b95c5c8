package org.elretia.koloworld;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.elretia.kololibrary.ConfigurationActivity;
import org.elretia.kololibrary.DBContent;
import org.elretia.kololibrary.KoloMainActivity;
import org.elretia.kololibrary.configuration.KoloPlaylist;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app from its launcher, as a new user meets it. It prints each screen's text and
 * writes its screenshot under target/ (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void firstRunGoesThroughRegionsToTheMainScreen() {
        Activity splash = Host.launch();
        Host.show(splash, "start-1-splash");

        Activity regions = Host.follow();
        assertTrue(regions instanceof ConfigurationActivity);
        ListView list = regions.findViewById(org.elretia.kololibrary.R.id.stockconfigslist);
        int first = Host.firstRegion(list);
        List<String> texts = Host.show(regions, "start-2-regions");
        assertTrue(texts.containsAll(List.of("Default", "East Africa", "Featured", "Cairo Book Fair", "Recent")));
        // the first-run set-up copied the bundled database and the stock playlists
        assertNotNull(DBContent.getInstance().getLanguageByDBT(regions, "ENG"));
        assertTrue(new File(KoloPlaylist.getStockPlaylistsDir(regions), "featured.koloplaylist").exists());

        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));
        Host.follow();
        Activity main = Host.follow();
        assertTrue(main instanceof KoloMainActivity);
        GridView countries = main.findViewById(org.elretia.kololibrary.R.id.country_list);
        Host.until(() -> countries.getCount() > 2);
        Host.show(main, "start-3-main");
    }
}
