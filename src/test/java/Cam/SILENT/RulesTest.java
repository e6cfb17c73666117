package Cam.SILENT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The rules that the shots rest on: preview size, frame conversion and stored settings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@After
	public void tearDown() {
		SettingStore.deleteSetting(2);
	}

	@Test
	public void previewSizeIsLargestSupportedSizeUnlessCameraTypeOverrides() {
		Camera camera = Camera.open();
		// 最も幅の広いサイズが最も高いとは限らない: 組は対応サイズのどれか
		List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 360), camera.new Size(320, 480));
		assertArrayEquals(new int[] { 640, 360 }, MyServiceMoe.choosePreviewSize(sizes));
		assertArrayEquals(new int[] { 320, 240 }, MyServiceMoe.choosePreviewSize(Arrays.asList(camera.new Size(176, 144))));
		String[] types = { "1", "2", "3", "4" };
		int[][] expected = { { 640, 360 }, { 854, 480 }, { 800, 480 }, { 640, 480 } };
		for (int i = 0; i < types.length; i++) {
			SettingStore.writeSetting(types[i], 2);
			assertArrayEquals(types[i], expected[i], MyServiceMoe.choosePreviewSize(sizes));
		}
	}

	@Test
	public void nv21FrameBecomesArgb() {
		int[] rgb = new int[4];
		MyServiceMoe.yuvToArgb(rgb, new byte[] { (byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128 }, 2, 2);
		assertArrayEquals(new int[] { 0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE }, rgb);
		// V (赤) が先、U が後: Y=81, V=240, U=90 は赤。色差は 2行で共有 (Y=0 の行も赤み)
		MyServiceMoe.yuvToArgb(rgb, new byte[] { 81, 81, 0, 0, (byte) 240, 90 }, 2, 2);
		assertArrayEquals(new int[] { 0xFFFE0000, 0xFFFE0000, 0xFFB20000, 0xFFB20000 }, rgb);
	}

	@Test
	public void settingFilesKeepLatestValueAndFallBackToDefaults() {
		SettingStore.writeSetting("2", 13);
		SettingStore.writeSetting("-3", 13);
		assertEquals("-3", SettingStore.readSetting(13));
		SettingStore.writeSetting("false", 13);
		assertEquals("0", SettingStore.readSetting(13));
		SettingStore.deleteSetting(14);
		assertEquals("1", SettingStore.readSetting(14));
		SettingStore.deleteSetting(3);
		assertEquals("tate", SettingStore.readSetting(3));
		// 開けないファイル (ここではフォルダ) は値なし
		File unreadable = new File(ReflectionHelpers.<String>getStaticField(SettingStore.class, "baseDir"), "StrbUse.txt");
		SettingStore.deleteSetting(8);
		unreadable.mkdirs();
		assertEquals("", SettingStore.readSetting(8));
		unreadable.delete();
	}
}
