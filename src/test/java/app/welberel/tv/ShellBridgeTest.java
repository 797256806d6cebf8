package app.welberel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShellBridgeTest {

    @Test
    public void shellInfoNamesTheShellVersionAndFeatures() {
        JSONObject info = Page.json(new Page().shell.getShellInfo());
        assertEquals("android", info.optString("shell"));
        assertEquals(ShellBridge.SHELL_VERSION, info.optInt("shellVersion"));
        String features = info.optJSONArray("features").toString();
        assertTrue(features.contains("\"nativeplayer\"") && features.contains("\"dynamics\""));
        assertFalse(features.contains("\"lite\""));
    }

    @Test
    public void audioSupportListsDecodersOnceAndTheSinkPassthrough() {
        addCodec("c2.aac.decoder", "audio/mp4a-latm", false);
        addCodec("c2.other.aac.decoder", "audio/MP4A-LATM", false);
        addCodec("c2.aac.encoder", "audio/flac", true);
        addCodec("c2.avc.decoder", "video/avc", false);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8)
                .putExtra(AudioManager.EXTRA_ENCODINGS,
                        new int[] {AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3}));

        JSONObject support = Page.json(new Page().shell.audioSupport());
        assertTrue(support.optBoolean("ok"));
        assertEquals("[\"audio\\/mp4a-latm\"]", support.optJSONArray("decoders").toString());
        assertEquals("[\"audio\\/ac3\",\"audio\\/eac3\"]", support.optJSONArray("passthrough").toString());
        assertEquals(8, support.optInt("maxChannels"));
    }

    @Test
    public void openStartsTheBestTargetAndTellsThePage() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(pm, "com.netflix.ninja");
        String title = "nflx://www.netflix.com/title/80100172";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(title))
                .setPackage("com.netflix.ninja"), activity("com.netflix.ninja"));
        install(pm, "com.plexapp.android");
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.plexapp.android"), activity("com.plexapp.android"));
        String watch = "https://www.youtube.com/watch?v=abc";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(watch)), activity("org.browser"));
        Page page = new Page();

        assertEquals("app", page.shell.open("{\"provider\":\"netflix\",\"url\":\"" + title + "\"}"));
        assertEquals("{\"type\":\"open-result\",\"provider\":\"netflix\",\"result\":\"app\"}",
                Page.event(ShellBridge.EVENT_SHELL, null).toString());
        assertEquals("com.netflix.ninja", shadowOf(app).getNextStartedActivity().getPackage());
        Page.idle();
        PageWebView.take();

        assertEquals("app_home", page.shell.open("{\"provider\":\"Plex\",\"url\":\"plex://play/1\"}"));
        assertEquals("web", page.shell.open("{\"provider\":\"youtube\",\"url\":\"vnd.youtube:abc\",\"webUrl\":\"" + watch + "\"}"));
        assertEquals("unavailable", page.shell.open("{\"provider\":\"disney\",\"url\":\"disneyplus://x\"}"));
        assertEquals("bad_request", page.shell.open("{\"provider\":\"netflix\",\"url\":\"javascript:alert(1)\"}"));
        assertEquals("bad_request", page.shell.open("not json"));
        Page.idle();
        StringBuilder results = new StringBuilder();
        for (String[] event : PageWebView.take()) results.append(Page.json(event[1]).optString("result")).append(' ');
        assertEquals("app_home web unavailable bad_request ", results.toString());
    }

    @Test
    public void onlyTheAppsHostItsSubdomainsAndLanPagesMayUseTheBridge() {
        assertTrue(ShellBridge.isAllowedOrigin("https://app.flix-fix.com/"));
        assertTrue(ShellBridge.isAllowedOrigin("https://beta.flix-fix.com/x"));
        assertFalse(ShellBridge.isAllowedOrigin("https://evilflix-fix.com/"));
        assertFalse(ShellBridge.isAllowedOrigin("http://app.flix-fix.com/"));
        assertTrue(ShellBridge.isAllowedOrigin("http://192.168.1.5:8080/"));
        assertFalse(ShellBridge.isAllowedOrigin("http://10.example.org/"));

        Page page = new Page();
        assertTrue(Page.json(page.shell.audioSupport()).optBoolean("ok"));
        page.activity.currentPageUrl = "https://evil.example/";
        assertEquals("{\"ok\":false,\"reason\":\"denied\"}", page.shell.audioSupport());
        assertEquals("denied", page.shell.open("{\"provider\":\"netflix\"}"));
        assertEquals("{\"running\":false}", page.shell.getRemoteStatus());
    }

    @Test
    public void playerCallsAnswerWhyTheyAreRefused() {
        Page page = new Page();
        assertEquals(reason("bad-request"), page.shell.playNative("{"));
        assertEquals(reason("bad-url"), page.shell.playNative("{\"url\":\"ftp://host/movie\"}"));
        assertEquals(reason("bad-url"), page.shell.playNative("{\"url\":\"http://\"}"));
        assertEquals(reason("unsupported"), page.shell.nativeControl("{\"cmd\":\"maxVolume\"}"));
        assertEquals(reason("bad-cmd"), page.shell.nativeControl("{\"cmd\":\"explode\"}"));
        assertEquals(reason("bad-request"), page.shell.nativeControl("{\"cmd\":\"setNightTuning\",\"value\":3}"));
        assertEquals(reason("bad-url"), page.shell.nativeControl(
                "{\"cmd\":\"replaceSource\",\"value\":{\"url\":\"file:///sdcard/x\"}}"));
        assertEquals(reason("not-playing"), page.shell.nativeControl("{\"cmd\":\"pause\"}"));
        page.activity.currentPageUrl = "https://evil.example/";
        assertEquals(reason("denied"), page.shell.playNative("{\"url\":\"http://10.0.0.2/m\"}"));
        assertEquals(reason("denied"), page.shell.stopNative());
        assertEquals(reason("denied"), page.shell.nativeControl("{\"cmd\":\"pause\"}"));
    }

    @Test
    public void eventTextIsQuotedAsAJavaScriptLiteral() {
        assertEquals("'it\\'s \\\\ \\u00e9\\u000a<'", WebEvents.jsString("it's \\ é\n<"));
    }

    private static String reason(String why) {
        return "{\"ok\":false,\"reason\":\"" + why + "\"}";
    }

    private static void addCodec(String name, String mime, boolean encoder) {
        boolean audio = mime.startsWith("audio/");
        CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                .setMediaFormat(audio ? MediaFormat.createAudioFormat(mime, 48000, 2)
                        : MediaFormat.createVideoFormat(mime, 1920, 1080));
        if (!audio) caps.setColorFormats(new int[] {0x7f420888});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(caps.build()).build());
    }

    private static void install(ShadowPackageManager pm, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
    }

    private static ResolveInfo activity(String pkg) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = new ApplicationInfo();
        resolve.activityInfo.applicationInfo.packageName = pkg;
        return resolve;
    }
}
