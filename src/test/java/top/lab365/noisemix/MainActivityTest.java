package top.lab365.noisemix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// The jobs of MainActivity as the launcher starts it: its server over HTTP on 127.0.0.1, and the
// clients, listener and bridges that onCreate hands to the WebView.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] WHITE = "RIFF white noise".getBytes(ISO_8859_1);

    private HttpServer cdn;                     // the audio CDN: serves only white.wav
    private final AtomicInteger cdnHits = new AtomicInteger();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private int port;
    private File files;

    @Before
    public void setUp() throws Exception {
        cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/assets/audio/", x -> {
            cdnHits.incrementAndGet();
            boolean found = x.getRequestURI().getPath().equals("/assets/audio/white.wav");
            x.sendResponseHeaders(found ? 200 : 404, found ? WHITE.length : -1);
            if (found) x.getResponseBody().write(WHITE);
            x.close();
        });
        cdn.start();
        System.setProperty("noisemix.audio", "http://127.0.0.1:" + cdn.getAddress().getPort() + "/assets/audio/");
        launch();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        cdn.stop(0);
        System.clearProperty("noisemix.audio");
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        port = Uri.parse(shadowOf(web).getLastLoadedUrl()).getPort();
        files = activity.getFilesDir();
    }

    /** Sends a raw request and reads the whole answer; "" when the server drops the connection. */
    private String call(String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(request.getBytes(ISO_8859_1));
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    private String get(String path) throws Exception {
        return call("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    }

    private String save(String name, String body) throws Exception {
        return call("POST /_save?name=" + name + " HTTP/1.1\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body);
    }

    private static String body(String answer) {
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    private static String status(String answer) {
        return answer.isEmpty() ? "dropped" : answer.substring(9, 12);
    }

    private List<String> list(String dir) {
        String[] names = new File(files, dir).list();
        List<String> l = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        l.sort(null);
        return l;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    public void launchOpensThePlayerPageFromItsOwnServer() throws Exception {
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/player\\.html"));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        String page = get("/player.html");
        assertEquals("200", status(page));
        assertTrue(page.contains("Content-Type: text/html; charset=utf-8"));
        assertTrue(body(page).contains("id=\"btn-play\""));
    }

    @Test
    public void pageFilesAnswerByPathAndMethod() throws Exception {
        assertTrue(body(get("/")).contains("player.html"));
        String missing = get("/nope.css");
        assertEquals("404", status(missing));
        assertEquals("not found", body(missing));
        assertEquals("dropped", status(get("/www/../player.html")));
        assertEquals("dropped", status(call("PUT /player.html HTTP/1.1\r\n\r\n")));
        assertEquals("dropped", status(call("POST /player.html HTTP/1.1\r\nContent-Length: 0\r\n\r\n")));
        assertEquals("text/javascript; charset=utf-8", MainActivity.Srv.mime("/A.JS"));
        assertEquals("audio/wav", MainActivity.Srv.mime("/assets/audio/white.wav"));
        assertEquals("application/octet-stream", MainActivity.Srv.mime("/x.bin"));
    }

    @Test
    public void soundIsFetchedOnceThenServedFromTheCache() throws Exception {
        String first = get("/assets/audio/white.wav");
        assertEquals("200", status(first));
        assertTrue(first.contains("Content-Type: audio/wav"));
        assertEquals(new String(WHITE, ISO_8859_1), body(first));
        assertArrayEquals(WHITE, Files.readAllBytes(new File(files, "audio/white.wav").toPath()));
        cdn.stop(0);
        assertEquals(new String(WHITE, ISO_8859_1), body(get("/assets/audio/white.wav")));
        assertEquals(1, cdnHits.get());
    }

    @Test
    public void badSoundNamesAndRemoteMissesAnswer404AndCacheNothing() throws Exception {
        assertEquals("404", status(get("/assets/audio/white%20noise.wav")));
        assertEquals(0, cdnHits.get());
        assertEquals("404", status(get("/assets/audio/rain.wav")));
        assertEquals(2, cdnHits.get());
        assertEquals(List.of(".cache-v2"), list("audio"));
    }

    @Test
    public void clearCacheCountsWhatItDeletesAndKeepsTheMarker() throws Exception {
        get("/assets/audio/white.wav");
        String cleared = get("/_clearcache");
        assertTrue(cleared.contains("Content-Type: application/json"));
        assertEquals("{\"cleared\":1,\"bytes\":" + WHITE.length + "}", body(cleared));
        assertEquals(List.of(".cache-v2"), list("audio"));
    }

    @Test
    public void cacheWithoutTheMarkerIsWipedAtStart() throws Exception {
        controller.pause().stop().destroy();
        File audio = new File(files, "audio");
        new File(audio, ".cache-v2").delete();
        new FileOutputStream(new File(audio, "old.wav")).close();
        launch();
        assertEquals(List.of(".cache-v2"), list("audio"));
    }

    @Test
    public void savedFileComesBackAsAnAttachment() throws Exception {
        String bytes = "{\"white\":0.5}\u0000\u00ff\u0080";
        String link = body(save("a%2F%E6%B7%B7%E9%9F%B3%201.json", bytes));
        assertTrue(link, link.matches("/_dl/\\d+-%E6%B7%B7%E9%9F%B3-1\\.json"));
        String dl = get(link);
        assertEquals("200", status(dl));
        assertTrue(dl.contains("Content-Disposition: attachment; filename*=UTF-8''%E6%B7%B7%E9%9F%B3-1.json\r\n"));
        assertEquals(bytes, body(dl));
        assertEquals("404", status(get("/_dl/1-none.json")));

        try (RandomAccessFile big = new RandomAccessFile(new File(files, "dl/2-big.bin"), "rw")) {
            big.setLength(400 << 20);           // as large as /_save takes, more than half the heap
        }
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write("GET /_dl/2-big.bin HTTP/1.1\r\n\r\n".getBytes(ISO_8859_1));
            assertTrue(s.getInputStream().transferTo(OutputStream.nullOutputStream()) > 400 << 20);
        }
    }

    @Test
    public void saveKeepsTheNewestEight() throws Exception {
        for (int i = 0; i < 9; i++) {
            save("mix" + i + ".json", "{}");
            Thread.sleep(2);
        }
        List<String> kept = list("dl");
        assertEquals(8, kept.size());
        assertTrue(kept.get(0).endsWith("-mix1.json"));
    }

    @Test
    public void saveRefusesUnknownOrHugeLengthsAndDropsCutBodies() throws Exception {
        assertEquals("413", status(call("POST /_save?name=a HTTP/1.1\r\n\r\n{}")));
        assertEquals("413", status(call("POST /_save?name=a HTTP/1.1\r\nContent-Length: 419430401\r\n\r\n")));
        assertEquals("500", status(call("POST /_save?name=a HTTP/1.1\r\nContent-Length: 100\r\n\r\nshort")));
        assertEquals(List.of(), list("dl"));
    }

    @Test
    public void downloadGoesToDownloadManagerElseToTheBrowser() throws Exception {
        String url = "http://127.0.0.1:" + port + "/_dl/1-u.apk";
        shadowOf(web).getDownloadListener().onDownloadStart(url, "ua",
                "attachment; filename*=UTF-8''NoiseMix%202.apk", "application/octet-stream", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request req = dm.getRequest(0);
        assertEquals(url, shadowOf(req).getUri().toString());
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Download/NoiseMix 2.apk"));
        assertEquals("application/vnd.android.package-archive", shadowOf(req).getMimeType());
        assertEquals("开始下载更新，完成见通知栏", ShadowToast.getTextOfLatestToast());

        shadowOf(web).getDownloadListener().onDownloadStart("ftp://h/mix.json", "ua", null, "", 2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ftp://h/mix.json", view.getDataString());
    }

    @Test
    public void pickNamePrefersFilenameStarThenFilenameThenTheUrl() {
        assertEquals("混音 1.json", MainActivity.pickName("http://h/x",
                "attachment; filename=\"plain.json\"; filename*=UTF-8''%E6%B7%B7%E9%9F%B3%201.json"));
        assertEquals("plain;1.json", MainActivity.pickName("http://h/x", "Attachment; FILENAME=\"plain;1.json\""));
        assertEquals("a b.apk", MainActivity.pickName("http://h/x/a%20b.apk?v=2", "inline"));
        assertEquals("NoiseMix.apk", MainActivity.pickName("http://h/", null));
    }

    @Test
    public void linksAwayFrom127OpenInTheBrowser() {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/a")));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request("http://127.0.0.1:" + port + "/index.html")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    private static final WebChromeClient.FileChooserParams PARAMS = new WebChromeClient.FileChooserParams() {
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/json"); }
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"application/json"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
    };

    /** Robolectric's WebView has no provider to parse a chooser's result; this one gives the picked Uri. */
    private static void webViewProvider(boolean on) throws Exception {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (p, m, a) -> (int) a[0] == Activity.RESULT_OK ? new Uri[] {((Intent) a[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, a) -> m.getName().equals("getStatics") ? statics : null);
        Field f = WebViewFactory.class.getDeclaredField("sProviderInstance");
        f.setAccessible(true);
        f.set(null, on ? provider : null);
    }

    @Test
    public void fileChooserAnswersEachCallbackOnce() throws Exception {
        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(web, uris -> answers.add("first " + Arrays.toString(uris)), PARAMS));
        assertTrue(chrome.onShowFileChooser(web, uris -> answers.add("second " + Arrays.toString(uris)), PARAMS));
        assertEquals(List.of("first null"), answers);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(42, started.requestCode);
        Intent chooser = started.intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        webViewProvider(true);
        try {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/mix.json")));
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/2.json")));
        } finally {
            webViewProvider(false);
        }
        assertEquals(List.of("first null", "second [content://f/mix.json]"), answers);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, uris -> answers.add("third"), PARAMS));
        assertEquals(2, answers.size());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageStateDrivesTheMediaSessionAndItsControlsClickPlay() throws Exception {
        MainActivity.MediaBridge media = (MainActivity.MediaBridge) shadowOf(web).getJavascriptInterface("AndroidMedia");
        MediaSession session = field(activity, "mSession");
        ShadowAudioManager am = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        media.setState(true);
        assertTrue(session.isActive());
        PlaybackState state = field(session, "mPlaybackState");
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        assertEquals(PlaybackState.ACTION_PLAY_PAUSE, state.getActions() & PlaybackState.ACTION_PLAY_PAUSE);
        AudioManager.OnAudioFocusChangeListener focus = am.getLastAudioFocusRequest().listener;

        MediaSession.Callback controls = field(field(session, "mCallback"), "mCallback");
        controls.onPause();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("charCodeAt(0)===9834){var b=document.getElementById('btn-play')"));
        controls.onPlay();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("charCodeAt(0)!==9834)"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("!==9834"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("===9834"));

        media.setState(false);
        assertFalse(session.isActive());
        assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) field(session, "mPlaybackState")).getState());
        assertEquals(focus, am.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void wakeBridgeSetsAndClearsKeepScreenOn() {
        MainActivity.WakeBridge wake = (MainActivity.WakeBridge) shadowOf(web).getJavascriptInterface("AndroidWake");
        wake.set(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        wake.set(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void closeStopsTheServer() {
        controller.pause().stop().destroy();
        controller = null;
        assertThrows(ConnectException.class, () -> get("/player.html"));
    }
}
