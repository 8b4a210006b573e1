/*
 * Robolectric tests of saving and sharing the rendered image. Saving goes through the
 * create-document picker: the test answers it with a temporary file and decodes what was written.
 * Sharing goes through a chooser whose content URI must resolve to the manifest's file provider.
 * The last test drives the older folder picker directly. Each saved or shared image is checked
 * against the size of the shown bitmap.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.dialog.PathPickerDialog;
import com.dalverex.nebesht.model.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaveShareJobsTest {

	/** Taps Save, answers the create-document picker with a file, and returns the bytes written. */
	private static byte[] save(ImageActivity image, String ext) throws Exception {
		image.findViewById(R.id.btn_ia_Save).performClick();
		// Save waits for a render, so the picker intent only exists after awaitRender.
		ImageScreen.awaitRender(image);
		Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
		String name = pick.getStringExtra(Intent.EXTRA_TITLE);
		// The suggested name is "Nebesht_", then groups of four, two and two digits, a dash, three
		// pairs of digits, and the extension.
		assertTrue(name, name.matches("Nebesht_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\." + ext));
		File file = File.createTempFile("saved", ext);
		// Returning a file URI as the picker's result is what makes the app write the image to it.
		shadowOf(image).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		byte[] bytes = Files.readAllBytes(file.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		Bitmap shown = ImageScreen.shown(image);
		assertEquals(shown.getWidth(), saved.getWidth());
		assertEquals(shown.getHeight(), saved.getHeight());
		return bytes;
	}

	@Test
	public void saveWritesAJpegOrPngByTheFormatSettingAtItsQuality() throws Exception {
		ImageActivity image = ImageScreen.image(ImageScreen.poem());
		byte[] best = save(image, "jpg");
		// Bytes FF D8 begin every JPEG, so the default format is JPEG.
		assertEquals((byte) 0xFF, best[0]);
		assertEquals((byte) 0xD8, best[1]);

		Dialog format = ImageScreen.tap(image, R.id.ib_ia_FileFormat);
		ImageScreen.set(format, R.id.sb_dif_Quality, 0);
		format.findViewById(R.id.btn_dif_Select).performClick();
		byte[] low = save(image, "jpg");
		// At quality 0 the same image must take less than half the bytes.
		assertTrue(low.length < best.length / 2);

		format = ImageScreen.tap(image, R.id.ib_ia_FileFormat);
		ImageScreen.set(format, R.id.rg_dif_FileFormat, R.id.rb_dif_PNG);
		format.findViewById(R.id.btn_dif_Select).performClick();
		byte[] png = save(image, "png");
		// Bytes 1–3 of a PNG file read "PNG".
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
	}

	@Test
	public void shareSendsTheImageThroughTheManifestsFileProvider() throws Exception {
		MainActivity main = ImageScreen.poem();
		ImageActivity image = ImageScreen.image(main);
		image.findViewById(R.id.btn_ia_Share).performClick();
		ImageScreen.awaitRender(image);
		Intent chooser = shadowOf(image).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent must grant read access to its URI, so the receiving app can open it.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// The URI's authority must belong to a content provider the package declares.
		assertNotNull(main.getPackageManager().resolveContentProvider(uri.getAuthority(), 0));
		assertEquals("image/jpeg", send.getType());
		// the provider's "images" path is the app's external files folder
		byte[] bytes = Files.readAllBytes(new File(image.getExternalFilesDir(null), uri.getLastPathSegment()).toPath());
		Bitmap shared = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(ImageScreen.shown(image).getWidth(), shared.getWidth());
		assertEquals(ImageScreen.shown(image).getHeight(), shared.getHeight());
	}

	@Test
	public void theLegacySavePickerListsAFolderItCannotReadWithOnlyItsUpRow() throws Exception {
		ImageActivity image = ImageScreen.image(ImageScreen.poem());
		// A temporary root holding one subfolder and one file.
		File root = Files.createTempDirectory("storage").toFile();
		File sub = new File(root, "sub");
		assertTrue(sub.mkdir() && new File(root, "a.txt").createNewFile());
		// made the way saveImage makes it before KitKat
		PathPickerDialog picker = new PathPickerDialog(image, path -> { }, "", root.toString(),
				image.getString(R.string.msg_path_picker_title), image.getString(R.string.msg_select),
				image.getString(R.string.msg_cancel), image.getString(R.string.msg_path_caption));
		picker.show();
		StartApp.settle();
		ListView list = picker.findViewById(R.id.lv_dpp_FilesFolders);
		// The freshly made root lists two rows.
		assertEquals(2, list.getCount());
		// the folder is swapped for a file of that name before its row is tapped
		assertTrue(sub.delete() && sub.createNewFile());
		// After the tap the list drops to one row, the ".." entry that leads up a folder.
		shadowOf(list).performItemClick(0);
		StartApp.settle();
		assertEquals(1, list.getCount());
		assertEquals("..", ((Option) list.getItemAtPosition(0)).getName());
	}
}
