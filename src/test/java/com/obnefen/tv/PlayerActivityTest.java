package com.obnefen.tv;

import static com.obnefen.tv.PlayerLauncher.open;
import static com.obnefen.tv.PlayerLauncher.screen;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test public void withoutItemUrlShowsInvalidItem() throws Exception {
        assertEquals("title: Item invalido", screen(open(null, "sessao=demo").get()));
    }
}
