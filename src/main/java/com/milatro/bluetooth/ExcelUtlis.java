/*
 * Keeps a spreadsheet log of ID card reads in wltlib/idcard.xls on external storage, using the jxl
 * library. createXls writes the header row once, on a background thread. addContent adds a row and
 * a photo at the row held by the saved "xls_index" counter. upate overwrites the row found by ID
 * number, and dele removes that row and its photo. Each edit reads the file, makes a writable copy
 * aimed at the same path, writes it and closes both. The file must exist first, or getWorkbook
 * throws and the method returns false or -1.
 */
package com.milatro.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelUtlis
{
    //文件名
    private static String fileName =Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib/idcard.xls";
    //工作表名
    private static String sheetName = "idcard";
    //title
    private static String [] titles = new String []{"读卡时间","姓名","性别","民族","出生日期","住址","最新地址","身份证号","签证机关",
            "有效期","指纹信息","头像"};
    /**
     * Formats the read time that addRow puts in column 0.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Reloaded from the "config" preferences in addContent and dele before the counter is read.
     */
    private static SharedPreferences sp;
    private static WritableCellFormat formatTitle ;

    // 设置字体
    private static void getFont(){
        // Builds a red, 9-point, wrapped Times format into formatTitle; if setColour throws
        // WriteException, the trace is printed and formatTitle stays unset.
        WritableFont fontTitle = new WritableFont(WritableFont.TIMES, 9,
                WritableFont.NO_BOLD);
        try {

            fontTitle.setColour(Colour.RED);
            formatTitle = new WritableCellFormat(fontTitle);
            formatTitle.setWrap(true);
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    //创建一个excel文件
    public static void createXls(){
        // Runs on its own thread, so the call returns at once; an addContent called straight after
        // may not find the file yet.
        new Thread(){

            @Override
            public void run() {
                WritableWorkbook wwb=null;
                try {
                    // An existing file is left alone, so rows already logged are never cleared.
                    if (new File(fileName).exists()) {
                        return;
                    }
                    //创建Excel的工作簿
                    wwb=Workbook.createWorkbook(new File(fileName));
                    if (wwb!=null) {
                        WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"), 12,
                                WritableFont.NO_BOLD);
                        WritableCellFormat format1 = new WritableCellFormat(font1);
                        format1.setAlignment(Alignment.CENTRE);
                        format1.setVerticalAlignment(VerticalAlignment.CENTRE);
                        format1.setWrap(true);
                        WritableSheet ws=wwb.createSheet(sheetName, 0);
                        // Writes the header into row 0, columns 0 to 11.
                        for (int i = 0; i < titles.length; i++) {
                            Label label= new Label(i, 0, titles[i], format1);
                            ws.addCell(label);
                        }
                        //写入工作表
                        wwb.write();
                        wwb.close();
                    }
                } catch (Exception e) {
                }

            }
        }.start();

    }
    //添加内容
    public static boolean addContent(Context ctx,IDCardInfo info) {
        Workbook wb = null;
        String xiangpian=null;
        sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Row to write next; default 1 because row 0 is the header, so the first add fills row 1.
        int index = sp.getInt("xls_index", 1);
        try {
            WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"), 12,
                    WritableFont.NO_BOLD);
            WritableCellFormat format1 = new WritableCellFormat(font1);
            format1.setAlignment(Alignment.CENTRE);
            format1.setVerticalAlignment(VerticalAlignment.CENTRE);
            format1.setWrap(true);
            // Turns the latest zp.bmp into zp.png; a missing png below means no photo could be
            // made, and no row is written.
            saveMyBitmap();
            xiangpian = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib/zp.png";
            if (!new File(xiangpian).exists()) {
                return false;
            }
            wb= Workbook.getWorkbook(new File(fileName));
            // jxl cannot edit in place: the read-only workbook is copied into a writable one at
            // the same path, and write() replaces the file.
            WritableWorkbook book = Workbook.createWorkbook(new File(fileName), wb);
            WritableSheet sheet =  book.getSheet(0);
            addRow(sheet, index, info, format1);
            // Anchors the photo one cell wide and one cell high at column 11, on the same row as
            // the data.
            WritableImage image = new WritableImage(11, index, 1, 1,new File(xiangpian));
            sheet.addImage(image);
            book.write();
            book.close();
            // The read-only workbook is closed only after the copy has been written.
            wb.close();
        }catch (Exception e) {
            return false;
        }
        // The counter moves on only after a successful write; writing row 3 saves 4.
        index++;
        sp.edit().putInt("xls_index", index).commit();
        return true;
    }
    // 将卡的信息写入第 index 行
    private static void addRow(WritableSheet sheet, int index, IDCardInfo info, WritableCellFormat format1) throws WriteException {
        // Fills columns 0 to 10 of the given row; a Label at a filled position replaces that cell,
        // which is why upate can reuse this method to overwrite.
        Label lbl1 = new Label(0,index,df.format(new Date()),format1);
        Label lbl2 = new Label(1,index,info.getPeopleName(),format1);
        Label lbl3 = new Label(2,index,info.getSex(),format1);
        Label lbl4 = new Label(3,index,info.getPeople(),format1);
        Label lbl5 = new Label(4,index,info.getBirthDay(),format1);
        Label lbl6 = new Label(5,index,info.getAddr(),format1);
        Label lbl11 = new Label(6,index,info.getNewAddr(),format1);
        Label lbl7 = new Label(7,index, info.getIDCard(),format1);
        Label lbl8 = new Label(8,index,info.getDepartment(),format1);
        // Column 9 holds the validity period as start and end joined by "-".
        Label lbl9 = new Label(9,index,info.getStrartDate()+"-"+info.getEndDate(),format1);
        Label lbl10 = new Label(10,index,getFp(info.getFpDate()),format1);
        sheet.addCell(lbl1);
        sheet.addCell(lbl2);
        sheet.addCell(lbl3);
        sheet.addCell(lbl4);
        sheet.addCell(lbl5);
        sheet.addCell(lbl6);
        sheet.addCell(lbl7);
        sheet.addCell(lbl8);
        sheet.addCell(lbl9);
        sheet.addCell(lbl10);
        sheet.addCell(lbl11);
    }
    //修改
    public static boolean upate(IDCardInfo info) {
        Workbook wb = null;
        try {
            // Finds the row by ID number; the read time is refreshed, while the photo and the
            // counter stay unchanged.
            int index = Contains(info);
            if (index < 0) {
                return false;
            }
            WritableFont font1 = new WritableFont(WritableFont.createFont("楷体_GB2312"), 12,
                    WritableFont.NO_BOLD);
            WritableCellFormat format1 = new WritableCellFormat(font1);
            format1.setAlignment(Alignment.CENTRE);
            format1.setVerticalAlignment(VerticalAlignment.CENTRE);
            format1.setWrap(true);
            wb= Workbook.getWorkbook(new File(fileName));
            WritableWorkbook book = Workbook.createWorkbook(new File(fileName), wb);
            WritableSheet sheet =  book.getSheet(0);
            addRow(sheet, index, info, format1);
            Log.e("ExcelUpdate",index+"");
            book.write();
            book.close();
            wb.close();
        }catch (Exception e) {
            return false;
        }
        return true;
    }
    //删除
    public static boolean dele(Context ctx,IDCardInfo info){
        Workbook wb = null;
        int index = Contains(info);
        if (index < 0) {
            return false;
        }
        WritableWorkbook book = null ;
        WritableSheet sheet = null;
        try {
            wb= Workbook.getWorkbook(new File(fileName));
            book = Workbook.createWorkbook(new File(fileName), wb);
            sheet = book.getSheet(0);
            int imageNumbers = sheet.getNumberOfImages();
            Log.e("Excel","图片数量："+imageNumbers);
            // Photos are added one per row starting at row 1, so the photo of row index sits at
            // image position index-1; for example, row 3 uses image 2.
            WritableImage wImage = sheet.getImage(index-1);
            sheet.removeImage(wImage);
            // Photos after the removed one are moved up a row before removeRow, so each stays
            // beside its data.
            adjustImages(sheet, index);
            sheet.removeRow(index);
            book.write();
            book.close();
            wb.close();
        }catch (Exception e) {
            return false;
        }
        // After a delete the counter goes back by one, so the next add fills the row that was
        // freed at the end.
        sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
        int index1 = sp.getInt("xls_index", 1);
        sp.edit().putInt("xls_index", index1-1).commit();
        Log.e("Excel",index+"图片数量："+sheet.getNumberOfImages());
        return true;
    }

    // 重新设置被删除行之后的图片所在行
    private static boolean adjustImages(WritableSheet sheet, int index) {
        try {
            int imageNumbers = sheet.getNumberOfImages();


            Log.e("Excel","图片数量："+imageNumbers);
            ArrayList<WritableImage> images = new ArrayList<WritableImage>();
            // Starts at index-1 because the deleted photo is already gone and later photos have
            // moved down a position; deleting row 2 from rows 1 to 4 leaves photos on rows 1, 3
            // and 4, and this loop moves rows 3 and 4 up to 2 and 3.
            for (int i = index-1; i < imageNumbers; i++) {
                images.add(sheet.getImage(i));
            }
            for(int i=0;i<images.size();i++){
                images.get(i).setRow(images.get(i).getRow() - 1);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // 将头像 zp.bmp 转存为 zp.png
    public static void saveMyBitmap(){
        try {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib/zp.png");
            // The old png is deleted first; if zp.bmp cannot be opened, the exception comes before
            // a new png is made, so addContent sees no file.
            if(f.exists())
            {
                f.delete();
            }
            FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/wltlib/zp.bmp");
            Bitmap mBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            FileOutputStream fOut = new FileOutputStream(f);
            // Quality 100 is passed, but PNG is lossless.
            mBitmap.compress(Bitmap.CompressFormat.PNG,
                    100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 按身份证号查找所在行，找不到返回 -1
    public static int Contains(IDCardInfo info)
    {
        // Scans every row from 0, header included, comparing column 7 with the card's ID number
        // and returning the first matching row; any read error, such as a row with fewer than
        // eight cells, gives -1.
        int result=-1;
        try {
            Workbook book= Workbook.getWorkbook(new File(fileName));
            Sheet sheet = book.getSheet(0);
            int count=sheet.getRows();
            for (int i = 0; i <count; i++) {
                Log.e("XLS",sheet.getRow(i)[7].getColumn()+"");
                String idcard_no= sheet.getRow(i)[7].getContents();
                if (idcard_no.equals(info.getIDCard())) {
                    book.close();
                    return i;
                }
                else{
                    result=-1;
                }
            }
            book.close();
        } catch (Exception e) {
            e.printStackTrace();
            result=-1;
        }
        return result;
    }

    /**
     * Reads two fingerprint blocks 512 bytes apart: bytes 4 to 6 and 516 to 518. A first byte of 1
     * means present, the next is the finger code and the next the quality; otherwise "no
     * fingerprint" is written. The array needs at least 519 bytes.
     */
    private static String getFp(byte []fp){
        String m_FirstFPInfo="";
        String m_SecondFPInfo="";
        if(fp[4] == 1){
            m_FirstFPInfo = String.format("指位：%s。指纹质量：%d \n", GetFPcode(fp[5]), fp[6]);
        }
        else{
            m_FirstFPInfo = "身份证无指纹 \n";
        }
        if(fp[516] == 1){
            m_SecondFPInfo = String.format("指位：%s。指纹质量：%d \n", GetFPcode(fp[517]), fp[518]);
        }
        else{
            m_SecondFPInfo = "身份证无指纹 \n";
        }
        return m_FirstFPInfo+"\n"+m_SecondFPInfo;
    }

    /**
     * Maps finger codes to text: 11 to 15 are right thumb to little finger, 16 to 20 the same for
     * the left hand, 97 to 99 are uncertain right, left or other, and any other value is
     * "unknown".
     */
    private static String GetFPcode(int FPcode){
        switch(FPcode)
        {
            case 11: return "右手拇指";
            case 12: return "右手食指";
            case 13: return "右手中指";
            case 14: return "右手环指";
            case 15: return "右手小指";
            case 16: return "左手拇指";
            case 17: return "左手食指";
            case 18: return "左手中指";
            case 19: return "左手环指";
            case 20: return "左手小指";
            case 97: return "右手不确定指位";
            case 98: return "左手不确定指位";
            case 99: return "其他不确定指位";
            default: return "未知";
        }
    }

}
