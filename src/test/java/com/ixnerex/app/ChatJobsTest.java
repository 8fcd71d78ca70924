package com.ixnerex.app;

import static com.ixnerex.app.TestSupport.editWithHint;
import static com.ixnerex.app.TestSupport.latestDialogView;
import static com.ixnerex.app.TestSupport.latestToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixnerex.app.tutu.MsgCenter;
import com.ixnerex.app.tutu.TuTuChatActivity;
import com.ixnerex.app.tutu.TuTuMessageCenterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Chat: text, photo/video, voice, playback, report, unread notifications and badge (J69–J73, J89). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    @Before public void setUp() { TestSupport.server(); ShadowToast.reset(); }

    /** Opens the chat with the peer as the app's screens do (TuTuChatActivity.start). */
    private static TuTuChatActivity chat(String name, int peer) {
        return TestSupport.openThrough(h -> TuTuChatActivity.start(h, name, peer));
    }

    private static int images(View v) {
        int n = v instanceof ImageView && v.getVisibility() == View.VISIBLE ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += images(((ViewGroup) v).getChildAt(i));
        return n;
    }

    private static List<String[]> history(int me, int peer) { return Api.listMessages(TestSupport.ctx(), me, peer); }

    private static String last(int me, int peer) {
        List<String[]> l = history(me, peer);
        return l.isEmpty() ? "" : l.get(l.size() - 1)[1];
    }

    /** The stored media behind a URL the server returned (GET {BASE}/media/{name}). */
    private static byte[] get(String url) throws Exception {
        File f = File.createTempFile("media", ".bin");
        assertTrue(HttpApi.downloadFile(url, f));
        return Files.readAllBytes(f.toPath());
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File f = new File(TestSupport.ctx().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
        return f;
    }

    @Test public void textAndEmojiChatWithPeer() {
        int me = TestSupport.newUser("买家"), peer = TestSupport.newUser("卖家甲");
        TestSupport.login(me);
        Api.sendMessage(TestSupport.ctx(), peer, me, "在吗");
        TuTuChatActivity c = chat("卖家甲", peer);
        assertTrue(TestSupport.await(() -> TestSupport.text(c).contains("在吗")));
        // opening marks the peer's messages read
        assertTrue(TestSupport.await(() -> HttpApi.unreadMessages(me).optInt("unread") == 0));
        EditText in = editWithHint(c, "请输入消息…");
        in.setText("   ");
        TestSupport.click(c, "发送");
        assertEquals(1, history(me, peer).size());
        in.setText("这个还有货吗");
        TestSupport.click(c, "发送");
        assertTrue(TestSupport.text(c).contains("这个还有货吗"));
        assertTrue(TestSupport.await(() -> "这个还有货吗".equals(last(me, peer))));
        TestSupport.click(c, "😊");
        TestSupport.click(c, "👍");
        assertTrue(TestSupport.await(() -> "👍".equals(last(me, peer))));
        // the peer's answer arrives with the next 4 s poll
        Api.sendMessage(TestSupport.ctx(), peer, me, "有的，拍就行");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(TestSupport.await(() -> TestSupport.text(c).contains("有的，拍就行")));
    }

    @Test public void chatRebuiltAfterAnotherChatStartedKeepsItsPeer() {
        int me = TestSupport.newUser("买家"), first = TestSupport.newUser("卖家乙"), second = TestSupport.newUser("卖家丙");
        TestSupport.login(me);
        Activity host = TestSupport.openActivity(Activity.class);
        TuTuChatActivity.start(host, "卖家乙", first);
        Intent firstChat = TestSupport.startedIntent(host, TuTuChatActivity.class);
        TuTuChatActivity.start(host, "卖家丙", second);
        // the first chat recreated (a rotation, a restored process) still talks to its own peer
        TuTuChatActivity c = TestSupport.openActivity(TuTuChatActivity.class, firstChat);
        assertTrue(TestSupport.text(c).contains("卖家乙"));
        editWithHint(c, "请输入消息…").setText("还在吗");
        TestSupport.click(c, "发送");
        assertTrue(TestSupport.await(() -> "还在吗".equals(last(me, first))));
    }

    @Test public void chatWithoutLoginOrWhenMutedSendsNothing() throws Exception {
        int me = TestSupport.newUser("禁言者"), peer = TestSupport.newUser("卖家乙");
        TestSupport.logout();
        TuTuChatActivity out = chat("卖家乙", peer);
        assertFalse(editWithHint(out, "请输入消息…").isEnabled());
        // demo mode (no peer uid): messages stay on the screen, the mic asks for a login
        TuTuChatActivity demo = chat("演示店", 0);
        editWithHint(demo, "请输入消息…").setText("本地消息");
        TestSupport.click(demo, "发送");
        assertTrue(TestSupport.text(demo).contains("本地消息"));
        // a picked video asks for a login too, and nothing is uploaded
        pick(demo, 2, file("local.mp4", "clip".getBytes("UTF-8")));
        assertEquals("请先登录", latestToast());
        press(demo, MotionEvent.ACTION_DOWN);
        assertEquals("请先登录", latestToast());
        // the platform mutes the user (its admin console has no stand-in: set on the user row)
        TestSupport.login(me);
        synchronized (TestSupport.server().store) { TestSupport.server().store.user(me).put("isMute", 1); }
        MsgCenter.start(TestSupport.ctx().getApplicationContext());
        assertTrue(TestSupport.await(MsgCenter::isMuted));
        TuTuChatActivity c = chat("卖家乙", peer);
        editWithHint(c, "请输入消息…").setText("hello");
        TestSupport.click(c, "发送");
        assertEquals("您已被平台禁言，暂时无法发言", latestToast());
        assertTrue(history(me, peer).isEmpty());
        assertTrue(Api.sendMessage(TestSupport.ctx(), me, peer, "hello") <= 0);
        synchronized (TestSupport.server().store) { TestSupport.server().store.user(me).put("isMute", 0); }
        assertTrue(TestSupport.await(() -> !MsgCenter.isMuted()));
    }

    private static void pick(TuTuChatActivity c, int item, File f) {
        TestSupport.click(c, "+");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent i = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, i.getAction());
        shadowOf(c).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void sendPhotoAndVideo() throws Exception {
        int me = TestSupport.newUser("发图"), peer = TestSupport.newUser("卖家丙");
        TestSupport.login(me);
        TuTuChatActivity c = chat("卖家丙", peer);
        File png = file("shot.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13});
        pick(c, 0, png);
        assertTrue(TestSupport.await(() -> last(me, peer).matches("\\[image]http://127\\.0\\.0\\.1:\\d+/media/.+\\[/image]")));
        assertTrue(TestSupport.await(() -> images(c.getWindow().getDecorView()) == 1));
        byte[] clip = "video-bytes-0123456789".getBytes("UTF-8");
        File clipFile = file("clip.mp4", clip);
        // the video is read off the UI thread
        Thread[] reader = new Thread[1];
        shadowOf(c.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(clipFile), () -> {
            reader[0] = Thread.currentThread();
            return new java.io.ByteArrayInputStream(clip);
        });
        pick(c, 2, clipFile);
        assertTrue(TestSupport.await(() -> last(me, peer).startsWith("[video]")));
        assertNotSame(Looper.getMainLooper().getThread(), reader[0]);
        String url = last(me, peer).replace("[video]", "").replace("[/video]", "");
        assertArrayEquals(clip, get(url));
        assertTrue(TestSupport.await(() -> TestSupport.text(c).contains("▶ 视频消息")));
        // an empty file is refused by the upload
        pick(c, 2, file("empty.mp4", new byte[0]));
        assertTrue(TestSupport.await(() -> "发送失败，请稍后重试".equals(latestToast())));
        assertEquals(2, history(me, peer).size());
    }

    private static void press(Activity a, int action) {
        View mic = TestSupport.find(a.getWindow().getDecorView(), "🎤");
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        TestSupport.idle();
    }

    @Test public void holdMicToSendVoice() throws Exception {
        int me = TestSupport.newUser("语音"), peer = TestSupport.newUser("卖家丁");
        TestSupport.login(me);
        TuTuChatActivity c = chat("卖家丁", peer);
        press(c, MotionEvent.ACTION_DOWN);
        assertEquals("开始录音…", latestToast());
        // the microphone (Robolectric's MediaRecorder writes nothing): the recording lands in the chosen file
        java.lang.reflect.Field f = TuTuChatActivity.class.getDeclaredField("voiceFilePath");
        f.setAccessible(true);
        byte[] voice = "aac-voice-frames".getBytes("UTF-8");
        try (FileOutputStream o = new FileOutputStream((String) f.get(c))) { o.write(voice); }
        press(c, MotionEvent.ACTION_UP);
        assertTrue(TestSupport.await(() -> last(me, peer).matches("\\[voice]http://.+\\.m4a\\|1\\[/voice]")));
        String url = last(me, peer).substring(7, last(me, peer).indexOf('|'));
        assertArrayEquals(voice, get(url));
        assertTrue(TestSupport.await(() -> TestSupport.text(c).contains("🔊 1″")));
        // a tap too short to record: stop throws, and the unplayable file is not sent
        press(c, MotionEvent.ACTION_DOWN);
        try (FileOutputStream o = new FileOutputStream((String) f.get(c))) { o.write(voice); }
        java.lang.reflect.Field r = TuTuChatActivity.class.getDeclaredField("recorder");
        r.setAccessible(true);
        r.set(c, new android.media.MediaRecorder() { @Override public void stop() { throw new RuntimeException("no valid audio data"); } });
        int sent = history(me, peer).size();
        press(c, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短", latestToast());
        TestSupport.idle();
        assertEquals(sent, history(me, peer).size());
    }

    @Test public void playReceivedVoiceAndVideo() throws Exception {
        int me = TestSupport.newUser("听众"), peer = TestSupport.newUser("卖家戊");
        TestSupport.login(me);
        String voice = HttpApi.uploadMedia(TestSupport.ctx(), android.util.Base64.encodeToString("v".getBytes(), 0), "voice");
        String video = HttpApi.uploadMedia(TestSupport.ctx(), android.util.Base64.encodeToString("m".getBytes(), 0), "video");
        Api.sendMessage(TestSupport.ctx(), peer, me, "[voice]" + voice + "|3[/voice]");
        Api.sendMessage(TestSupport.ctx(), peer, me, "[video]" + video + "[/video]");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
        TuTuChatActivity c = chat("卖家戊", peer);
        assertTrue(TestSupport.await(() -> TestSupport.text(c).contains("🔊 3″")));
        TestSupport.click(c, "🔊 3″");
        assertTrue(TestSupport.await(() -> player[0] != null && player[0].isPlaying()));
        assertEquals(DataSource.toDataSource(voice), shadowOf(player[0]).getDataSource());
        TestSupport.click(c, "🔊 3″");
        assertEquals("已停止播放", latestToast());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        // a load error while streaming
        TestSupport.click(c, "🔊 3″");
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("语音加载失败，请检查网络", latestToast());
        TestSupport.click(c, "▶ 视频消息");
        Intent v = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals("video/*", v.getType());
        assertEquals(video, v.getDataString());
    }

    @Test public void reportSellerNeedsContent() {
        int me = TestSupport.newUser("举报人"), peer = TestSupport.newUser("卖家己");
        TestSupport.login(me);
        TuTuChatActivity c = chat("卖家己", peer);
        TestSupport.click(c, "举报");
        View d = latestDialogView();
        assertTrue(TestSupport.text(d).contains("会员ID " + peer));
        EditText contact = editWithHint(d, "联系方式（可修改）");
        String phone = TestSupport.phoneOf(me);
        assertTrue(TestSupport.await(() -> phone.equals(contact.getText().toString())));
        TestSupport.click(d, "提交");
        assertTrue(TestSupport.text(latestDialogView()).contains("请填写举报内容"));
        editWithHint(d, "举报内容（描述卖家的不良行为）").setText("要求私下转账");
        TestSupport.click(d, "提交");
        assertTrue(TestSupport.await(() -> TestSupport.text(latestDialogView())
                .contains("举报已提交，平台将尽快核实处理")));
        synchronized (TestSupport.server().store) {
            JSONObject r = TestSupport.server().store.first("reports", "uid", me);
            assertEquals(peer, r.optInt("targetUid"));
            assertEquals("要求私下转账", r.optString("content"));
            assertEquals(phone, r.optString("contact"));
        }
    }

    @Test public void unreadMessagesNotifyAndBadge() {
        int me = TestSupport.newUser("收信"), peer = TestSupport.newUser("卖家庚");
        TestSupport.login(me);
        Context ctx = TestSupport.ctx();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Api.sendMessage(ctx, peer, me, "第一条");
        TuTuMessageCenterActivity mc = TestSupport.openActivity(TuTuMessageCenterActivity.class);
        // the unread poller may have shown this count in an earlier test's context: a new message makes a new count
        for (int i = 0; i < 3 && !TestSupport.await(() -> !shadowOf(nm).getAllNotifications().isEmpty()); i++) {
            Api.sendMessage(ctx, peer, me, "再来一条");
            MsgCenter.refreshNow(mc);
        }
        int n = HttpApi.unreadMessages(me).optInt("unread");
        android.app.Notification note = shadowOf(nm).getNotification(1001);
        assertEquals("您有 " + n + " 条新消息", shadowOf(note).getContentText());
        assertEquals("掌易游", shadowOf(note).getContentTitle());
        assertEquals(TuTuMessageCenterActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf((android.app.Application) ctx).getBroadcastIntents().stream().anyMatch(b ->
                "android.intent.action.BADGE_COUNT_UPDATE".equals(b.getAction()) && b.getIntExtra("badge_count", -1) == n));
        // the conversation row and the 消息中心 entry on 我的 show the count; reading the chat clears them
        assertTrue(TestSupport.await(() -> TestSupport.find(mc.getWindow().getDecorView(), String.valueOf(n)) != null));
        com.ixnerex.app.tutu.TuTuMainActivity main = TestSupport.openMainOnTab(4);
        android.widget.TextView badge = badge(main.getWindow().getDecorView());
        assertTrue(TestSupport.await(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(String.valueOf(n))));
        TestSupport.click(mc, "卖家庚");
        Robolectric.buildActivity(TuTuChatActivity.class, shadowOf(mc).getNextStartedActivity()).setup();
        assertTrue(TestSupport.await(() -> HttpApi.unreadMessages(me).optInt("unread") == 0));
        MsgCenter.refreshNow(mc);
        assertTrue(TestSupport.await(() -> MsgCenter.unread() == 0 && badge.getVisibility() == View.GONE));
    }

    /** The count bubble over the exact label 消息中心. */
    private static android.widget.TextView badge(View v) {
        ViewGroup item = (ViewGroup) TestSupport.exactTextView(v, "消息中心").getParent();
        return (android.widget.TextView) ((ViewGroup) item.getChildAt(0)).getChildAt(1);
    }
}
