/*
 * Turns a JSON print template and a JSON data document into one string of label-printer commands.
 * gePrnCmdStr repairs the loosely written template, reads the page settings and hands each entry
 * of its "obj" list to printBand, which sends header, data and footer bands to their own printer;
 * each band becomes a separate block that opens with a "!" line (offset, DPIX, DPIY, height) and
 * closes with PRINT. Inside a band, printObject sends text, line, barcode, QR and image items to
 * their writers, and only text reports extra height from wrapping, which the band adds to a
 * running offset so later items move down. Item text may hold [key] or [table.key] fields, which
 * replaceField fills from the data. TRepObjPara holds the geometry and style of the template, of
 * each band and of each item, and font and alignment fall back from item to band to template.
 */
package com.rentevik.ygj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every band and item writer appends to a StringBuffer that the caller passes in, so output order
 * is the order of the template's lists.
 */
public class MyBluetoothRpt
{
    /**
     * Created lazily by instance(); later calls reuse it, so DPIX and DPIY carry over from one
     * gePrnCmdStr call to the next.
     */
    static MyBluetoothRpt myBluetoothRptFmt;
    /**
     * Written into the "!" header line of every band block; gePrnCmdStr overwrites it from the
     * template's "dpix" when that key holds an integer.
     */
    int DPIX;
    int DPIY;
    /**
     * Geometry and style of one template, band or item, read from its JSON object; the band and
     * item writers build one per object each time they run.
     */
    class TRepObjPara
    {
        public int top;
        public int left;
        public int bottom;
        public int right;
        public int height;
        public int width;
        public int lines;
        public int font_name;
        public int font_size;
        public int pattern;
        public String type;
        public String dtname;
        public String text;
        public String align;
        public String format;
        public String formatstr;

        TRepObjPara()
        {
            this.top = 0;
            this.left = 0;
            this.bottom = 0;
            this.right = 0;
            this.height = 0;
            this.width = 0;
            this.lines = 0;
            this.font_name = 0;
            this.font_size = 0;
            this.pattern = 0;
            this.type = "";
            this.dtname = "";
            this.text = "";
            this.align = "";
            this.format = "";
            this.formatstr = "";
        }
        /**
         * Every numeric key is read as text and parsed as an int, so a missing key, a non-numeric
         * value or a decimal such as 12.5 yields the default.
         */
        TRepObjPara(JSONObject json){
            this.top     = jsonGetInt(json,"top",0);
            this.left    = jsonGetInt(json,"left",0);
            this.bottom  = jsonGetInt(json,"bottom",0);
            this.right   = jsonGetInt(json,"right",0);
            this.height  = jsonGetInt(json,"height",0);
            this.width   = jsonGetInt(json,"width",0);
            this.lines   = jsonGetInt(json,"lines",0);
            // The default of -1 marks the font as unset, so printTextObject can fall back to the
            // band or template; a real 0 still counts as set.
            this.font_name = jsonGetInt(json,"font_name",-1);
            this.font_size = jsonGetInt(json,"font_size",-1);
            this.pattern   = jsonGetInt(json,"pattern",0);
            this.type    = jsonGetStr(json, "type");
            // The JSON key "data" names the dataset the band or item reads its fields from.
            this.dtname  = jsonGetStr(json, "data");
            this.text    = jsonGetStr(json, "text");
            this.align   = jsonGetStr(json, "align");
            this.format  = jsonGetStr(json, "format");
            this.formatstr = jsonGetStr(json, "formatstr");
        }
        /**
         * For example {"top":"15"} and {"top":15} both give 15, while a missing "top" gives the
         * defaultValue.
         */
        private int jsonGetInt(JSONObject json,String key,int defaultValue)
        {
            return ObjectToIntDef(jsonGetStr(json, key), defaultValue);
        }
        private String jsonGetStr(JSONObject json, String key)
        {
            String result = "";
            try
            {
                // optString returns "" for a missing key and the text form of a number, so 15
                // comes back as "15".
                result = json.optString(key);
            }catch (Exception e){}
            return result;
        }
        /**
         * Any value that Integer.parseInt rejects, "" included, leaves defaultValue unchanged.
         */
        private int ObjectToIntDef(Object value, int defaultValue)
        {
            if (value != null){
                try
                {
                    defaultValue = Integer.parseInt(String.valueOf(value));
                }catch (Exception e){}
            }
            return defaultValue;
        }
    }

    /**
     * The first call creates the shared instance; every later call returns that same object.
     */
    public static MyBluetoothRpt instance() {
        if (myBluetoothRptFmt != null)  return myBluetoothRptFmt;
        myBluetoothRptFmt = new MyBluetoothRpt();
        return myBluetoothRptFmt;
    }
    /**
     * Both resolutions start at 200 until a template sets "dpix" or "dpiy".
     */
    public MyBluetoothRpt(){
        DPIX = 200;
        DPIY = 200;
    }

