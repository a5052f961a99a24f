/*
 * Checks that photo bytes decode to a 102 by 126 BMP both through HSBlueApi.unpack and directly
 * through IDCReaderSDK, using 1024 fixed bytes as input.
 */
package com.milatro.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrazo.android.IDCReader.IDCReaderSDK;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] wlt() {
        byte[] wlt = new byte[1024];
        // The input is deterministic, so both decodes can be compared byte for byte.
        for (int i = 0; i < wlt.length; i++) {
            wlt[i] = (byte) (i * 7);
        }
        return wlt;
    }

    private static void assertPhoto(byte[] bmp) throws Exception {
        // ImageIO must read the buffer as an image, because a failed read gives null and the size
        // check then throws.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bmp));
        assertEquals(102, image.getWidth());
        assertEquals(126, image.getHeight());
    }

    @Test
    public void unpackWritesBmpToPath() throws Exception {
        HSBlueApi api = new HSBlueApi(RuntimeEnvironment.getApplication(), folder.getRoot().getPath());
        File zp = new File(folder.getRoot(), "zp.bmp");
        byte[] bmp = new byte[38862];
        assertEquals(1, api.unpack(wlt(), bmp, zp.getPath()));
        // unpack returns 1 and writes to the path exactly the bytes it put in the buffer.
        assertArrayEquals(bmp, Files.readAllBytes(zp.toPath()));
        assertPhoto(bmp);

        byte[] unsaved = new byte[38862];
        // An empty path still fills the buffer with the same image but saves no file, so the
        // folder holds only zp.bmp.
        api.unpack(wlt(), unsaved, "");
        assertArrayEquals(bmp, unsaved);
        assertEquals(1, folder.getRoot().list().length);
    }

    @Test
    public void wltGetBMPGivesBmp() throws Exception {
        assertEquals(1, IDCReaderSDK.wltInit(folder.getRoot().getPath()));
        byte[] bmp = new byte[38862];
        assertEquals(1, IDCReaderSDK.wltGetBMP(wlt(), bmp));
        assertPhoto(bmp);
    }
}
