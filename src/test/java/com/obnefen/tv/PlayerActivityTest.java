/*
 * Drives PlayerActivity under Robolectric against an IptvServer started for each test on a free
 * loopback port, serving a copy of stubs/server/data kept in a temporary folder. Each test opens
 * the screen through PlayerLauncher.open with an item API URL and a cookie. It then moves
 * Robolectric's clock with pump, presses remote keys with press, and checks the text built by
 * screen() together with the lines the server logged in requests and the positions it stored in
 * progress. The server reads its files again on every request, so a test changes what the app
 * receives by editing that copy, for example by writing alert.json or moving a playlist aside.
 */
package com.obnefen.tv;

import static com.obnefen.tv.PlayerLauncher.press;
import static com.obnefen.tv.PlayerLauncher.pump;
import static com.obnefen.tv.PlayerLauncher.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import server.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The server is started with this exact value, so a progress POST whose Cookie header differs
     * from it is answered with 401 and nothing is stored.
     */
    private static final String COOKIE = "sessao=demo";
    /**
     * A fresh folder for each test keeps moved playlists and written alert files from reaching the
     * shipped data or the next test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path data;
    private IptvServer server;

    @Before public void startServer() throws Exception {
        data = folder.getRoot().toPath();
        // Resolved against the working directory, so the tests must run from the project root.
        Path shipped = Path.of("stubs/server/data");
        try (Stream<Path> files = Files.walk(shipped)) {
            // Files.walk lists a directory before its contents, so every directory is created
            // empty before its files are copied into it. The walk root itself is skipped because
            // the temporary root already exists and copying onto it would fail.
            for (Path from : (Iterable<Path>) files::iterator) if (!from.equals(shipped)) Files.copy(from, data.resolve(shipped.relativize(from).toString()));
        }
        // Port 0 lets the system pick a free port; play reads it back through server.port().
        server = new IptvServer(0, data, COOKIE);
    }

    @After public void stopServer() { server.stop(); }

    /**
     * pump(0) moves the clock by nothing, but it runs what is queued and waits for the worker
     * threads, so the item request started by open has its answer before the test goes on.
     */
    private ActivityController<PlayerActivity> play(String item, String cookie) throws Exception {
        ActivityController<PlayerActivity> player = PlayerLauncher.open("http://127.0.0.1:" + server.port() + "/api/items/" + item, cookie);
        pump(0);
        return player;
    }

    /**
     * Matches the whole logged line, so the fields must be in the order the app sends them and
     * have exactly these values.
     */
    private boolean posted(String form) { return server.requests.contains("POST /api/progress " + form); }

    /**
     * The key is "source/item_id", as the server builds it from the posted form; -1 means no
     * position was ever stored for the film.
     */
    private long savedFilmPosition() { return server.progress.getOrDefault("vod/2", -1L); }

    /**
     * GET lines carry no form, so "GET /media/aberto.m3u8" counts each fetch of that playlist.
     */
    private int requests(String line) { return Collections.frequency(server.requests, line); }

    /**
     * The server reads alert.json on each /api/account-alert request, so a rewrite takes effect on
     * the app's next fetch of the alert.
     */
    private void alert(String json) throws Exception { Files.writeString(data.resolve("alert.json"), json); }

    // Play an item
    @Test public void playsTheItemAndHidesTheTitleAfterReady() throws Exception {
        ActivityController<PlayerActivity> player = play("live/1", COOKIE);
        // Timeline from opening: the title is still shown at 3.4 s (100 + 3300) and hidden by 3.6
        // s.
        pump(100);
        assertEquals("title: Canal Aberto", screen(player.get()));
        assertEquals(1, requests("GET /media/aberto.m3u8"));
        pump(3300);
        assertEquals("title: Canal Aberto", screen(player.get()));
        pump(200);
        assertEquals("title (hidden): Canal Aberto", screen(player.get()));
    }

    @Test public void withoutItemUrlShowsInvalidItem() throws Exception {
        // No pump is needed: with a null URL the expected title is already set when setup returns.
        assertEquals("title: Item invalido", screen(PlayerLauncher.open(null, COOKIE).get()));
    }

    @Test public void unknownItemShowsOpenError() throws Exception {
        // No items/live/99.json exists in the data, so the server answers 404.
        ActivityController<PlayerActivity> player = play("live/99", COOKIE);
        pump(100);
        assertEquals("title: Erro ao abrir conteudo", screen(player.get()));
        assertEquals("Erro ao abrir conteudo", ShadowToast.getTextOfLatestToast());
    }

    @Test public void itemWithoutUrlShowsEmptyLink() throws Exception {
        ActivityController<PlayerActivity> player = play("vod/5", COOKIE);
        pump(100);
        assertEquals("title: Link vazio", screen(player.get()));
    }

    // Resume a film
    @Test public void filmResumesOverThirtySeconds() throws Exception {
        // The server appends this value as progress_position_ms to the item JSON. A saved 63000 ±
        // 50 after 3.1 s shows that play started at 60000 and ran about 3 s before the position
        // was saved.
        server.progress.put("vod/2", 60000L);
        play("vod/2", COOKIE);
        pump(3100);
        assertEquals("Continuando de onde parou", ShadowToast.getTextOfLatestToast());
        assertEquals(63000, savedFilmPosition(), 50);
    }

    @Test public void filmStartsOverAtThirtySecondsOrLess() throws Exception {
        // Exactly 30000 is the boundary case. The expected save of about 3000 shows that the film
        // started again from 0, with no toast shown.
        server.progress.put("vod/2", 30000L);
        play("vod/2", COOKIE);
        pump(3100);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(3000, savedFilmPosition(), 50);
    }

    // Save VOD progress
    @Test public void filmEndSavesThePositionAsTheDuration() throws Exception {
        // Resumed at 175 s of the 180 s playlist, the film reaches its end about 5 s later. The
        // end-of-film POST must be missing at 4 s and present by 5.5 s, with the position equal to
        // the duration.
        server.progress.put("vod/2", 175000L);
        play("vod/2", COOKIE);
        pump(4000);
        assertFalse(posted("source=vod&item_id=2&position_ms=180000&duration_ms=180000"));
        pump(1500);
        assertTrue(posted("source=vod&item_id=2&position_ms=180000&duration_ms=180000"));
    }

    @Test public void neverSavesLiveOrWithoutCookie() throws Exception {
        // Each screen plays for 13 s and is then closed with back. The expectation is that neither
        // the live channel nor the film opened without a cookie leads to any POST.
        ActivityController<PlayerActivity> live = play("live/1", COOKIE);
        pump(13000);
        press(live, "back");
        ActivityController<PlayerActivity> film = play("vod/2", null);
        pump(13000);
        press(film, "back");
        assertTrue(server.requests.stream().noneMatch(line -> line.startsWith("POST")));
    }

    // Global notice
    @Test public void noticeShowsForItsDurationAndNoMoreThanRepeatCount() throws Exception {
        // The notice is checked at three points: shown at 5.1 s, still shown at 9.9 s, and gone by
        // 10.1 s.
        alert("{\"show\":true,\"type\":\"global\",\"id\":\"a1\",\"title\":\"Aviso\",\"message\":\"Teste\",\"duration_seconds\":2,\"repeat_count\":1,\"repeat_interval_seconds\":1}");
        ActivityController<PlayerActivity> player = play("live/1", COOKIE);
        pump(5100);
        assertEquals("title (hidden): Canal Aberto | notice: Aviso / Teste", screen(player.get()));
        pump(4800);
        assertTrue(screen(player.get()).contains("notice"));
        pump(200);
        assertEquals("title (hidden): Canal Aberto", screen(player.get()));
        Thread.sleep(1100); // the repeat interval (at least 1 s) runs on the wall clock, not on Robolectric's
        pump(25000);
        // Only two alert fetches in all that time, and the notice does not return after its
        // repeat.
        assertEquals(2, requests("GET /api/account-alert"));
        assertFalse(screen(player.get()).contains("notice"));
        press(player, "back");
        ActivityController<PlayerActivity> again = play("live/1", COOKIE);
        pump(5100);
        // A new screen fetches the alert a third time, yet the notice with the same id stays
        // hidden.
        assertEquals(3, requests("GET /api/account-alert"));
        assertFalse(screen(again.get()).contains("notice"));
    }

    @Test public void noticeHidesWhenServerStopsShowingIt() throws Exception {
        alert("{\"show\":true,\"type\":\"global\",\"id\":\"a2\",\"title\":\"Aviso\",\"message\":\"Teste\",\"duration_seconds\":300}");
        ActivityController<PlayerActivity> player = play("vod/2", COOKIE);
        pump(5100);
        assertTrue(screen(player.get()).contains("notice: Aviso / Teste"));
        // With a duration of 300 s, the notice can only disappear within the next 12 s through a
        // later fetch that returns show false.
        alert("{\"show\":false}");
        pump(12000);
        assertFalse(screen(player.get()).contains("notice"));
    }

    // Remote keys
    @Test public void okPausesAndResumesFilm() throws Exception {
        ActivityController<PlayerActivity> player = play("vod/2", COOKIE);
        pump(4000);
        press(player, "ok");
        // The PlayerView stub floors the seconds, so a position just under 4000 ms reads 0:03
        // while the saved value is still within 50 of 4000.
        assertTrue(screen(player.get()).startsWith("title: Pausado | controls: \u275A\u275A 0:03 / 3:00"));
        assertEquals(4000, savedFilmPosition(), 50);
        pump(2000);
        press(player, "playpause");
        assertEquals("title (hidden): Pausado", screen(player.get()));
        pump(3100);
        // 4000 + 3000 of play after the resume: the 2 s spent paused are not counted.
        assertEquals(7000, savedFilmPosition(), 50);
    }

    @Test public void okTogglesLiveTitleAndShowsControls() throws Exception {
        ActivityController<PlayerActivity> player = play("live/1", COOKIE);
        pump(4000);
        press(player, "enter");
        // Both enter and ok toggle the title, while the controls stay shown with the playing mark.
        assertTrue(screen(player.get()).startsWith("title: Canal Aberto | controls: \u25B6"));
        press(player, "ok");
        assertTrue(screen(player.get()).startsWith("title (hidden): Canal Aberto | controls: \u25B6"));
    }

    @Test public void backSavesAndClosesTheScreen() throws Exception {
        ActivityController<PlayerActivity> player = play("vod/2", COOKIE);
        pump(5000);
        press(player, "back");
        assertTrue(player.get().isDestroyed());
        assertEquals(5000, savedFilmPosition(), 50);
        // After the screen is destroyed, 30 s of clock must add no request of any kind.
        int sent = server.requests.size();
        pump(30000);
        assertEquals(sent, server.requests.size());
    }

    @Test public void leavingWhileTheItemLoadsPlaysNothing() throws Exception {
        CountDownLatch gone = new CountDownLatch(1); // item answers are held until both screens are gone
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Handlers run on pool threads whose names do not start with Thread-, so pump never waits
        // on them.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            try { gone.await(); } catch (InterruptedException e) { throw new IOException(e); }
            byte[] item = new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openStream().readAllBytes();
            ex.sendResponseHeaders(200, item.length);
            ex.getResponseBody().write(item);
            ex.close();
        });
        slow.start();
        String items = "http://127.0.0.1:" + slow.getAddress().getPort() + "/api/items/";
        ActivityController<PlayerActivity> closed = PlayerLauncher.open(items + "vod/2", COOKIE), away = PlayerLauncher.open(items + "live/1", COOKIE);
        // Key and lifecycle calls are made directly instead of through press. press ends in pump,
        // which keeps waiting while any thread named Thread-… runs, and the app's item requests
        // stay blocked until the latch opens.
        closed.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        closed.pause().stop().destroy();
        press(away, "home");
        // Both screens are gone, one destroyed and one stopped, before any item answer arrives.
        gone.countDown();
        pump(5000);
        press(away, "resume");
        press(away, "ok");
        slow.stop(0);
        // The closed film screen must never fetch its playlist. The stopped live screen, once
        // resumed, shows a playing bar still at 0:00.
        assertEquals(0, requests("GET /media/filme.m3u8"));
        assertTrue(screen(away.get()).contains("controls: \u25B6 0:00"));
    }

    // Keep playing
    @Test public void failingChannelRecoversAfterTheDelay() throws Exception {
        ActivityController<PlayerActivity> player = play("live/4", COOKIE);
        pump(100);
        // live/4 points at a playlist the server cannot serve, so the first load fails at once.
        assertEquals("title: Recuperando canal | spinner", screen(player.get()));
        pump(4100);
        assertEquals(1, requests("GET /media/fora-do-ar.m3u8"));
        pump(200);
        // The retry comes after 4.2 s and before 4.4 s from opening.
        assertEquals(2, requests("GET /media/fora-do-ar.m3u8"));
    }

    @Test public void failingFilmRecoversAfterTheDelay() throws Exception {
        Path film = data.resolve("media/filme.m3u8"), aside = data.resolve("filme.m3u8");
        Files.move(film, aside);
        ActivityController<PlayerActivity> player = play("vod/2", COOKIE);
        pump(100);
        assertEquals("title: Tentando recuperar video | spinner", screen(player.get()));
        // The playlist is put back before the retry, so the second fetch succeeds: the spinner
        // goes while the title remains.
        Files.move(aside, film);
        pump(4300);
        assertEquals("title: Tentando recuperar video", screen(player.get()));
        assertEquals(2, requests("GET /media/filme.m3u8"));
    }

    @Test public void liveHoldsWhileAwayAndPlaysAgainBackInTheApp() throws Exception {
        ActivityController<PlayerActivity> player = play("live/1", COOKIE);
        pump(4500);
        press(player, "home");
        pump(60000);
        press(player, "resume");
        press(player, "ok");
        // The position reads 0:04 after 64.5 s, so it did not advance during the 60 s away.
        assertTrue(screen(player.get()).contains("controls: \u25B6 0:04"));
        // No alert fetch happened in the first 4.5 s or while the screen was stopped.
        assertEquals(0, requests("GET /api/account-alert"));
        ActivityController<PlayerActivity> failing = play("live/4", COOKIE);
        press(failing, "home");
        pump(10000);
        press(failing, "resume");
        pump(100);
        // The failed channel makes no retry during the 10 s away, only right after the resume.
        assertEquals(2, requests("GET /media/fora-do-ar.m3u8"));
    }

    @Test public void endedLiveStreamIsReloaded() throws Exception {
        ActivityController<PlayerActivity> player = play("live/3", COOKIE);
        pump(20100);
        // The live/3 playlist reaches its end within 20.1 s, which brings up the refreshing title
        // and the spinner.
        assertEquals("title: Atualizando canal | spinner", screen(player.get()));
        pump(4400);
        // The reload fetches the playlist a second time by 24.5 s and clears the spinner.
        assertEquals(2, requests("GET /media/reprise.m3u8"));
        assertEquals("title: Atualizando canal", screen(player.get()));
    }
}
