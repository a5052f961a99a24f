/*
 * Runs the whole flow once without assertions. It connects to the shadow reader and prints the
 * SAM, the authentication result and the card text. It then saves the photo as zp.bmp, logs the
 * card in the workbook and prints its row.
 */
package com.milatro.bluetooth;

import android.content.Context;
import android.os.Environment;

import com.milatro.stubs.ShadowCardReader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: reads the card on the reader stand-in and logs it, as a caller app
 * would. The default test run leaves it out; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    @Test
    public void readCardAndLogIt() throws Exception {
        ShadowCardReader.sam = "05.01-20101208-0012345678-1234567890";
        ShadowCardReader.cardText = new String[] {"张三", "1", "01", "19900101", "北京市东城区东华门街道1号",
                "110101199001011234", "北京市公安局东城分局", "20100101", "20300101", ""};
        for (int i = 0; i < 1024; i++) {
            // The photo bytes are the same pattern that PhotoTest decodes.
            ShadowCardReader.cardPhoto[i] = (byte) (i * 7);
        }

        Context context = RuntimeEnvironment.getApplication();
        // zp.bmp and idcard.xls both go in wltlib on external storage, where ExcelUtlis looks, and
        // addContent needs that zp.bmp, so the photo must be saved first.
        File wltlib = new File(Environment.getExternalStorageDirectory(), "wltlib");
        wltlib.mkdirs();
        HSBlueApi api = new HSBlueApi(context, wltlib.getPath());
        api.init();
        api.connect("00:11:22:33:44:55");
        System.out.println("SAM number: " + api.Get_SAM(500));
        System.out.println("Authenticate: " + api.Authenticate(1000));
        IDCardInfo info = new IDCardInfo();
        System.out.println("Read_Card: " + api.Read_Card(info, 5000));
        System.out.println(String.join(" | ", info.getPeopleName(), info.getSex(), info.getPeople(),
                info.getBirthDay(), info.getAddr(), info.getIDCard(), info.getDepartment(),
                info.getStrartDate() + "-" + info.getEndDate(), info.getNewAddr()));
        File zp = new File(wltlib, "zp.bmp");
        // The BMP buffer is thrown away, and only the file is used later.
        api.unpack(info.getwltdata(), new byte[38862], zp.getPath());
        System.out.println("Photo: " + zp);

        File xls = new File(wltlib, "idcard.xls");
        ExcelUtlis.createXls();
        // Waits with no time limit for createXls to leave bytes in the workbook.
        while (xls.length() == 0) {
            Thread.sleep(10);
        }
        System.out.println("addContent: " + ExcelUtlis.addContent(context, info));
        System.out.println("Row " + ExcelUtlis.Contains(info) + " of " + xls);
        api.unInit();
    }
}