    public int getIsChkImg(String templJsonStr)
    {
        // Unparseable text or a missing "chkimg" returns 0.
        JSONObject json = getJson(fixJsonFormat(templJsonStr));
        return ObjectToIntDef(jsonGetStr(json, "chkimg"), 0);
    }

    /**
     * Returns "" when either input is empty or fails to parse; only the template is repaired by
     * fixJsonFormat, so the data must already be strict JSON.
     */
    public String gePrnCmdStr(String templJsonStr,String dataJsonStr) {
        if (templJsonStr.equals("") || dataJsonStr.equals("")) return "";
        JSONObject jsonTemp = getJson(fixJsonFormat(templJsonStr));
        JSONObject jsonData = getJson(dataJsonStr);
        if (jsonTemp == null || jsonData == null) return "";
        // A missing "dpix" or "dpiy" keeps the value left by the previous call on the shared
        // instance, which starts at 200.
        DPIX = ObjectToIntDef(jsonGetStr(jsonTemp, "dpix"), DPIX);
        DPIY = ObjectToIntDef(jsonGetStr(jsonTemp, "dpiy"), DPIY);
        // The template's own values (left, top, font, align) act as the outermost fallback for
        // every band and item.
        TRepObjPara TemplParam = new TRepObjPara(jsonTemp);
        JSONArray jsonBands = getJsonArr(jsonTemp, "obj");
        StringBuffer prnCmdBuffer = new StringBuffer("");
        // Each element of the template's "obj" list becomes one band, printed in list order; an
        // element that is not an object reaches printBand as null and prints nothing.
        for (int i = 0; i < jsonBands.length(); i++){
            JSONObject jsonBand = getJsonArrObj(jsonBands, i);
            printBand(prnCmdBuffer, jsonBand, TemplParam, jsonData);
        }
        // Turns each two-character sequence backslash-n left in the text into a real line break in
        // the command string.
        return prnCmdBuffer.toString().replace("\\n","\n");
    }

    /**
     * Type names are matched without regard to case; any other type, or a missing one, adds
     * nothing.
     */
    private void printBand(StringBuffer buffer, JSONObject jsonBand, TRepObjPara parentParam, JSONObject jsonData){
        String bandtype = jsonGetStr(jsonBand, "type");
        if (bandtype.equalsIgnoreCase("HeaderBand")){
            printHeaderBand(buffer, jsonBand, parentParam, jsonData);
        }else if (bandtype.equalsIgnoreCase("DataBand")){
            printDataBand(buffer, jsonBand, parentParam, jsonData);
        }
        if (bandtype.equalsIgnoreCase("FooterBand")){
            printFooterBand(buffer, jsonBand, parentParam, jsonData);
        }
    }

    /**
     * Prints the band once, against one data object, and makes its block height the band height
     * plus the extra height reported by wrapped text.
     */
    private void printHeaderBand(
            StringBuffer prnCmdBuffer,
            JSONObject jsonBand,
            TRepObjPara parentParam, JSONObject jsonData){
        // 单据头
        JSONArray jsonObjeList = getJsonArr(jsonBand, "obj");
        TRepObjPara bandParam = new TRepObjPara(jsonBand);
        // When the dataset is an array, getJsonObj gives its first row, so a header shows the
        // first record's fields.
        JSONObject jsonObj = bandParam.dtname != "" ? getJsonObj(jsonData, bandParam.dtname) : null;
        StringBuffer sBandPrnStr = new StringBuffer();
        int h = 0;
        // An element of the band's list is either one object, printed at the current offset, or an
        // array of objects that share one row.
        for (int i = 0; i < jsonObjeList.length(); i++){
            JSONObject jsonObje = getJsonArrObj(jsonObjeList, i);
            if (jsonObje != null)
            {
                h += printObject(sBandPrnStr, jsonObje, bandParam, parentParam, jsonData, jsonObj, h);
                continue;
            }
            // 同一行的多个对象，取最大增加高度
            JSONArray jsonArr = getJsonArrObj2(jsonObjeList, i);
            if (jsonArr != null)
            {
                // For example, two items in a row whose wrapping adds 0 and 48 move the offset by
                // 48, not 48.
                int jh = 0;
                for (int j = 0; j < jsonArr.length(); j++)
                {
                   jsonObje = getJsonArrObj(jsonArr, j);
                   if (jsonObje != null) {
                       int objHeight = printObject(sBandPrnStr, jsonObje, bandParam, parentParam, jsonData, jsonObj, h);
                       if (objHeight > jh) jh = objHeight;
                   }
               }
               h += jh;
            }
        }
        // The horizontal offset of the whole block is the template left plus the band left; item
        // positions inside the block add only the band left.
        int iX = parentParam.left + bandParam.left;
        int iHeight = h + bandParam.height;
        // Opens the block with offset, resolutions, total height and a quantity of 1; the item
        // commands and the closing PRINT follow.
        prnCmdBuffer.append("! "+iX+" "+DPIX+" "+DPIY+" "+iHeight+" 1 \n");
        prnCmdBuffer.append(sBandPrnStr);
        prnCmdBuffer.append("PRINT \n");
    }

