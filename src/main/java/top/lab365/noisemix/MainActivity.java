/*
 * Serves the bundled web player from a loopback HTTP server and shows it in a full-screen WebView.
 * onCreate starts Srv on its own thread first, then sets up the WebView, the two JavaScript
 * bridges and the media session, and loads the page only after Srv.port() has waited for a bound
 * port. The page reports its play state through the media bridge, which drives the MediaSession
 * and audio focus. Lock-screen buttons and focus loss go back to the page as script that clicks
 * its play button. Srv answers each connection on a fresh thread: it serves assets, fetches and
 * caches audio files on demand, and stores POSTed bodies that it later serves back as attachments.
 */
package top.lab365.noisemix;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

// 本地服务器托管 assets/www，WebView 指向 127.0.0.1；音频按需下载并缓存到 files/audio/。
public class MainActivity extends Activity {

    /**
     * Set in onCreate; onBackPressed, onDestroy and toggleSitePlaying check it for null before
     * use.
     */
    private WebView web;
    private Srv server;
    /**
     * At most one pending file-chooser callback is held, and it is cleared as soon as it is
     * answered, so no request gets two answers.
     */
    private ValueCallback<Uri[]> mFileCb;
    /**
     * Left null when setupMediaSession fails; every later use checks for null, so media controls
     * are simply absent then.
     */
    private MediaSession mSession;
    private AudioManager mAm;
    /**
     * The last play state pushed to the session, read and written only inside the UI-thread
     * runnable of setMediaPlaying so repeated reports of one state are skipped.
     */
    private boolean mMediaActive = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A window feature must be requested before setContentView, which is why this comes
        // straight after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Started before the WebView is built, so binding the port overlaps the rest of setup;
        // server.port() at the end blocks until the port is known.
        server = new Srv(getAssets(), getFilesDir());
        server.start();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start audio without a tap, including when play is triggered by script from
        // toggleSitePlaying.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Page script reaches this as window.AndroidWake; its set method toggles keep-screen-on.
        web.addJavascriptInterface(new WakeBridge(), "AndroidWake");
        // 锁屏/通知栏媒体会话桥
        web.addJavascriptInterface(new MediaBridge(), "AndroidMedia");
        setupMediaSession();
        // Hardware volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        web.setWebViewClient(new WebViewClient() {
            // 外部链接交给系统浏览器打开
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // Any URL that contains the loopback address stays in the WebView. Every other URL
                // goes to an ACTION_VIEW intent, and returning true cancels the in-WebView load
                // even when no app accepts the intent.
                if (u.contains("127.0.0.1")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignore) {}
                return true;
            }
        });
        setContentView(web);

        // 下载交给系统下载管理器：存入 Download 目录并在通知栏显示
        web.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String ua, String contentDisposition,
                                        String mime, long len) {
                try {
                    String name = pickName(url, contentDisposition);
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    // APK 强制走 android 包 MIME，安装器才能正常接手
                    if (name.endsWith(".apk")) {
                        req.setMimeType("application/vnd.android.package-archive");
                    } else if (mime != null && mime.length() > 0) {
                        req.setMimeType(mime);
                    }
                    // The finished download stays listed in the notification shade, and the file
                    // lands in the public Downloads folder under the name chosen above.
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    dm.enqueue(req);
                    Toast.makeText(MainActivity.this,
                            name.endsWith(".apk") ? "开始下载更新，完成见通知栏" : "开始下载 " + name + "，完成见通知栏",
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // 下载管理器不可用时兜底：交给系统浏览器直接打开该链接
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
                }
            }
        });
        // 文件上传：交给系统文件选择器
        setupFileChooser();
        // port() may block here for up to eight seconds while Srv binds; if nothing binds in time,
        // the URL uses the first candidate port anyway.
        web.loadUrl("http://127.0.0.1:" + server.port() + "/player.html");
    }

    // ---- 文件上传（<input type=file>）----
    private void setupFileChooser() {
        // This is the only WebChromeClient installed, so it also serves as the WebView's chrome
        // client for everything else.
        web.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb,
                                             FileChooserParams p) {
                // A chooser still pending from an earlier call is answered with null first;
                // otherwise that earlier request would never complete.
                if (mFileCb != null) { try { mFileCb.onReceiveValue(null); } catch (Exception e) {} }
                mFileCb = cb;
                Intent i;
                // If createIntent throws, the fallback asks for any MIME type.
                try { i = p.createIntent(); } catch (Exception ignore) {
                    i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*");
                }
                i.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // 42 is the request code that onActivityResult matches.
                    startActivityForResult(Intent.createChooser(i, "选择文件"), 42);
                    return true;
                } catch (Exception e) {
                    // Returning false tells WebView that no chooser was shown, so it falls back to
                    // its default handling, and the stored callback is dropped.
                    mFileCb = null; return false;
                }
            }
        });
    }
    /**
     * The field is cleared before the callback runs, so a new chooser opened from inside the
     * callback is not wiped. If parseResult throws, null is delivered, which WebView takes as a
     * cancelled pick.
     */
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == 42 && mFileCb != null) {
            ValueCallback<Uri[]> cb = mFileCb;
            mFileCb = null;
            Uri[] results = null;
            try { results = WebChromeClient.FileChooserParams.parseResult(res, data); } catch (Exception ignore) {}
            cb.onReceiveValue(results);
            return;
        }
        // Other request codes, and code 42 with no pending callback, get the default handling.
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onBackPressed() {
        // 能后退时先在 WebView 内后退，别直接退出 APP
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    // 从响应头 / URL 路径选一个像样的文件名（中文经 filename* 的 RFC 5987 百分号编码解出来）
    static String pickName(String url, String cd) {
        // The first non-empty result wins. The filename* parameter is tried first, then the plain
        // filename parameter, then the last URL path segment, and a fixed .apk name is the last
        // resort.
        try {
            if (cd != null) {
                String l = cd.toLowerCase();
                int i = l.indexOf("filename*=");
                if (i >= 0) {
                    // The text after filename*= is cut at ';', quotes are stripped, and the part
                    // after '' is percent-decoded: filename*=UTF-8''a%20b.txt gives a b.txt.
                    String v = cd.substring(i + 10);
                    int semi = v.indexOf(';');
                    if (semi >= 0) v = v.substring(0, semi);
                    v = v.trim().replace("\"", "");
                    int q = v.indexOf("''");                 // charset''encoded-name
                    if (q >= 0) v = v.substring(q + 2);
                    // A malformed escape throws here, and the outer catch then skips the plain
                    // filename= check too, going straight to the URL path.
                    String d = URLDecoder.decode(v, "UTF-8");
                    if (!d.isEmpty()) return d;
                }
                i = l.indexOf("filename=");
                if (i >= 0) {
                    String v = cd.substring(i + 9).trim();
                    // A quoted value ends at the next quote, so filename="a;b.txt" keeps a;b.txt;
                    // an unquoted value ends at the first ';'.
                    if (v.startsWith("\"")) {
                        v = v.substring(1); int e = v.indexOf('"'); if (e >= 0) v = v.substring(0, e);
                    } else {
                        int semi = v.indexOf(';'); if (semi >= 0) v = v.substring(0, semi);
                    }
                    if (!v.isEmpty()) return v;
                }
            }
        } catch (Exception ignore) {}
        try {
            // Takes everything after the last '/' and drops any query, so .../get/app%20v2.apk?x=1
            // gives app v2.apk; a URL ending in '/' yields an empty name and falls through.
            String tail = url.substring(url.lastIndexOf('/') + 1);
            int q = tail.indexOf('?'); if (q >= 0) tail = tail.substring(0, q);
            String d = URLDecoder.decode(tail, "UTF-8");
            if (!d.isEmpty()) return d;
        } catch (Exception ignore) {}
        return "NoiseMix.apk";
    }

    @Override
    protected void onDestroy() {
        // Each release sits in its own guard, so a failure in one still lets the server and the
        // WebView be torn down.
        try { if (mSession != null) { mSession.setActive(false); mSession.release(); } } catch (Exception ignore) {}
        try { if (mAm != null) mAm.abandonAudioFocus(mAfL); } catch (Exception ignore) {}
        // Closing the socket makes the blocked accept() throw; with stop set, the accept loop then
        // exits.
        if (server != null) server.shutdown();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ====== 锁屏/通知栏 媒体会话 ======
    // 失去音频焦点时暂停页面播放
    private final AudioManager.OnAudioFocusChangeListener mAfL = new AudioManager.OnAudioFocusChangeListener() {
        // Only a full or transient loss pauses playback. A can-duck loss and a later regain are
        // ignored, so playback is not resumed on its own.
        public void onAudioFocusChange(int f) {
            if (f == AudioManager.AUDIOFOCUS_LOSS || f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                toggleSitePlaying(true);
        }
    };
    /**
     * Any exception leaves mSession null, which turns setMediaPlaying into a no-op while the page
     * itself keeps working.
     */
    private void setupMediaSession() {
        try {
            mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mSession = new MediaSession(this, "NoiseMix");
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Play clicks the page button only when the page is not already playing; pause and
            // stop click it only when it is. Both work through the same toggle button.
            mSession.setCallback(new MediaSession.Callback() {
                public void onPlay() { toggleSitePlaying(false); }
                public void onPause() { toggleSitePlaying(true); }
                public void onStop() { toggleSitePlaying(true); }
            });
            // The media-button broadcast is explicit to this package and wrapped in an immutable
            // PendingIntent.
            Intent mb = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mb.setPackage(getPackageName());
            mSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, mb,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) { mSession = null; }
    }
    // 通过点击页面自己的播放按钮切换播放状态
    private void toggleSitePlaying(boolean wantPause) {
        if (web == null) return;
        // 页面标题以 ♪ 开头表示正在播放
        String cond = "(document.title||'').charCodeAt(0)" + (wantPause ? "===9834" : "!==9834");
        // The result is discarded; the script only clicks the button, and any state change happens
        // inside the page.
        web.evaluateJavascript("(function(){try{if(" + cond + "){var b=document.getElementById('btn-play');if(b)b.click();}}catch(e){}})();", null);
    }
    private void setMediaPlaying(final boolean playing) {
        // JavascriptInterface calls arrive on a background thread, so all session and focus work
        // is posted to the UI thread.
        runOnUiThread(new Runnable() { public void run() {
            // Reports of an unchanged state are ignored: the sequence true, true, false requests
            // focus once and abandons it once.
            if (mSession == null || playing == mMediaActive) return;
            mMediaActive = playing;
            try {
                // AUDIOFOCUS_GAIN asks for focus of unknown length, so mAfL is told of every later
                // loss until focus is abandoned.
                if (playing) {
                    // 申请长期音频焦点
                    if (mAm != null) mAm.requestAudioFocus(mAfL, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    // The same fixed title and artist are shown for every mix; no per-sound
                    // metadata is set.
                    MediaMetadata md = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, "白噪音混音台 NoiseMix")
                            .putString(MediaMetadata.METADATA_KEY_ARTIST, "DemoLab · 白噪音")
                            .build();
                    mSession.setMetadata(md);
                    mSession.setActive(true);
                    // Speed 1 with the current elapsedRealtime stamp marks the position as
                    // advancing, and the action mask lets the system offer play, pause and stop.
                    mSession.setPlaybackState(new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY
                                    | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
                            .setState(PlaybackState.STATE_PLAYING, SystemClock.elapsedRealtime(), 1f)
                            .build());
                } else {
                    // STATE_STOPPED with speed 0 freezes the position before the session is
                    // deactivated and focus is given up.
                    mSession.setPlaybackState(new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY
                                    | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
                            .setState(PlaybackState.STATE_STOPPED, SystemClock.elapsedRealtime(), 0f)
                            .build());
                    mSession.setActive(false);
                    // 停止后释放音频焦点
                    if (mAm != null) mAm.abandonAudioFocus(mAfL);
                }
            } catch (Exception ignore) {}
        }});
    }

    // JS 桥：网页经此告诉原生"是否保持常亮"
    class WakeBridge {
        /**
         * Window flags must change on the UI thread, hence the post; true keeps the screen on
         * while this window is shown.
         */
        @JavascriptInterface public void set(final boolean on) {
            runOnUiThread(new Runnable() { public void run() {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }
    }

    class MediaBridge {
        /**
         * The flag passes straight to setMediaPlaying, which does the thread hop and skips
         * unchanged states.
         */
        @JavascriptInterface public void setState(boolean playing) { setMediaPlaying(playing); }
    }

    // ===== 极简本地 HTTP：assets/www → 内置路由，/assets/audio/* → 远端音源按需拉取缓存 =====
    static class Srv extends Thread {
        private final AssetManager am;
        /**
         * Holds one file per audio name, the version marker, and transient .tmp files while
         * downloads run.
         */
        private final File cacheDir;
        /**
         * Uploaded files are kept here with a millisecond prefix, and at most eight remain after
         * each save.
         */
        private final File dlDir;               // POST /_save 保存的文件
        /**
         * Written by shutdown on the UI thread and read by the accept loop on the server thread.
         */
        private volatile boolean stop = false;
        private ServerSocket ss;
        /**
         * Stays -1 until a socket binds; volatile so port() on the UI thread sees the value the
         * server thread writes.
         */
        private volatile int port = -1;

        Srv(AssetManager a, File filesDir) {
            this.am = a;
            // Audio goes in files/audio and uploads in files/dl, both under the app's private
            // files folder.
            this.cacheDir = new File(filesDir, "audio");
            this.dlDir = new File(filesDir, "dl");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // 无标记文件时一次性清空旧缓存，之后写入标记
            File marker = new File(cacheDir, ".cache-v2");
            // The first start with no marker deletes every file in the cache folder and then
            // writes the marker; later starts find it and keep the cache.
            if (!marker.isFile()) {
                File[] ex = cacheDir.listFiles();
                if (ex != null) for (File f : ex) f.delete();
                // If the marker cannot be created, the wipe repeats on the next start.
                try { new FileOutputStream(marker).close(); } catch (Exception ignore) {}
            }
        }

        int port() {
            // 最多等 8 秒让服务器绑定端口，否则回落默认端口
            long deadline = System.currentTimeMillis() + 8000;
            // Polls every 50 ms; an interrupt of the calling thread ends the wait early.
            while (port < 0 && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
            // Returns 41730 when nothing bound in time, so the page URL points at the first
            // candidate even though Srv may not be listening there.
            return port > 0 ? port : 41730;
        }

        public void run() {
            // 逐个尝试固定端口，最后交给系统分配
            int[] tryPorts = {41730, 41731, 41732, 41740, 41755, 0};
            for (int p : tryPorts) {
                try {
                    // Bound to the loopback address only, with a backlog of 16 pending
                    // connections.
                    ss = new ServerSocket(p, 16, InetAddress.getByName("127.0.0.1"));
                    port = ss.getLocalPort();
                    break;
                } catch (Exception e) {
                    try { if (ss != null) ss.close(); } catch (Exception ignore) {}
                }
            }
            // If no port bound, the thread ends here and port stays -1, so port() waits out its
            // full deadline.
            if (port < 0) return;
            while (!stop) {
                try {
                    // Each connection gets its own thread, so a slow audio fetch does not hold up
                    // other requests.
                    final Socket c = ss.accept();
                    new Thread(new Runnable() { public void run() {
                        try { handle(c); } catch (Exception e) { }
                    }}).start();
                } catch (Exception e) { }
            }
            // Reached only after shutdown sets stop; closing again after shutdown's own close is
            // harmless.
            try { ss.close(); } catch (Exception e) { }
        }

        void shutdown() { stop = true; try { if (ss != null) ss.close(); } catch (Exception e) {} }

        private void handle(Socket c) throws Exception {
            try {
                InputStream in = c.getInputStream();
                // ISO-8859-1 maps each byte to exactly one char, so this same reader can carry a
                // binary POST body to handleSave unchanged, and char counts equal byte counts.
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                String rl = br.readLine();
                int clen = -1;                  // POST 落盘需要 Content-Length
                String l;
                // All headers are read up to the blank line. Only the first Content-Length is
                // kept, so a repeated header is ignored.
                while ((l = br.readLine()) != null && !l.isEmpty()) {
                    if (clen < 0 && l.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        // A value that is not a number leaves clen at -1, which handleSave refuses
                        // with 413.
                        try { clen = Integer.parseInt(l.substring(15).trim()); } catch (Exception ignore) {}
                    }
                }
                if (rl == null || rl.isEmpty()) { c.close(); return; }
                // The request line is split on single spaces: GET /a.html HTTP/1.1 gives the
                // method, the target and the version.
                String[] parts = rl.split(" ");
                if (parts.length < 2) { c.close(); return; }
                OutputStream os = c.getOutputStream();
                if (parts[0].equals("POST") && parts[1].startsWith("/_save")) {
                    // handleSave writes its own response; the finally block below still closes the
                    // socket.
                    handleSave(br, os, parts[1], clen); return;   // 保存上传的文件
                }
                if (!parts[0].equals("GET")) { c.close(); return; }   // 其余方法直接断开
                String path = parts[1];
                int q = path.indexOf('?');
                if (q >= 0) path = path.substring(0, q);
                // Decoding happens after the query is dropped, and URLDecoder also turns '+' into
                // a space. The '..' check that follows runs on the decoded path, so a
                // percent-encoded '..' is refused too.
                path = URLDecoder.decode(path, "UTF-8");
                // '/' maps to index.html, while the WebView itself opens player.html.
                if (path.equals("/")) path = "/index.html";

                // 拦截路径穿越
                if (path.contains("..")) { c.close(); return; }

                byte[] body;
                // The /_dl and /_clearcache routes write their own responses; the audio and asset
                // branches only produce a body for the shared 200/404 code below.
                if (path.startsWith("/_dl/")) { sendDl(os, path); return; }
                if (path.equals("/_clearcache")) { clearCache(os); return; }
                if (path.startsWith("/assets/audio/")) {
                    // /assets/audio/rain.mp3 asks cachedAudio for rain.mp3, which may block this
                    // handler thread on a network fetch.
                    body = cachedAudio(path.substring("/assets/audio/".length()));
                } else {
                    // Any other path is looked up under the www asset folder: /player.html reads
                    // www/player.html.
                    body = readAsset("www" + path);
                }

                if (body == null) {
                    byte[] nf = "not found".getBytes("UTF-8");
                    os.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain; charset=utf-8\r\n"
                            + "Content-Length: " + nf.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    os.write(nf);
                } else {
                    String mime = mime(path);
                    // The whole body is in memory, so Content-Length is exact. Every response
                    // closes the connection, so no keep-alive handling is needed.
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mime + "\r\nContent-Length: "
                            + body.length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    os.write(body);
                }
                os.flush();
            } finally {
                c.close();
            }
        }

        /* POST /_save?name=X：流式落盘到 dlDir，回纯文本 "/_dl/<safe>"；最多留 8 份 */
        private void handleSave(BufferedReader br, OutputStream os, String path, int len) {
            try {
                String name = "";
                int q = path.indexOf('?');
                // If name= appears more than once, the last one wins; a pair with no '=' or an
                // empty key is skipped.
                if (q >= 0) for (String kv : path.substring(q + 1).split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0 && kv.substring(0, e).equals("name"))
                        name = URLDecoder.decode(kv.substring(e + 1), "UTF-8");
                }
                // Prefixing '/' and calling getName drops any directory part, and every char
                // outside letters, digits, '.', '_', '-' and the common CJK ideograph range
                // becomes '-': ../x/a b.txt becomes a-b.txt.
                name = new File("/" + name).getName().replaceAll("[^A-Za-z0-9._一-龥\\-]", "-");
                if (name.isEmpty()) name = "download.bin";
                // A missing length (-1) or one above 400 MiB is refused with 413 before anything
                // is written.
                if (len < 0 || len > 400 * 1024 * 1024) { status(os, 413); return; }
                if (!dlDir.exists()) dlDir.mkdirs();
                // The millisecond prefix keeps names apart between saves, and sorting by name
                // matches save order as long as the prefixes have the same digit count.
                String safe = System.currentTimeMillis() + "-" + name;
                File out = new File(dlDir, safe);
                FileOutputStream fo = new FileOutputStream(out);
                try {
                    char[] buf = new char[65536]; int r;
                    // Each read is capped at the bytes still owed, so nothing past the body is
                    // consumed; converting through ISO-8859-1 restores the original bytes.
                    while (len > 0 && (r = br.read(buf, 0, Math.min(buf.length, len))) > 0) {
                        fo.write(new String(buf, 0, r).getBytes("ISO-8859-1"));
                        len -= r;
                    }
                } finally { fo.close(); }
                // If the stream ends early, len stays positive, so the partial file is removed and
                // 500 is returned.
                if (len > 0) { out.delete(); status(os, 500); return; }   // 客户端中断→清残
                File[] ls = dlDir.listFiles();
                // File sorts by path, which inside one folder is the millisecond prefix; with 10
                // files, the two oldest are deleted.
                if (ls != null && ls.length > 8) {          // 按名排（时间戳前缀=按时间），留新的
                    Arrays.sort(ls);
                    for (int i = 0; i < ls.length - 8; i++) ls[i].delete();
                }
                // The stored name is URL-encoded so the client can request the returned path from
                // /_dl as it is.
                byte[] body = ("/_dl/" + URLEncoder.encode(safe, "UTF-8"))
                        .getBytes("UTF-8");
                os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n"
                        + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes("UTF-8"));
                os.write(body); os.flush();
            } catch (Exception e) {
                // Any exception here, including a failed directory or file write, answers 500
                // instead of the text path.
                try { status(os, 500); } catch (Exception ignore) {}
            }
        }

        /* GET /_dl/<name>：读落盘文件回传 */
        private void sendDl(OutputStream os, String path) throws Exception {
            // Only the final segment of the requested name is looked up, and always inside dlDir.
            String name = path.substring("/_dl/".length());
            File f = new File("/" + name);                  // 只认 dlDir 下的文件名
            f = new File(dlDir, f.getName());
            if (!f.isFile()) { status(os, 404); return; }
            String storedName = f.getName();
            int dash = storedName.indexOf('-');
            // The shown name drops everything up to the first '-', which is the millisecond
            // prefix: <millis>-a-b.txt is offered as a-b.txt.
            String show = dash > 0 ? storedName.substring(dash + 1) : storedName;
            // URLEncoder writes spaces as '+', so they become %20 to give the percent form that
            // pickName decodes from filename*.
            String fn = URLEncoder.encode(show, "UTF-8").replace("+", "%20");
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mime(show)
                    + "\r\nContent-Disposition: attachment; filename*=UTF-8''" + fn
                    + "\r\nContent-Length: " + f.length()
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            // The file is copied in chunks, so a large saved file is never held in memory whole.
            FileInputStream fi = new FileInputStream(f);
            try {
                byte[] b = new byte[65536]; int r;
                while ((r = fi.read(b)) != -1) os.write(b, 0, r);
            } finally { fi.close(); }
            os.flush();
        }

        /* GET /_clearcache：删 cacheDir 里的全部音缓（保留版本标记），回 {"cleared":N,"bytes":M} */
        private void clearCache(OutputStream os) throws Exception {
            // Sizes are read before deleting, since length reports 0 once a file is gone; only
            // deletes that succeed are counted, and in-progress .tmp files count as well.
            File[] ls = cacheDir.listFiles();
            int cleared = 0; long bytes = 0;
            if (ls != null) for (File f : ls) {
                if (f.getName().equals(".cache-v2")) continue;
                long sz = f.length();
                if (f.delete()) { cleared++; bytes += sz; }
            }
            // Two deleted files totalling 5120 bytes give {"cleared":2,"bytes":5120}.
            byte[] body = ("{\"cleared\":" + cleared + ",\"bytes\":" + bytes + "}").getBytes("UTF-8");
            os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nCache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            os.write(body); os.flush();
        }

        /* 本地缓存命中且读全才返回；否则从远端下载，完整下载后写入缓存再返回。
         * 网络失败最多尝试两次。 */
        private byte[] cachedAudio(String rel) {
            // Only a flat name made of letters, digits, '.', '_' and '-' is accepted; anything
            // else returns null, which becomes a 404.
            String name = new File("/" + rel).getName();
            if (name.isEmpty() || !name.matches("[A-Za-z0-9._\\-]+")) return null;
            File f = new File(cacheDir, name);
            // A zero-length file counts as a miss and is fetched again.
            if (f.isFile() && f.length() > 0) {         // 本地命中：读全量→回 200
                try {
                    // If fewer bytes arrive than the file length, the hit is dropped and the
                    // download below runs instead.
                    int len = (int) f.length(); byte[] all = new byte[len];
                    FileInputStream fi = new FileInputStream(f); int off = 0;
                    try { int r; while (off < len && (r = fi.read(all, off, len - off)) > 0) off += r; } finally { fi.close(); }
                    if (off == len) return all;
                } catch (Exception ignore) {}
            }
            for (int attempt = 0; attempt < 2; attempt++) {
                // The temp name carries the handler thread's id, so two handlers fetching the same
                // sound at once write separate files, and each finished download replaces the
                // cache file.
                File tmp = new File(cacheDir, name + ".tmp" + Thread.currentThread().getId());
                HttpURLConnection hc = null;
                try {
                    // The base URL comes from the noisemix.audio system property, or a built-in
                    // default, with the checked name appended.
                    URL u = new URL(System.getProperty("noisemix.audio", "https://audio-cdn.example/assets/audio/") + name);
                    hc = (HttpURLConnection) u.openConnection();
                    // Allows 15 s to connect and 60 s between reads before an attempt fails.
                    hc.setConnectTimeout(15000); hc.setReadTimeout(60000);
                    hc.setRequestProperty("User-Agent", "NoiseMixApp/1.4");
                    // Any status other than 200 counts as a failed attempt, and the temp file is
                    // removed below.
                    if (hc.getResponseCode() == 200) {
                        long exp = hc.getContentLengthLong();
                        InputStream ins = hc.getInputStream();
                        FileOutputStream fo = new FileOutputStream(tmp);
                        ByteArrayOutputStream bodyCopy = new ByteArrayOutputStream();
                        byte[] b = new byte[65536]; int r; long total = 0;
                        try { while ((r = ins.read(b)) != -1) { fo.write(b, 0, r); bodyCopy.write(b, 0, r);total += r; }
                        fo.flush(); } finally { fo.close(); ins.close(); }
                        // Accepted only if the byte count matches a known Content-Length, or if no
                        // length was sent and at least one byte arrived. With exp 1000 and total
                        // 800 after a dropped link, the temp file is deleted and the fetch
                        // retried.
                        if ((exp > 0 && total == exp) || (exp <= 0 && total > 0)) {       // 整体读完
                            // The old cache file is removed first, because renameTo onto an
                            // existing file can fail on some file systems.
                            if (f.exists()) f.delete();
                            // The whole body is also held in bodyCopy, so the cache file can be
                            // rewritten from memory and the response never depends on the file.
                            if (!tmp.renameTo(f)) {          // 重命名失败 → 直接写入内存中的副本
                                FileOutputStream fo2 = new FileOutputStream(f); fo2.write(bodyCopy.toByteArray()); fo2.close();
                                tmp.delete();
                            }
                            return bodyCopy.toByteArray();
                        }
                    }
                    tmp.delete();
                } catch (Exception e) { tmp.delete(); }
                finally { if (hc != null) hc.disconnect(); }
                // Waits 700 ms after each failed attempt, including the last one before null is
                // returned; an interrupt stops the retries.
                try { Thread.sleep(700); } catch (InterruptedException e) { break; }
            }
            return null;
        }

        /**
         * A path missing from the assets throws from open and comes back as null, which handle
         * turns into a 404.
         */
        private byte[] readAsset(String assetPath) {
            InputStream in = null;
            try {
                in = am.open(assetPath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[65536]; int r;
                while ((r = in.read(b)) != -1) bos.write(b, 0, r);
                return bos.toByteArray();
            } catch (Exception e) {
                return null;
            } finally {
                if (in != null) try { in.close(); } catch (Exception e) {}
            }
        }

        /**
         * Every code gets the same reason phrase and an empty body; callers use 404, 413 and 500.
         */
        private static void status(OutputStream os, int code) throws Exception {
            os.write(("HTTP/1.1 " + code + " Err\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes("UTF-8"));
            os.flush();
        }

        /**
         * Matching is on the lower-cased suffix, so .MP3 and .mp3 both give audio/mpeg, and any
         * unknown suffix gives application/octet-stream. It is used for asset paths and for saved
         * file names.
         */
        static String mime(String p) {
            p = p.toLowerCase();
            if (p.endsWith(".html")) return "text/html; charset=utf-8";
            if (p.endsWith(".js")) return "text/javascript; charset=utf-8";
            if (p.endsWith(".css")) return "text/css; charset=utf-8";
            if (p.endsWith(".json")) return "application/json; charset=utf-8";
            if (p.endsWith(".webmanifest")) return "application/manifest+json";
            if (p.endsWith(".svg")) return "image/svg+xml";
            if (p.endsWith(".png")) return "image/png";
            if (p.endsWith(".ico")) return "image/x-icon";
            if (p.endsWith(".mp3")) return "audio/mpeg";
            if (p.endsWith(".wav")) return "audio/wav";
            if (p.endsWith(".webm")) return "audio/webm";
            if (p.endsWith(".xml")) return "application/xml";
            return "application/octet-stream";
        }
    }
}
