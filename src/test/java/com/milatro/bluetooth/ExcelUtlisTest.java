/*
 * Checks ExcelUtlis against a workbook under faked external storage. createXls writes the title
 * row, and addContent appends a row and a picture per card. Contains gives a card's row, counting
 * the title as row 0, or -1 when the card is absent. upate rewrites a logged row and dele removes
 * one. Each test starts from an emptied wltlib folder holding a grey zp.bmp and a new workbook,
 * and rereads the sheet with jxl after changes.
 */
package com.milatro.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.libdecodewlt.RAW2BMP;

import java.io.File;
import java.util.Arrays;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExcelUtlisTest {
    // one folder for every test: ExcelUtlis fixes its file name when the class loads
    private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    private static final File XLS = new File(SDCARD, "wltlib/idcard.xls");

    /**
     * JUnit builds a new instance per test, so upate's change to first never reaches another test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final IDCardInfo first = card("张三", "110101199001011234");
    private final IDCardInfo second = card("李四", "110101199202021234");
    private final IDCardInfo third = card("王五", "110101199303031234");

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        File wltlib = XLS.getParentFile();
        wltlib.mkdirs();
        // Clears files left by the previous test, including the workbook, since every test shares
        // this folder.
        for (File f : wltlib.listFiles()) {
            f.delete();
        }
        // A grey 102 by 126 BGR picture is saved as zp.bmp. addContent depends on it, as
        // addContentThenContains shows by deleting it.
        byte[] bgr = new byte[102 * 126 * 3];
        Arrays.fill(bgr, (byte) 0x80);
        RAW2BMP.BGR2BMP(bgr, new byte[38862], new File(wltlib, "zp.bmp").getPath());
        ExcelUtlis.createXls();
        // Waits at most 200 x 10 ms for the new workbook to have bytes before any test reads it.
        for (int i = 0; i < 200 && XLS.length() == 0; i++) {
            Thread.sleep(10);
        }
    }

    private static IDCardInfo card(String name, String id) {
        IDCardInfo info = new IDCardInfo();
        info.setPeopleName(name);
        info.setSex("男");
        info.setPeople("汉");
        // The birth date is the ID's characters 6 to 13, for example 19900101, and no photo bytes
        // are set.
        info.setBirthDay(id.substring(6, 14));
        info.setAddr("北京市东城区东华门街道1号");
        info.setNewAddr("");
        info.setIDCard(id);
        info.setDepartment("北京市公安局东城分局");
        info.setStrartDate("20100101");
        info.setEndDate("长期");
        info.setFpDate(new byte[1024]);
        return info;
    }

    private static Sheet sheet() throws Exception {
        // Opens the file again on each call, so assertions see what is on disk.
        return Workbook.getWorkbook(XLS).getSheet(0);
    }

    @Test
    public void createXlsWritesTitleRow() throws Exception {
        assertEquals("读卡时间 姓名 性别 民族 出生日期 住址 最新地址 身份证号 签证机关 有效期 指纹信息 头像",
                String.join(" ", Arrays.stream(sheet().getRow(0)).map(c -> c.getContents()).toArray(String[]::new)));
    }

    @Test
    public void addContentThenContains() throws Exception {
        assertTrue(ExcelUtlis.addContent(context, first));
        assertTrue(ExcelUtlis.addContent(context, second));
        assertEquals(1, ExcelUtlis.Contains(first));
        assertEquals(2, ExcelUtlis.Contains(second));
        assertEquals(-1, ExcelUtlis.Contains(third));
        Sheet sheet = sheet();
        assertEquals("李四", sheet.getCell(1, 2).getContents());
        // Column 9 joins the start and end dates with a dash.
        assertEquals("20100101-长期", sheet.getCell(9, 2).getContents());
        assertEquals(2, sheet.getNumberOfImages());
        // getRow is compared as a double with zero tolerance, and the second picture sits on the
        // second card's row.
        assertEquals(2, sheet.getDrawing(1).getRow(), 0);
        new File(XLS.getParentFile(), "zp.bmp").delete();
        // Without zp.bmp the add fails and leaves the existing rows where they were.
        assertFalse(ExcelUtlis.addContent(context, third));
        assertEquals(2, ExcelUtlis.Contains(second));
    }

    @Test
    public void upateRewritesLoggedRow() throws Exception {
        ExcelUtlis.addContent(context, first);
        first.setAddr("北京市西城区西长安街2号");
        assertTrue(ExcelUtlis.upate(first));
        assertEquals("北京市西城区西长安街2号", sheet().getCell(5, 1).getContents());
        assertFalse(ExcelUtlis.upate(second));
    }

    @Test
    public void deleMovesLaterPhotosUp() throws Exception {
        for (IDCardInfo info : Arrays.asList(first, second, third)) {
            ExcelUtlis.addContent(context, info);
        }
        assertFalse(ExcelUtlis.dele(context, card("赵六", "110101199404041234")));
        // Deleting row 1 moves the later cards and their pictures up one row each.
        assertTrue(ExcelUtlis.dele(context, first));
        assertEquals(1, ExcelUtlis.Contains(second));
        assertEquals(2, ExcelUtlis.Contains(third));
        Sheet sheet = sheet();
        assertEquals(2, sheet.getNumberOfImages());
        assertEquals(1, sheet.getDrawing(0).getRow(), 0);
        assertEquals(2, sheet.getDrawing(1).getRow(), 0);
    }
}