    /**
     * Repeats the band's item list once for each row of its dataset and stacks the rows vertically
     * in one block.
     */
    private void printDataBand(
            StringBuffer prnCmdBuffer,
            JSONObject jsonBand,
            TRepObjPara parentParam, JSONObject jsonData){
        // 数据
        JSONArray jsonObjeList = getJsonArr(jsonBand, "obj");
        TRepObjPara bandParam = new TRepObjPara(jsonBand);
        JSONArray jsonObjs = null;
        // Dtname usually names an array of rows. A single object, or no dtname at all, is
        // wrapped into a one-element array so the band prints once.
        if (!Objects.equals(bandParam.dtname, "")){
            jsonObjs = getJsonArr(jsonData, bandParam.dtname);
        }
        if (jsonObjs == null){
            // A dtname missing from the data puts a null row into the array, so the band still
            // prints once and fields without a dot come out empty.
            JSONObject j = getJsonObj(jsonData, bandParam.dtname);
            jsonObjs = new JSONArray();
            jsonObjs.put(j);
        }
        int iLeft   = parentParam.left + bandParam.left;
        int iHeight = bandParam.height;
        int iPrnHeight = 0;
        StringBuffer sBandPrnStr = new StringBuffer();
        // An empty dataset array skips this loop, leaving a block of height 0 with no item
        // commands.
        for (int i = 0; i < jsonObjs.length(); i++)
        {
            JSONObject jsonObjsobj = getJsonArrObj(jsonObjs, i);
            // The extra wrap height is reset for each row, and items are placed at the height of
            // all earlier rows plus this row's extra so far.
            int h = 0;
            for (int j = 0; j < jsonObjeList.length(); j++){
                JSONObject jsonObje = getJsonArrObj(jsonObjeList, j);
                if (jsonObje != null) {
                    h += printObject(sBandPrnStr, jsonObje, bandParam, parentParam,
                            jsonData, jsonObjsobj, iPrnHeight + h);
                    continue;
                }
                JSONArray jsonArr = getJsonArrObj2(jsonObjeList, j);
                if (jsonArr != null) {
                    int jh = 0;
                    for (int k = 0; k < jsonArr.length(); k++)
                    {
                        jsonObje = getJsonArrObj(jsonArr, k);
                        if (jsonObje != null)
                        {
                            int objHeight = printObject(sBandPrnStr, jsonObje, bandParam, parentParam, jsonData, jsonObjsobj, iPrnHeight + h);
                            if (objHeight > jh) jh = objHeight;
                        }
                    }
                    h += jh;
                }
            }
            // With band height 30 and three rows where only the second wraps by 24, rows start at
            // 0, 30 and 84, and the block height is 114.
            iPrnHeight += iHeight + h;
        }
        // The block is written after all rows, because its header line needs the total height
        // first.
        prnCmdBuffer.append("! "+iLeft+" "+DPIX+" "+DPIY+" "+iPrnHeight+" 1 \n");
        prnCmdBuffer.append(sBandPrnStr);
        prnCmdBuffer.append("PRINT \n");
    }

    /**
     * Works like printHeaderBand: one data object, the first row of an array dataset, and block
     * height equal to band height plus wrap height.
     */
    private void printFooterBand(
            StringBuffer prnCmdBuffer,
            JSONObject jsonBand,
            TRepObjPara parentParam, JSONObject jsonData){
        // 单据尾
        JSONArray jsonObjeList = getJsonArr(jsonBand, "obj");
        TRepObjPara bandParam = new TRepObjPara(jsonBand);
        JSONObject jsonObj = bandParam.dtname != "" ? getJsonObj(jsonData, bandParam.dtname) : null;
        StringBuffer sBandPrnStr = new StringBuffer();
        int h = 0;
        for (int i = 0; i < jsonObjeList.length(); i++){
            JSONObject jsonObje = getJsonArrObj(jsonObjeList, i);
            if (jsonObje != null)
            {
                h += printObject(sBandPrnStr, jsonObje, bandParam, parentParam, jsonData, jsonObj, h);
                continue;
            }
            JSONArray jsonArr = getJsonArrObj2(jsonObjeList, i);
            if (jsonArr != null)
            {
                int jh = 0;
                for (int j = 0; j < jsonArr.length(); j++)
                {
                    jsonObje = getJsonArrObj(jsonArr, j);
                    if (jsonObje != null) {
                        int objHeight = printObject(sBandPrnStr, jsonObje, bandParam, parentParam, jsonData, jsonObj, h);
                        if (objHeight > jh) jh = objHeight;
                    }
                }
                h += jh;
            }
        }
        int iX = parentParam.left + bandParam.left;
        int iHeight = h + bandParam.height;
        prnCmdBuffer.append("! "+iX+" "+DPIX+" "+DPIY+" "+iHeight+" 1 \n");
        prnCmdBuffer.append(sBandPrnStr);
        prnCmdBuffer.append("PRINT \n");
    }

