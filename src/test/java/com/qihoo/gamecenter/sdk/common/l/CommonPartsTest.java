package com.qihoo.gamecenter.sdk.common.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.j.RsaEncryptor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rsaWithItsBlankKeysGivesWhatTheCodeGives() {
        assertEquals("", RsaEncryptor.getInstance().encryptUrlSafe("secret"));
        assertNull(RsaHelper.encrypt("secret".getBytes()));
    }

    @Test
    public void realNameStoreMatchesTheSavedStateForTheUser() {
        RealNameStore.saveShowStatus(context, true, "7");
        assertTrue(RealNameStore.isShowStatusMatch(context, "7"));
        assertFalse(RealNameStore.isShowStatusMatch(context, "8"));
        RealNameStore.savePayShowStatus(context, false, "7");
        assertFalse(RealNameStore.isPayShowMatch(context, "7"));
        RealNameStore.saveStatus(context, 0, "7");
        assertTrue(RealNameStore.isStatusMatch(context, "7"));
        RealNameStore.saveStatus(context, 1, "7");
        assertFalse(RealNameStore.isStatusMatch(context, "7"));
        assertTrue(RealNameStore.isStatusMatch(context, "8"));

        assertEquals("outside", RealNameStore.getRealNameFrom(new Intent().putExtra("real_name_from", "pay")));
        assertEquals("pay", RealNameStore.getRealNameFrom(new Intent().putExtra("is_in_sdk_call", true)
                .putExtra("real_name_from", "pay")));
    }

    @Test
    public void resultBuilderBuildsAndNormalizesRealNameResults() throws Exception {
        JSONObject built = new JSONObject(ResultBuilder.buildResult(0, "ok", "", null));
        JSONObject item = built.getJSONObject("content").getJSONArray("").getJSONObject(0);
        assertEquals("0", item.getString(""));
        assertEquals("0", item.getString("status"));
        assertFalse(new JSONObject(ResultBuilder.buildResult(5, "bad", "q", "1")).has("content"));

        assertEquals("realname_interrupt", ResultBuilder.normalizeResult("realname_interrupt"));
        JSONObject normal = new JSONObject(ResultBuilder.normalizeResult(ResultBuilder.buildResult(0, "ok", "q9", "2")));
        assertEquals("q9", normal.getJSONObject("content").getJSONArray("").getJSONObject(0).getString(""));
        assertEquals(0, new JSONObject(ResultBuilder.normalizeResult("{\"error_code\":-1}")).getInt("error_code"));
        assertEquals(-3002, new JSONObject(ResultBuilder.normalizeResult("")).getInt("error_code"));
        assertEquals(-3002, new JSONObject(ResultBuilder.normalizeResult("not json")).getInt("error_code"));
    }

    private static Toast toast(String text, int gravity, int duration) {
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(text, ((TextView) toast.getView()).getText().toString());
        assertEquals(gravity, toast.getGravity());
        assertEquals(duration, toast.getDuration());
        return toast;
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void toasterPlacesItsToasts() {
        Toaster.showToast(context, "a");
        assertEquals(UiUtils.spToPx(context, 13.3f), ((TextView) ShadowToast.getLatestToast().getView()).getTextSize(), 0.01f);
        assertEquals(context.getResources().getDisplayMetrics().heightPixels / 5,
                toast("a", Gravity.BOTTOM, Toast.LENGTH_SHORT).getYOffset());
        Toaster.showBottomToast(context, "b", Toast.LENGTH_LONG);
        toast("b", Gravity.BOTTOM, Toast.LENGTH_LONG);
        Toaster.showTopToast(context, "c");
        assertEquals(UiUtils.dpToPx(context, 80.0f), toast("c", Gravity.TOP, Toast.LENGTH_SHORT).getYOffset());
        Toaster.showTopToastWithDuration(context, "d", Toast.LENGTH_LONG);
        toast("d", Gravity.TOP, Toast.LENGTH_LONG);
        Toaster.showToastAtGravity(context, "e", Gravity.CENTER);
        assertEquals(0, toast("e", Gravity.CENTER, Toast.LENGTH_SHORT).getYOffset());
        Toaster.showToastWithGravity(context, "", Toast.LENGTH_SHORT, Gravity.TOP);
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void backgroundBitmapsAreFreedAfterTheirLastRelease() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(context.getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }
        Bitmap first = BackgroundBitmapCache.getBitmap(file.getPath());
        assertSame(first, BackgroundBitmapCache.getBitmap(file.getPath()));
        BackgroundBitmapCache.recycleBitmap(file.getPath());
        assertFalse(first.isRecycled());
        BackgroundBitmapCache.recycleBitmap(file.getPath());
        assertTrue(first.isRecycled());

        Bitmap streamed = BackgroundBitmapCache.getBitmapFromStream("asset:bg", new ByteArrayInputStream(png.toByteArray()));
        assertSame(streamed, BackgroundBitmapCache.getBitmapFromStream("asset:bg", new ByteArrayInputStream(new byte[0])));
        assertNull(BackgroundBitmapCache.getBitmap(""));
    }

    @Test
    public void storageAndSystemProperties() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageUtil.isSdcardMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageUtil.isSdcardMounted());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, StorageUtil.getAvailableStorage());

        ShadowSystemProperties.override("debug.gamecenter.sdk", "1");
        assertEquals("1", SystemPropertyWrap.get("debug.gamecenter.sdk"));
    }
}
