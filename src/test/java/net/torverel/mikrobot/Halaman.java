package net.torverel.mikrobot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * Peran tuan rumah untuk uji dan contoh mulai: halaman web (mengirim panggilan lewat
 * "androidBridge" seperti halaman sungguhan, membaca window.Capacitor.fromNative) dan sistem
 * Android (menjalankan LayananPantau yang dinyalakan aplikasi).
 */
public final class Halaman {

    /** WebView Robolectric hanya menyimpan skrip terakhir; ini merekam semuanya. */
    @Implements(WebView.class)
    public static class ShadowWebViewRekam extends ShadowWebView {
        static final List<String> skrip = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String js, ValueCallback<String> balik) {
            skrip.add(js);
            super.evaluateJavascript(js, balik);
        }
    }

    private static final String AWALAN = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> kendali;
    final MainActivity aktivitas;
    private final MessageHandler jembatan;
    private final AtomicInteger nomor = new AtomicInteger();
    private ServiceController<LayananPantau> layanan;
    private int startId;

    private Halaman() {
        KeystoreUji.pasang();
        ShadowWebViewRekam.skrip.clear();
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        kendali = Robolectric.buildActivity(MainActivity.class).setup();
        aktivitas = kendali.get();
        WebView web = aktivitas.getBridge().getWebView();
        jembatan = (MessageHandler) ((ShadowWebView) shadowOf(web)).getJavascriptInterface("androidBridge");
        idle();
    }

    public static Halaman buka() {
        return new Halaman();
    }

    /** Kirim satu panggilan seperti halaman; kembalikan callbackId-nya. */
    public String kirim(String pluginId, String metode, JSONObject opsi) throws JSONException {
        String callbackId = "uji" + nomor.incrementAndGet();
        JSONObject pesan = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", metode)
                .put("options", opsi == null ? new JSONObject() : opsi);
        jembatan.postMessage(pesan.toString());
        return callbackId;
    }

    /** Panggil metode Mikrobot dan tunggu jawaban pertamanya (paling lama 20 detik). */
    public JSONObject panggil(String metode, JSONObject opsi) throws Exception {
        return tunggu(kirim("Mikrobot", metode, opsi), 1).get(0);
    }

    /** Tunggu sampai callbackId menerima sedikitnya {@code jumlah} jawaban. */
    public List<JSONObject> tunggu(String callbackId, int jumlah) throws Exception {
        long batas = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            List<JSONObject> hasil = jawaban(callbackId);
            if (hasil.size() >= jumlah) return hasil;
            if (System.currentTimeMillis() > batas) {
                throw new AssertionError("Tak ada jawaban untuk " + callbackId + ": " + hasil);
            }
            Thread.sleep(20);
        }
    }

    /** Semua jawaban (termasuk kabar pendengar) yang sudah diterima callbackId ini. */
    public static List<JSONObject> jawaban(String callbackId) throws JSONException {
        List<JSONObject> hasil = new ArrayList<>();
        for (JSONObject j : semuaJawaban()) {
            if (callbackId.equals(j.optString("callbackId"))) hasil.add(j);
        }
        return hasil;
    }

    public static List<JSONObject> semuaJawaban() throws JSONException {
        List<JSONObject> hasil = new ArrayList<>();
        for (String s : ShadowWebViewRekam.skrip) {
            if (s.startsWith(AWALAN)) hasil.add(new JSONObject(s.substring(AWALAN.length(), s.length() - 1)));
        }
        return hasil;
    }

    public static List<String> skrip() {
        return ShadowWebViewRekam.skrip;
    }

    /** Jalankan pekerjaan thread utama, lalu layanan yang dinyalakan/dihentikan aplikasi. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (!LayananPantau.class.getName().equals(i.getComponent().getClassName())) continue;
            if (layanan == null) layanan = Robolectric.buildService(LayananPantau.class, i).create();
            layanan.withIntent(i).startCommand(0, ++startId);
        }
        boolean berhenti = app.getNextStoppedService() != null;
        if (layanan != null && (berhenti || shadowOf(layanan.get()).isStoppedBySelf())) {
            layanan.destroy();
            layanan = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public LayananPantau layanan() {
        return layanan == null ? null : layanan.get();
    }
}