    /**
     * The band's values arrive as parentParam and the template's as TemplParam; jsonObj is the
     * current row that plain [key] fields read from.
     */
    private int printObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, JSONObject jsonData, JSONObject jsonObj, int iTopPadding)
    {
        int H = 0;
        String objFormat = CommonFunction.jsonGetFieldDef(jsonObje, "type", "");
        if (objFormat.equalsIgnoreCase("TextObject")){
            H = printTextObject(prnCmdBuffer, jsonObje, parentParam, TemplParam, jsonData, jsonObj, iTopPadding);
        }else if (objFormat.equalsIgnoreCase("LineObject")){
            printLineObject(prnCmdBuffer, jsonObje, parentParam, TemplParam, iTopPadding);
        }else if (objFormat.equalsIgnoreCase("InvLineObject")){
            printInvLineObject(prnCmdBuffer, jsonObje, parentParam, TemplParam, iTopPadding);
        }else if (objFormat.equalsIgnoreCase("BarCodeObject")){
            printBarCodeObject(prnCmdBuffer, jsonObje, parentParam, TemplParam, jsonData, jsonObj, iTopPadding);
        }else if (objFormat.equalsIgnoreCase("QrCodeObject")){
            printQrCodeObject(prnCmdBuffer, jsonObje, parentParam, TemplParam, jsonData, jsonObj, iTopPadding);
        }else if (objFormat.equalsIgnoreCase("ImageObject")){
            printImageObject(prnCmdBuffer, jsonObje, parentParam, TemplParam, jsonData, jsonObj, iTopPadding);
        }
        // Only text items report height; lines, codes and images return 0 and never move later
        // items.
        return H;
    }

    /**
     * 打印文本（TEXT 指令），返回多行文本额外占用的高度
     */
    private int printTextObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, JSONObject jsonData, JSONObject jsonObj, int iTopPadding)
    {
        TRepObjPara ObjePara = new TRepObjPara(jsonObje);
        // 字体、字号
        int iFontName;
        // A value of -1 means unset, so the font falls to the band, then the template, then 4.
        if (ObjePara.font_name >= 0){
            iFontName = ObjePara.font_name;
        }else if (parentParam.font_name >= 0){
            iFontName = parentParam.font_name;
        }else if (TemplParam.font_name >= 0){
            iFontName = TemplParam.font_name;
        }else{
            iFontName = 4;
        }
        // The size falls back the same way, but ends at 0 when no level sets it.
        int iFontSize = 0;
        if (ObjePara.font_size >= 0){
            iFontSize = ObjePara.font_size;
        }else if (parentParam.font_size >= 0){
            iFontSize = parentParam.font_size;
        }else if (TemplParam.font_size >= 0){
            iFontSize = TemplParam.font_size;
        }
        // 对齐
        String align = "";
        if (ObjePara.align != "")  align = ObjePara.align;
        else if (parentParam.align != "") align = parentParam.align;
        else if (TemplParam.align != "") align = TemplParam.align;
        // 数据格式、数据字段
        String format    = ObjePara.format;
        String formatstr = ObjePara.formatstr;
        int iLeft = ObjePara.left + parentParam.left;
        // Text is placed at the item position plus the band position plus the row offset from the
        // caller.
        int iTop  = ObjePara.top  + parentParam.top + iTopPadding;
        String s  = replaceField(ObjePara.text, jsonData, jsonObj, format, formatstr);
        // 根据对齐设置打印指令
        Boolean needLeft = false;
        // CENTER or RIGHT changes justification for the commands that follow, so it is reset with
        // LEFT after the text.
        if (align.equalsIgnoreCase("center")) {
            prnCmdBuffer.append("CENTER \n");
            needLeft = true;
        }else if (align.equalsIgnoreCase("right")){
            prnCmdBuffer.append("RIGHT \n");
            needLeft = true;
        }
        int lastiTop = 0;
        if (ObjePara.width > 0) //需要换行的文本，按宽度拆分成多行
        {
            // For example width 4 turns "abc中d" into "abc中,d", which prints as two TEXT lines,
            // "abc中" then "d".
            String strs = splitStr(s, ObjePara.width);
            String[] ss = strs.split(",");
            int iLine = ss.length;
            // A positive "lines" caps the printed lines; the rest of the split text is dropped.
            if (ObjePara.lines > 0 && ObjePara.lines < iLine){
                iLine = ObjePara.lines;
            }
            for (int i = 0; i < iLine; i++){
                prnCmdBuffer.append(
                        "TEXT "+iFontName+" "+iFontSize+" "+iLeft+" "+(iTop + i * ObjePara.height)+" " + ss[i] + " \n");
            }
            // Extra height beyond the first line: three lines of height 24 return 48, which the
            // band adds to its offset.
            lastiTop = (iLine - 1) * ObjePara.height;
        }
        else
        {
            prnCmdBuffer.append(
                    "TEXT "+iFontName+" "+iFontSize+" "+iLeft+" "+iTop+" "+s+" \n");
        }
        if (needLeft){
            prnCmdBuffer.append("LEFT \n");
        }
        return lastiTop;
    }

    /**
     * 打印直线（LINE 指令）
     */
    private void printLineObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, int iTopPadding)
    {
        // Coordinates come from the item alone plus iTopPadding; the band's left and top are not
        // added here.
        TRepObjPara ObjePara = new TRepObjPara(jsonObje);
        int iLeft = ObjePara.left;
        int iRight = ObjePara.right;
        int iTop = ObjePara.top + iTopPadding;
        int iBottom = ObjePara.bottom + iTopPadding;
        // 打印线型
        if (ObjePara.pattern > 0){
            prnCmdBuffer.append("PATTERN "+ObjePara.pattern+" \n");
        }
        // 打印直线
        prnCmdBuffer.append("LINE "+iLeft+" "+iTop+" "+iRight+" "+iBottom+" "+ObjePara.width+" \n");
    }

    /**
     * 打印反显直线（INVERSE-LINE 指令）
     */
    private void printInvLineObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, int iTopPadding)
    {
        // Takes the same coordinates as printLineObject, but wraps the command in the alignment
        // switch used by text.
        TRepObjPara ObjePara = new TRepObjPara(jsonObje);
        int iLeft = ObjePara.left;
        int iRight = ObjePara.right;
        int iTop = ObjePara.top + iTopPadding;
        int iBottom = ObjePara.bottom + iTopPadding;
        // 对齐
        String align = "";
        if (ObjePara.align != "")  align = ObjePara.align;
        else if (parentParam.align != "") align = parentParam.align;
        else if (TemplParam.align != "") align = TemplParam.align;
        // 根据对齐设置打印指令
        Boolean needLeft = false;
        if (align.equalsIgnoreCase("center")) {
            prnCmdBuffer.append("CENTER \n");
            needLeft = true;
        }else if (align.equalsIgnoreCase("right")){
            prnCmdBuffer.append("RIGHT \n");
            needLeft = true;
        }
        prnCmdBuffer.append("INVERSE-LINE "+iLeft+" "+iTop+" "+iRight+" "+iBottom+" "+ObjePara.width+" \n");
        if (needLeft){
            prnCmdBuffer.append("LEFT \n");
        }
    }

    /**
     * 打印条码（BARCODE 128 指令），高度未设置时为 50
     */
    private void printBarCodeObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, JSONObject jsonData, JSONObject jsonObj, int iTopPadding)
    {
        TRepObjPara ObjePara = new TRepObjPara(jsonObje);
        // The band and template heights are not consulted for barcodes; only the item's own height
        // or 50 is used.
        int height = ObjePara.height > 0 ? ObjePara.height : 50;
        // 位置
        int iLeft = ObjePara.left + parentParam.left;
        int iTop  = ObjePara.top + parentParam.top + iTopPadding;
        // 对齐
        String align = "";
        if (ObjePara.align != "")  align = ObjePara.align;
        else if (parentParam.align != "") align = parentParam.align;
        else if (TemplParam.align != "") align = TemplParam.align;
        // Fields are filled with no format, so date and number formats never apply to barcode
        // data.
        String s = replaceField(ObjePara.text, jsonData, jsonObj, "", "");
        // 根据对齐设置打印指令
        Boolean needLeft = false;
        if (align.equalsIgnoreCase("center")) {
            prnCmdBuffer.append("CENTER \n");
            needLeft = true;
        }else if (align.equalsIgnoreCase("right")){
            prnCmdBuffer.append("RIGHT \n");
            needLeft = true;
        }
        // 一维码 CODE128
        prnCmdBuffer.append("BARCODE "+128+" "+1+" "+1+" "+height+" "+iLeft+" "+iTop+" "+s+" \n");
        if (needLeft){
            prnCmdBuffer.append("LEFT \n");
        }
    }

    /**
     * 打印 QR Code（B QR 指令，Model 2，单元宽度 6，MA 自动设置）
     */
    private void printQrCodeObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, JSONObject jsonData, JSONObject jsonObj, int iTopPadding)
    {
        // Position adds the band offset and row offset as text does; the filled text goes on the
        // MA line between B QR and ENDQR.
        TRepObjPara ObjePara = new TRepObjPara(jsonObje);
        int iLeft = ObjePara.left + parentParam.left;
        int iTop  = ObjePara.top + parentParam.top + iTopPadding;
        // 对齐
        String align = "";
        if (ObjePara.align != "")  align = ObjePara.align;
        else if (parentParam.align != "") align = parentParam.align;
        else if (TemplParam.align != "") align = TemplParam.align;
        String s = replaceField(ObjePara.text, jsonData, jsonObj, "", "");
        // 根据对齐设置打印指令
        Boolean needLeft = false;
        if (align.equalsIgnoreCase("center")) {
            prnCmdBuffer.append("CENTER \n");
            needLeft = true;
        }else if (align.equalsIgnoreCase("right")){
            prnCmdBuffer.append("RIGHT \n");
            needLeft = true;
        }
        prnCmdBuffer.append("B QR "+iLeft+" "+iTop+" M 2 U 6 \n");
        prnCmdBuffer.append("MA,"+s+" \n");
        prnCmdBuffer.append("ENDQR \n");
        if (needLeft){
            prnCmdBuffer.append("LEFT \n");
        }
    }

    /**
     * The item text, after fields are filled, is either YGIMAGE.name for an image fetched through
     * DataFunction or a Base64 image; empty text prints nothing.
     */
    private void printImageObject(StringBuffer prnCmdBuffer, JSONObject jsonObje, TRepObjPara parentParam, TRepObjPara TemplParam, JSONObject jsonData, JSONObject jsonObj, int iTopPadding)
    {
        TRepObjPara ObjePara = new TRepObjPara(jsonObje);
        int iLeft = ObjePara.left + parentParam.left;
        int iTop  = ObjePara.top + parentParam.top + iTopPadding;
        String s = replaceField(ObjePara.text, jsonData, jsonObj, "", "");
        if (s.length() <= 0) return;
        // YGIMAGE.xxx 由服务端取图，否则按 Base64 图片处理
        Map<String, String> img = CommonFunction.StrLeft(s, ".").equalsIgnoreCase("YGIMAGE") ?
                getYGBinaryImage(CommonFunction.StrRight(s, "."), ObjePara.width, ObjePara.height) :
                getBinaryImage(s, ObjePara.width, ObjePara.height);
        // 宽度换算为字节数
        int width  = (CommonFunction.ObjectToIntDef(img.get("width"), 0) - 1) / 8 + 1;
        int height = CommonFunction.ObjectToIntDef(img.get("height"), 0);
        String contain = "";
        if (img.containsKey("contain")) contain = img.get("contain");
        // The pixel width becomes bytes per row: 10 pixels give (10-1)/8+1 = 2. An empty image map
        // gives width 1, height 0 and no data.
        prnCmdBuffer.append("EG "+width+" "+height+" "+iLeft+" "+iTop+" "+contain+" \n");
    }

    /**
     * The result holds "contain", "width" and "height" as strings, or stays empty when the fetch
     * fails, any key is missing or the data is empty.
     */
    private Map<String, String> getYGBinaryImage(String filename, final int nwidth, final int nheight)
    {
        Map<String, String> m = new HashMap<String, String>();
        CommonCls.TOuter Outer = DataFunction.M_GetYGBinaryImage(filename, nwidth, nheight);
        if (Outer.r)
        {
            try
            {
                JSONObject j = new JSONObject(Outer.s);
                // getString and getInt throw on a missing key, which the catch turns into an empty
                // map.
                String contain = j.getString("Contain");
                int d_width  = j.getInt("width");
                int d_height = j.getInt("height");
                if (contain != null && !contain.equals(""))
                {
                    m.put("contain",contain);
                    m.put("width",""+d_width);
                    m.put("height",""+d_height);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return m;
    }

    /**
     * Same result map as getYGBinaryImage, but the image comes from M_GetBinaryImage with a path.
     */
    private Map<String, String> getBinaryImage2(String path, final int nwidth, final int nheight) {
        Map<String, String> m = new HashMap<String, String>();
        CommonCls.TOuter Outer = DataFunction.M_GetBinaryImage(path, nwidth, nheight);
        if (Outer.r)
        {
            try
            {
                JSONObject j = new JSONObject(Outer.s);
                String contain = j.getString("Contain");
                int d_width  = j.getInt("width");
                int d_height = j.getInt("height");
                if (contain != null && !contain.equals(""))
                {
                    m.put("contain",contain);
                    m.put("width",""+d_width);
                    m.put("height",""+d_height);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return m;
    }

    /**
     * Width and height are those of the resized bitmap, so they match the hex data that pic2Pcx
     * builds from it.
     */
    private Map<String, String> getBinaryImage(String base64str, final int nwidth, final int nheight) {
        Map<String, String> m = new HashMap<String, String>();
        Bitmap bitmap = resizeImg(base64str, nwidth, nheight);
        // Text that is no picture leaves the map empty, as a failed YGIMAGE fetch does.
        if (bitmap == null) return m;
        int d_width  = bitmap.getWidth();
        int d_height = bitmap.getHeight();
        String contain = pic2Pcx(bitmap);
        if (contain != null && !contain.equals(""))
        {
            m.put("contain",contain);
            m.put("width",""+d_width);
            m.put("height",""+d_height);
        }
        return m;
    }

    /**
     * Any exception while decoding or resizing, such as malformed Base64, returns null.
     */
    private Bitmap resizeImg(String base64str,int nwidth,int nheight){
        try{
            //解码字符串
            byte[] bitmapArray = Base64.decode(base64str, Base64.DEFAULT);
            //将解码得到的二进制数组变成bitmap对象
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            return Common_File.SmallImage(bitmap,nwidth,nheight);
        }catch (Exception e){

        }
        return null;
    }

    // 位图转为按行 8 像素一字节的十六进制串
    private String pic2Pcx(Bitmap bmp){
        // Each row is padded to a whole number of bytes: width 10 gives w = 6 and 16 bits per row,
        // while width 16 needs no padding.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int w = 8 - width % 8;
        if (w == 8) w = 0;
        int nwidth = width + w;
        String contain = "";
        int tmpb, i, j, b;
        for (i = 0; i < height; i++){
            tmpb = 0;
            b = 0x80;
            for (j = 0; j < nwidth; j++){
               // Padding columns count as 0, so they always print blank.
               int pixel = j < width ? getPixelColor(bmp, j, i) : 0;
               // The first pixel of each byte goes to the high bit 0x80; a darkness of 128 or more
               // sets the bit.
               if (pixel >= 128) {
                   tmpb |= b;
               }else{
                   tmpb &= ~b;
               }
               b >>= 1;
               if (b == 0){
                   b = 0x80;
                   // Every completed byte adds exactly two hex digits, so a row of 16 bits adds
                   // four characters.
                   contain += intToHex(tmpb);
                   tmpb = 0;
               }
            }
        }
        return contain;
    }

    /**
     * Returns darkness from 0 to 255: opaque black gives 255-(255/4) = 192 and prints, opaque
     * white gives 0, and any fully transparent pixel gives 0.
     */
    private int getPixelColor(Bitmap bitmap,int x,int y){
        int pixel = bitmap.getPixel(x, y);
        int a = Color.alpha(pixel);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        return (a!=0?255-(a+r+g+b)/4:0);
    }

    /**
     * Builds upper-case hex by taking n%16 digits from the low end and reversing; 171 gives "AB".
     */
    private String intToHex(int n) {
        if (n == 0) return "00";
        StringBuilder sb = new StringBuilder(8);
        char []hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        while(n != 0){
            sb = sb.append(hexDigits[n%16]);
            n = n/16;
        }
        String hex=sb.reverse().toString();
        // Pads single digits so 5 becomes "05"; bytes from pic2Pcx never exceed 255, so the result
        // is two characters.
        if (hex.length()==1) hex = "0"+hex;
        return hex;
    }

    /**
     * Replaces each bracketed field: "No:[head.no] Qty:[qty]" with data {"head":[{"no":"A1"}]} and
     * row {"qty":"3"} gives "No:A1 Qty:3".
     */
    private String replaceField(String text, JSONObject jsonData, JSONObject jsonObj, String format, String formatstr)
    {
        String patternStr = "\\[(.*?)\\]";
        Pattern r = Pattern.compile(patternStr);
        Matcher m = r.matcher(text);
        String str = text;
        while(m.find()){
            String key = m.group(1);
            String[] keys = key.split("\\.");
            String value = "";
            // A key with exactly one dot reads a field of that dataset in jsonData, using its
            // first row when it is an array; other keys read the current row as a whole.
            if (keys.length == 2) {
                JSONObject jsonObjx = getJsonObj(jsonData, keys[0]);
                value = jsonGetStr(jsonObjx, keys[1]);
                value = fieldValueFormat(value, format, formatstr);
                // Every occurrence of the same field is replaced at once, and quoteReplacement
                // keeps "$" or "\" in a value literal.
                str = str.replaceAll("\\[" + Pattern.quote(key) + "\\]", Matcher.quoteReplacement(value));
            }else {
                value = jsonGetStr(jsonObj, key);
                value = fieldValueFormat(value, format, formatstr);
                str = str.replaceAll("\\[" + Pattern.quote(key) + "\\]", Matcher.quoteReplacement(value));
            }
        }
        return str;
    }

    /**
     * The same format applies to every field in one text; an unknown or empty format leaves the
     * value as it is.
     */
    private String fieldValueFormat(String value, String format, String formatstr)
    {
        if (format.equalsIgnoreCase("date")){
            // An empty formatstr falls back to "yyyy/MM/dd" for both date kinds and "#0.####" for
            // numbers.
            value = CommonFunction.ObjectToDateStr(value, formatstr == "" ? "yyyy/MM/dd" : formatstr);
        }else if (format.equalsIgnoreCase("udate")){
            value = CommonFunction.UnixDateToDateStr(value, formatstr == "" ? "yyyy/MM/dd" : formatstr);
        }else if (format.equalsIgnoreCase("number")){
            value = CommonFunction.formatDoubleStr(value, formatstr =="" ? "#0.####" : formatstr);
        }
        return value;
    }

    // 按宽度插入逗号分行，非单字节字符按 2 计
    private String splitStr(String text, int width)
    {
        String sResult = "";
        int charWidth = 0, lw = 0;
        for (int i = 0; i < text.length(); i++) {
            String s = "" + text.charAt(i);
            if (s.equals("")) break;
            sResult = sResult + text.charAt(i);
            charWidth = getStrLength("" + text.charAt(i));
            lw += charWidth;
            // A comma follows the character that brings the line to the width or past it; a text
            // that fills the last line exactly ends with a comma, which String.split drops.
            if (lw >= width){
                sResult = sResult + ",";
                lw = 0;
            }
        }
        return sResult;
    }

    private int getStrLength(String string){
        int len = 0;
        for (int i = 0; i < string.length(); i++)
        {
            int codePoint = string.codePointAt(i);
            // Characters above 255, such as Chinese ones, count as 2, so two of them fill a width
            // of 4.
            len += (codePoint >= 0 && codePoint <= 255) ? 1 : 2;
        }
        return len;
    }

    /**
     * Also removes commas that come just before a closing bracket, so "[1,2,]" becomes "[1,2]".
     */
    private String fixJsonFormat(String templJsonStr)
    {
        //模板中Json数据：键没有用引号包住，值 单引号需换成双引号，需要修补
        String repjsonstr = templJsonStr.replaceAll(",\\s*([\\]}])", "$1");
        // Quotes bare keys, so {top:1} becomes {"top":1}. Only a word right after "{" or "," is a
        // key, so "HH:mm" inside a value stays as it is. Keys already in double or single quotes
        // are left alone.
        repjsonstr = repjsonstr.replaceAll("([{,]\\s*)(\\w+)(\\s*:)", "$1\"$2\"$3");
        // Every single quote, including one inside a text value, becomes a double quote.
        repjsonstr = repjsonstr.replace("'", "\"");
        return repjsonstr;
    }

    /**
     * Text that does not parse gives null after printing the stack trace.
     */
    private JSONObject getJson(String str){
        JSONObject result = null;
        try
        {
            result = new JSONObject(str);
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Prefers the first element of a non-empty array under namex, and otherwise reads namex as an
     * object; null when both fail.
     */
    private JSONObject getJsonObj(JSONObject json, String namex)
    {
        JSONArray list = getJsonArr(json, namex);
        JSONObject result = null;
        if (list != null && list.length() > 0)
        {
            result = getJsonArrObj(list, 0);
            if (result != null) return result;
        }
        try
        {
            result = json.getJSONObject(namex);
        }catch (Exception e){}
        return result;
    }

    /**
     * A missing key, a value of another type or a null json returns null.
     */
    private JSONArray getJsonArr(JSONObject json, String namex)
    {
        JSONArray result = null;
        try{
            result = json.getJSONArray(namex);
        }catch (Exception e){}
        return result;
    }

    /**
     * Returns null when the element is absent or is not an object, such as a row array in a band
     * list.
     */
    private JSONObject getJsonArrObj(JSONArray array, int i)
    {
        JSONObject result = null;
        try
        {
            result = array.getJSONObject(i);
        }catch (Exception e){}
        return result;
    }

    /**
     * Returns null when the element is not an array, so band loops test getJsonArrObj first and
     * only then this.
     */
    private JSONArray getJsonArrObj2(JSONArray array, int i)
    {
        JSONArray result = null;
        try
        {
            result = array.getJSONArray(i);
        }catch (Exception e){}
        return result;
    }

    /**
     * A null json is caught and gives "", so field lookups against a missing row produce empty
     * text.
     */
    private String jsonGetStr(JSONObject json, String key)
    {
        String result = "";
        try
        {
            result = json.optString(key);
        }catch (Exception e){}
        return result;
    }

    /**
     * Same parsing rule as TRepObjPara.ObjectToIntDef, used for the template-level "dpix", "dpiy"
     * and "chkimg".
     */
    private int ObjectToIntDef(Object value, int defaultValue)
    {
        if (value != null){
            try
            {
                defaultValue = Integer.parseInt(String.valueOf(value));
            }catch (Exception e){}
        }
        return defaultValue;
    }
}
