/*
 * Checks the order in which the main cover is chosen, using three songs in separate folders. The
 * first carries a red picture written into it through the native reader, the second has a blue
 * image file beside it, and the third has neither. They must show red, blue and the default
 * drawable, in that order.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Trip;
import app.music.ui.DrawableIds;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.nat.Nat;
import mr.dzianis.music_player.nat.NativeMetadataReader;
import mr.dzianis.music_player.nat.TestSongs;

@RunWith(RobolectricTestRunner.class)
public class ArtworkCacheTest {
	@Test
	public void mainCoverIsTheEmbeddedOneElseTheFolderImageElseThePlaceholder() throws Exception {
		File dir = Files.createTempDirectory("art").toFile();
		File tagged = TestSongs.wav(new File(dir, "a"), "a.wav", 1000);
		Nat nat = NativeMetadataReader.open(tagged.getPath());
		nat.b1 = png(0xFF0000);
		nat.b0 = true;
		assertEquals(0, nat.m2(256));
		File inFolder = TestSongs.wav(new File(dir, "b"), "b.wav", 1000);
		// The file is named cover.jpg but holds PNG bytes; the decoder goes by the content.
		Files.write(new File(dir, "b/cover.jpg").toPath(), png(0x0000FF));
		File bare = TestSongs.wav(new File(dir, "c"), "c.wav", 1000);

		// 0xFFFF0000 is the red written into the image with full alpha added, because
		// Bitmap.getPixel returns ARGB.
		assertEquals(0xFFFF0000, centre(mainCover(tagged, 1)));
		assertEquals(0xFF0000FF, centre(mainCover(inFolder, 2)));
		Bitmap placeholder = BitmapFactory.decodeResource(App.instance().getResources(), DrawableIds.DRAWABLE_DEFAULT);
		assertEquals(centre(placeholder), centre(mainCover(bare, 3)));
	}

	/** What the main screen shows for the song: it asks for kind 1 and reads it once it is ready. */
	private static Bitmap mainCover(File song, long id) throws InterruptedException {
		Trip trip = Trip.of(id, song.getParent() + "/", song.getName(), "Title", "Artist", "Album " + id, id, 1000, 0, 0, 0);
		ArtworkCache artwork = App.getServiceController();
		artwork.requestItem(1, trip);
		Bitmap art = null;
		// Polls up to 500 times at 10 ms, about five seconds, because the request is filled in the
		// background.
		for (int i = 0; i < 500 && art == null; i++) {
			Thread.sleep(10);
			art = artwork.getItemBitmap(1, trip);
		}
		assertNotNull(art);
		return art;
	}

	/**
	 * Reads the centre pixel, (4,4) in the 8 by 8 test images.
	 */
	private static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * An 8 by 8 single-colour image, encoded by ImageIO as real PNG bytes.
	 */
	private static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
