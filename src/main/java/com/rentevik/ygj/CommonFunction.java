/*
 * Static helpers for an Android client: device and client identity, screen metrics, text-to-number
 * and text-to-date conversions with fallbacks, string building, Base64, gzip and hex encoding,
 * permission-flag checks, JSON field access, bitmap handling and regex matching. Shared state sits
 * in static fields of CommonInfo (MachineSerial, MachineName, LocalIpAddress, Client_TokenA/B,
 * App_Ver, userInfo.popedom, WxQrcodeRegExs) and in ScreenType here. Identity values are cached
 * lazily in those fields, with an empty string meaning not yet computed. ReSetClientToken writes
 * App_Ver, so it must run before GetClientInfo for clientVer to carry the real version name. Many
 * converters catch every exception and return a caller-supplied default instead of failing.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 该类用于定义项目中会基本会使用到的常用函数
 **/
public class CommonFunction {


    //重新设置客户端码
    public static void ReSetClientToken(Activity activity) {
        // Token A is a fresh random UUID, so it changes on every call. Token B comes from the
        // device serial, which stays the same across calls because getMachineSerial caches it.
        // Both are uppercased and wrapped in braces.
        CommonInfo.Client_TokenA = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        CommonInfo.Client_TokenB = "{" + getMachineSerial(activity).toUpperCase() + "}";
        // GetClientInfo reads App_Ver later to build its clientVer field, so this assignment has
        // to happen before that call.
        CommonInfo.App_Ver = GetCurVersionName(activity);
    }

    /**
     * 获取客户端信息报告
     *
     * @return
     */
    public static String GetClientInfo() {
        // Stays "" if building the JSON throws. With the org.json library, putting a null value
        // removes the key, so when getLocalIpAddress finds no address the clientIP key is left out
        // rather than set to null.
        String clientInfo = "";
        try {
            JSONObject json = new JSONObject();
            String clientName = CommonFunction.getMachineName();
            String clientIP = CommonFunction.getLocalIpAddress();
            // Prefixes the stored version name, e.g. App_Ver "1.2.0" gives "android 1.2.0". If
            // ReSetClientToken has not run, this uses whatever App_Ver currently holds.
            String clientVer = "android " + CommonInfo.App_Ver;
            json.put("clientName", clientName);
            json.put("clientIP", clientIP);
            json.put("clientVer", clientVer);
            clientInfo = json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientInfo;
    }

    /**
     * 获取机器的序列号(unique for every android)
     *
     * @return
     */
    public static String getMachineSerial(Context context) {
        // A non-empty CommonInfo.MachineSerial is treated as already computed and returned
        // directly. If DeviceUuidFactory throws, the field keeps its previous value, which is what
        // gets returned, and the next call tries again. Requires the field to be non-null.
        if (!CommonInfo.MachineSerial.equals("")) return CommonInfo.MachineSerial;
        try {
            CommonInfo.MachineSerial = (new DeviceUuidFactory(context)).getDeviceUuid().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommonInfo.MachineSerial;
    }

    /**
     * 获取机器名称
     *
     * @return
     */
    public static String getMachineName() {
        // Same lazy-cache pattern as getMachineSerial, keyed on CommonInfo.MachineName being
        // non-empty; the value is the device model string from Build.MODEL.
        if (!CommonInfo.MachineName.equals("")) return CommonInfo.MachineName;
        try {
            CommonInfo.MachineName = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CommonInfo.MachineName;
    }


    // 获取IP地址
    public static String getLocalIpAddress() {
        // A non-empty cached value wins. Otherwise every interface and each of its addresses is
        // walked in enumeration order, and the host address of the first one that is not loopback
        // is returned. That address may be IPv4 or IPv6 depending on that order.
        if (!CommonInfo.LocalIpAddress.equals("")) return CommonInfo.LocalIpAddress;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only loopback addresses are skipped; the first other address ends both loops
                    // at once.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Reached when no non-loopback address exists or enumeration throws a SocketException, so
        // callers must handle null.
        return null;
    }


    //取版本信息
    public static String getversion(Activity activity) {
        // Builds the JSON by string concatenation, e.g. version "1.2.0" on OS release "13" gives
        // {"appversion":"1.2.0","osversion":"13","systemname":"android"}.
        return "{\"appversion\":\"" + GetCurVersionName(activity) + "\"" + ",\"osversion\":\"" + Build.VERSION.RELEASE + "\"" + ",\"systemname\":\"android\"}";
    }

    //获取当前版本名
    public static String GetCurVersionName(Activity activity) {
        // Stays "0" if the package lookup throws NameNotFoundException; otherwise it is the
        // manifest versionName.
        String version = "0";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    //获取当前版本号
    public static int GetCurVersionCode(Activity activity) {
        // Stays 0 if the package lookup fails, so 0 means unknown rather than a real version code.
        int version = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /******************************************************************************
     * 返回屏幕参数  返回值对应的含义 0=宽度 1=高度 2=屏幕密度DPI  3=屏幕密度(对应120 160 240)
     *******************************************************************************/
    public static int GetScreenPara(Activity activity, int para) {
        // Chains the two overloads below: first fills a DisplayMetrics for the activity's display,
        // then picks one field by the para code.
        return GetScreenPara(GetScreenPara(activity), para);
    }

    public static int GetScreenPara(DisplayMetrics metric, int para) {
        // A para outside 0–3 matches no case and returns 0.
        int result = 0;
        switch (para) {
            case 0:/**< 宽度 */
                result = metric.widthPixels;
                break;
            case 1:/**< 高度 */
                result = metric.heightPixels;
                break;
            case 2:/**< 屏幕密度DPI（120/160/240） */
                result = metric.densityDpi;
                break;
            case 3:/**< 屏幕密度(对应120 160 240) */
                // Scales the density factor by 100 and truncates, e.g. 1.5 gives 150, 2.75 gives
                // 275 and 1.3312 gives 133.
                result = (int) (metric.density * 100);
                break;

        }
        return result;
    }

    public static DisplayMetrics GetScreenPara(Activity activity) {
        DisplayMetrics metric = new DisplayMetrics();
        // Metrics come from the default display in its current rotation, so widthPixels and
        // heightPixels swap when the device turns.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric;
    }

    //将dip 转换为px
    public static int dip2px(Context context, float dipValue) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel, e.g. 11
        // dp at density 1.5 is 16.5 + 0.5 = 17.0, giving 17.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    //将px 转换为dip
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction, e.g. 25 px at density 2.0 is 12.5 + 0.5 = 13.0,
        // giving 13.
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * Cached screen size class; -1 means not determined, and GetScreenSizeType returns any value
     * of 0 or more directly.
     */
    static public int ScreenType = -1;

    /**
     * 获取屏幕尺寸类型 >>>>>>>>>>>>>>>>>>
     * 0 手机(400dp)      1 墨水屏(600dp)
     * 2 7寸Pad(900dp)    3 10寸Pad(1200dp)
     * 4 超大(1800dp)       =-1 正在初始化
     *
     * @return
     */
    public static int GetScreenSizeType(Activity activity) {
        // A cached class of 0 or more skips the metrics lookup.
        if (ScreenType >= 0) return ScreenType;
        DisplayMetrics p = GetScreenPara(activity);
        // Takes the longer side so the class does not depend on orientation, then divides by
        // density to get dp. For example, 1920x1080 at density 3 gives 640 dp, which is class 1,
        // and 2560x1600 at density 2 gives 1280 dp, which is class 3.
        int w = p.widthPixels <= p.heightPixels ? p.heightPixels : p.widthPixels;
        w = (int) (w / p.density);

        // Thresholds are strict, so exactly 600 dp is still class 0 and exactly 1200 dp is class
        // 2.
        if (w > 1800) return 4;
        if (w > 1200) return 3;
        if (w > 900) return 2;
        if (w > 600) return 1;
        return 0;
    }

    /**
     * 获取当前屏幕方向 =1横屏 =0竖屏
     *
     * @param activity
     * @return
     */
    public static int GetScreenOrientation(Activity activity) {
        int mOrientation = activity.getResources().getConfiguration().orientation;
        // Any orientation other than landscape, including undefined, is reported as 0.
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    /**
     * 将输入流转换成字符串
     *
     * @param inputStream
     * @return
     */
    public static String inputStream2String(InputStream inputStream) {
        // Reads line by line and appends "\n" after each line, so non-empty output always ends in
        // a newline and CRLF endings become LF. Bytes are decoded with the platform default
        // charset. The stream is closed in the finally block even when reading fails, and text
        // read before an IOException is still returned.
        StringBuilder sb = new StringBuilder("");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * 字符串转成utf8
     *
     * @param str
     * @return
     */

    public static String string2Utf8(String str) {
        String result = str;
        try {
            // Encodes with the platform default charset and decodes as UTF-8. On Android the
            // default charset is UTF-8, so the text comes back equal to the input.
            result = new String(str.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    //格式化数值变成字符串
    public static String formatDoubleStr(Object str) {
        // The value goes through String.valueOf, so null becomes "null", which fails to parse and
        // is formatted as 0.0, giving "0".
        return formatDoubleStr(CommonFunction.parseDoubleDef(String.valueOf(str), 0.0));
    }

    public static String formatDoubleStr(Object str, String fmt) {
        return formatDoubleStr(CommonFunction.parseDoubleDef(String.valueOf(str), 0.0), fmt);
    }

    public static String formatDoubleStr(double d) {
        // -0.0 变成 0.0
        if (d == 0.0) d = 0.0;
        // The pattern keeps at least one integer digit and up to four fraction digits with
        // trailing zeros dropped and no grouping, e.g. 3.14159 gives "3.1416", 2.5 gives "2.5",
        // 7.0 gives "7" and 1234567.0 gives "1234567".
        return formatDoubleStr(d, "#0.####");
    }

    public static String formatDoubleStr(double d, String fmt) {
        String result = "";
        // A DecimalFormat built this way takes its symbols from the default locale, so the decimal
        // separator can be a comma on some devices.
        DecimalFormat df = new DecimalFormat();
        // applyPattern runs before the try, so an invalid pattern throws IllegalArgumentException
        // to the caller instead of returning "".
        df.applyPattern(fmt);
        try {
            result = df.format(d);
        } catch (Exception e) {

        }
        return result;
    }

    //将字符串变成double
    public static double parseDoubleDef(String str, double defaultval) {
        try {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as "NaN",
            // "Infinity" and "1.5d". Null or unparsable text throws and leaves the default
            // unchanged.
            defaultval = Double.parseDouble(str);
        } catch (Exception e) {

        }
        return defaultval;
    }


    //格式化日期数值变成字符串
    public static String formatDateStr(String data, String unfmt, String fmt) {
        String result = "";
        // Both formats use the default locale and are created per call. parse(String) reads from
        // the start and ignores trailing text, and an unparsable prefix throws ParseException,
        // which leaves the result as "".
        DateFormat unFmt = new SimpleDateFormat(unfmt);
        DateFormat Fmt = new SimpleDateFormat(fmt);
        Date dt = null;
        try {
            dt = unFmt.parse(data);
            result = Fmt.format(dt);
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * 日期转成字符串
     *
     * @param dt
     * @param fmt
     * @param defaultstr
     * @return
     */
    public static String DateToStrDef(Date dt, String fmt, String defaultstr) {
        try {
            // An empty fmt falls back to yyyy-MM-dd HH:mm:ss. A null fmt or null dt throws inside
            // the try, so defaultstr is returned.
            if (fmt.equals("")) fmt = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(fmt);
            defaultstr = sdf.format(dt);
        } catch (Exception e) {

        }
        return defaultstr;
    }
    //对象(ISO时间)转成时间字符串

    public static String ObjectToDateStr(final Object value) {
        return ObjectToDateStr(value, "");
    }

    public static String ObjectToDateStr(final Object value, String fmt) {
        String result = "";
        try {
            // Cuts the text at the first "+" (only when it is not at index 0) and turns every "T"
            // into a space, so an ISO value shaped like yyyy-MM-ddTHH:mm:ss+08:00 becomes
            // yyyy-MM-dd HH:mm:ss. Any trailing fraction or negative offset is left in place and
            // ignored when parsing.
            String tt = CommonFunction.StrLeft(String.valueOf(value), "+").replace("T", " ");
            // fmt is the output pattern only; the input is always parsed as yyyy-MM-dd HH:mm:ss.
            if (fmt.equals("")) fmt = "yyyy-MM-dd HH:mm:ss";
            // An unparseable value makes formatDateStr return "".
            result = CommonFunction.formatDateStr(tt, "yyyy-MM-dd HH:mm:ss", fmt);
        } catch (Exception e) {

        }
        return result;
    }


    public static Date StrToDateDef(String datastr, String fmt, Date defaultval) {
        Date result = defaultval;
        if (fmt.equals("")) fmt = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        ParsePosition pos = new ParsePosition(0);
        // The ParsePosition overload returns null instead of throwing when no date can be read
        // from index 0. Text after a readable prefix is ignored.
        result = formatter.parse(datastr, pos);
        // A null parse result means the text did not match fmt, so the caller's default is used.
        if (result == null) {
            result = defaultval;
        }
        return result;
    }

    /**
     * Unlike ObjectToDateStr, FmtStr here is the input pattern used to parse the cleaned text, not
     * an output pattern.
     */
    public static Date ObjectToDateDef(Object str, String FmtStr, Date defaultval) {
        Date result = defaultval;
        if (FmtStr.equals("")) FmtStr = "yyyy-MM-dd HH:mm:ss";
        try {
            // Applies the same "+" cut and "T" to space rewrite as ObjectToDateStr before parsing.
            String tt = CommonFunction.StrLeft(String.valueOf(str), "+").replace("T", " ");
            SimpleDateFormat formatter = new SimpleDateFormat(FmtStr);
            ParsePosition pos = new ParsePosition(0);
            result = formatter.parse(tt, pos);
            if (result == null) {
                result = defaultval;
            }
        } catch (Exception e) {

        }
        return result;
    }

    public static String UnixDateToDateStr(Object unixDate, String FmtStr) {
        String result = "";
        try {
            // The number is treated as milliseconds since the epoch by Date(long), so a value
            // counted in seconds must be multiplied by 1000 first. Text that is not an integer
            // becomes 0 and yields "".
            Long unixDateVal = CommonFunction.ObjectToLongDef(unixDate, 0);
            // Zero and negative values are treated as no date and give "".
            if (unixDateVal > 0) {
                if (FmtStr.equals("")) FmtStr = "yyyy-MM-dd HH:mm:ss";
                Date dt = new Date(unixDateVal);
                SimpleDateFormat formatter = new SimpleDateFormat(FmtStr);
                result = formatter.format(dt);
            }
        } catch (Exception e) {

        }
        return result;
    }

    //返回  0 等于  1=大于  -1=小于
    public static int DateCompare(String datestr1, String datestr2) {
        try {
            // Both strings must match this fixed pattern. Any failure, including null input, is
            // logged and returns 0, which looks the same as two equal dates.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dt1 = sdf.parse(datestr1);
            Date dt2 = sdf.parse(datestr2);
            return DateCompare(dt1, dt2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int DateCompare(Date dt1, Date dt2) {
        int result = 0;
        // Only the sign of the millisecond difference matters: 1 when dt1 is later, -1 when
        // earlier, 0 when equal.
        long diff = dt1.getTime() - dt2.getTime();
        if (diff > 0)
            result = 1;
        else if (diff < 0)
            result = -1;
        else
            result = 0;

        return result;
    }

    //取得最小时间
    public static Date GetMinDate() {
        Date mindt = new Date();
        mindt.setYear(0);
        mindt.setMonth(0);
        mindt.setDate(0);
        mindt.setHours(0);
        mindt.setMinutes(0);
        mindt.setSeconds(0);
        // Setting the instant to 0 ms makes the returned Date the epoch, regardless of the fields
        // set above.
        mindt.setTime(0); //最小时间
        return mindt;
    }

    public static Date Date_AddDay(Date originalDate, int val) {
        // Uses a Calendar in the default time zone. Adding to DAY_OF_MONTH carries into the month
        // and year, a negative val subtracts days, and the wall-clock time is kept across
        // daylight-saving changes.
        Calendar c = Calendar.getInstance();
        c.setTime(originalDate);
        c.add(Calendar.DAY_OF_MONTH, val);
        return c.getTime();
    }


    //对象转成整数型
    public static long ObjectToLongDef(Object val, long defaultval) {
        long result = defaultval;
        try {
            // Conversion goes through text, so Integer 5 becomes "5" and then 5, while Double 5.0
            // becomes "5.0", which Long.parseLong rejects, so the default is returned.
            if (val != null) result = CommonFunction.StrToLongDef(String.valueOf(val), defaultval);
        } catch (Exception e) {
            result = defaultval;
        }

        return result;
    }

    //字符串转成整数型
    public static long StrToLongDef(String str, long defaultval) {
        long result = defaultval;
        try {
            // Long.parseLong rejects whitespace, decimal points and values outside the long range,
            // and each of these falls back to defaultval. A leading "+" is accepted.
            if (str != null) result = Long.parseLong(str);
        } catch (Exception e) {
            result = defaultval;
        }

        return result;
    }

    //对象转成双浮点数
    public static double ObjectToDoubleDef(Object val, double defaultval) {
        double result = defaultval;
        try {
            // Routed through String.valueOf, so Integer 3 becomes "3" and then 3.0. Null returns
            // the default without trying to parse.
            if (val != null) result = CommonFunction.StrToDoubleDef(String.valueOf(val), defaultval);
        } catch (Exception e) {
            result = defaultval;
        }

        return result;
    }

    //字符串转成双浮点数
    public static double StrToDoubleDef(String str, double defaultval) {
        double result = defaultval;
        try {
            if (str != null) result = Double.parseDouble(str);
        } catch (Exception e) {
            result = defaultval;
        }

        return result;
    }

    //对象转成整数型
    public static int ObjectToIntDef(Object val, int defaultval) {
        int result = defaultval;
        try {
            // Integer.parseInt needs plain integer text within int range, so "12.0" or
            // "3000000000" returns defaultval.
            if (val != null) result = Integer.parseInt(String.valueOf(val));
        } catch (Exception e) {
            result = defaultval;
        }

        return result;
    }

    //对象转成布尔型
    public static boolean ObjectToBoolDef(Object val, boolean defaultval) {
        boolean result = defaultval;
        try {
            // Boolean.parseBoolean never throws and returns true only for "true" in any letter
            // case. "1" or "yes" gives false, so the default is used only when val is null.
            if (val != null) result = Boolean.parseBoolean(String.valueOf(val));
        } catch (Exception e) {
            result = defaultval;
        }
        return result;
    }


    public static String ObjectToStrDef(Object val) {
        return ObjectToStrDef(val, "", 0);
    }

    public static String ObjectToStrDef(Object val, int rspacewidth) {
        return ObjectToStrDef(val, "", rspacewidth);
    }

    public static String ObjectToStrDef(Object val, String defaultval) {
        return ObjectToStrDef(val, defaultval, 0);
    }

    /**
     * The other three overloads delegate here, with "" as the default and 0 as the width when
     * those are not given.
     */
    public static String ObjectToStrDef(Object val, String defaultval, int rspacewidth) {
        String result = "";
        try {
            if (val != null) {
                result = String.valueOf(val);
            } else {
                result = defaultval;
            }
            // A literal "null" text is treated as missing. This covers org.json's JSONObject.NULL,
            // whose text form is "null".
            if (result.equals("null")) result = defaultval;
        } catch (Exception e) {
            result = defaultval;
        }
        // Trailing spaces are added only to a non-empty result, e.g. ("ab", width 2) gives "ab  ",
        // while an empty value stays "".
        if (rspacewidth > 0 && !result.equals("")) {
            for (int i = 0; i < rspacewidth; i++) result += " ";
        }
        return result;
    }


    public static String MakeStr(String str1, String str2, String token) {
        return MakeStr(str1, str2, token, true);
    }


    public static String MakeStr(String str1, String str2, String token, boolean Addkuohao) {
        String result = "";
        // If either side is blank after trimming, the two sides are simply joined, so the
        // non-blank side comes back untouched. Null arguments throw NullPointerException.
        if (str1.trim().equals("") || str2.trim().equals("")) {
            result = str1 + str2;
        } else {
            if (Addkuohao) {
                // Wraps both sides so the joined expression keeps its grouping, e.g. ("x=1",
                // "y=2", " and ") gives "(x=1) and (y=2)".
                result = "(" + str1 + ")" + token + "(" + str2 + ")";
            } else {
                result = str1 + token + str2;
            }
        }
        return result;
    }


    public static String StrAddPre(String str, String addpre) {
        return StrAddPre(str, addpre, "");
    }

    public static String StrAddPre(String str, Object addpre, int rspacewidth) {
        String SpaceStr = "";
        addpre = CommonFunction.ObjectToStrDef(addpre, "");
        for (int i = 0; i < rspacewidth; i++) SpaceStr += " ";
        return StrAddPre(String.valueOf(addpre), str, SpaceStr);
    }

    public static String StrAddPre(String str, String addpre, String rstr) {
        // Null or empty str is returned as is, so no prefix or suffix is added to missing text;
        // e.g. ("5", "x", "!") gives "x5!".
        if (str == null || str.equals("")) return str;
        return addpre + str + rstr;
    }

    /**
     * Takes the text before the first delimiter, and only when the delimiter is found after index
     * 0. For example, ("a+b", "+") gives "a", ("+b", "+") gives "+b", and an absent delimiter
     * returns the whole string.
     */
    public static String StrLeft(String SrcStr, String delimiter) {
        String result = SrcStr;
        int p = SrcStr.indexOf(delimiter);
        if (p > 0) result = SrcStr.substring(0, p);
        return result;
    }

    /**
     * Takes the text after the first delimiter under the same index rule as StrLeft, e.g.
     * ("a+b+c", "+") gives "b+c".
     */
    public static String StrRight(String SrcStr, String delimiter) {
        String result = SrcStr;
        int p = SrcStr.indexOf(delimiter);
        if (p > 0) result = SrcStr.substring(p + delimiter.length(), SrcStr.length());
        return result;
    }


    /***************************************************************************************
     * 去除字符串中的危险代码
     **************************************************************************/

    public static String ReplaceDangerCode(String str) {
        return ReplaceDangerCode(str, true);
    }

    public static String ReplaceDangerCode(String str, boolean trimSpace) {
        // Applies the listed literal replacements one after another, in order. Single quotes are
        // doubled, and each listed keyword is removed together with the spaces shown around it.
        // For example, "it's" becomes "it''s" and "a or b" becomes "ab".
        String result = str.replace("'", "''").replace(" or ", "").replace(" and ", "").replace("insert ", "").replace("delete ", "")
                .replace("drop ", "").replace("update ", "").replace("truncate ", "").replace("asc(", "(").replace("mid(", "(")
                .replace("char(", "(").replace("xp_cmdshell", "").replace("exec master", "").replace("net localgroup administrators", "")
                .replace("net user", "");

        // Trimming runs after all replacements, so spaces left at the ends by removed keywords are
        // dropped too.
        if (trimSpace) result = result.trim();
        return result;
    }


    public static String repeatChar(String s, int count) {
        String ret = "";
        // Returns "" when count is 0 or negative. BinToHexStr uses this for its zero padding.
        for (int i = 0; i < count; i++) {
            ret += s;
        }
        return ret;
    }

    public static String replaceCharAsIndex(String s, int index, String s1) {
        String ret = s;
        int len = s.length();
        // Empty input is returned unchanged.
        if (len <= 0) return ret;
        // An index past the end is moved to the last character, e.g. ("abc", 5, "X") gives "abX".
        // A negative index makes substring throw, so index must be 0 or more.
        if (index >= len) index = len - 1;
        // The one character at index is replaced by the whole of s1, so the length can change,
        // e.g. ("abc", 1, "XY") gives "aXYc".
        ret = s.substring(0, index) + s1 + s.substring(index + 1);
        return ret;
    }

    /***************************************************************************************
     * 检查网络是否可用
     **************************************************************************/
    public static boolean checkNetwork(Context context) {
        boolean flag = false;
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false; otherwise the result is that network's isAvailable flag.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            flag = connectivityManager.getActiveNetworkInfo().isAvailable();
        }
        return flag;
    }

    /***************************************************************************************
     * BASE64 加密和解密
     **************************************************************************/
    public static String base64EnCode(String value) {
        // NO_WRAP keeps the encoded text on one line with no line breaks.
        return base64EnCode(value, Base64.NO_WRAP);
    }

    public static String base64EnCode(String value, int flags) {
        // Null, "" and the literal text "null" all encode to "". The bytes come from the default
        // charset, which is UTF-8 on Android.
        if (value == null || value.equals("") || value.equals("null")) return "";
        return Base64.encodeToString(value.getBytes(), flags);
    }

    public static String base64DeCode(String value) {
        // Null, "" and "null" return "" without decoding.
        if (value == null || value.equals("") || value.equals("null")) return "";
        try {
            // Invalid Base64 makes Base64.decode throw. The exception is caught, so the input
            // comes back unchanged and the caller cannot tell it was not decoded.
            byte[] b = Base64.decode(value, Base64.DEFAULT);
            value = new String(b);
        } catch (Exception e) {

        }
        return value;
    }


    public static String GzipDeCompress(String GzipString) {
        String result = "";
        try {
            // Input is Base64 text holding gzip bytes. The data is inflated in 1024-byte chunks
            // and decoded as UTF-8. Bad Base64, non-gzip data or a truncated stream all give "".
            byte[] bf = Base64.decode(GzipString, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(bf);
            java.util.zip.GZIPInputStream gis = new GZIPInputStream(bais);
            ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int c;
            while ((c = gis.read(buf)) != -1) {
                bos.write(buf, 0, c);
            }
            byte[] data = bos.toByteArray();
            bos.close();
            gis.close();
            bais.close();
            result = new String(data, "UTF-8");
        } catch (Exception e) {

        }

        return result;
    }


    /**************************************************
     * 二进制字符串转换成16进制字符串
     *************************************************/
    public static String BinToHexStr(String binstr) {
        String result = "";

        try {
            // Pads with zeros on the right to a multiple of 4, then maps each 4-bit group to one hex
            // digit. For example, "101" becomes "1010", which gives "A".
            String tempbin = binstr + repeatChar("0", (4 - binstr.length() % 4) % 4);
            // After padding, the length is a multiple of 4, so every group has exactly four bits.
            int num = tempbin.length() / 4;
            for (int i = 0; i < num; i++) {
                //取出4个字符
                String stri = tempbin.substring((i * 4), (i * 4) + 4);
                // Each group is read in base 2, e.g. "110000011" pads to "110000011000", which
                // gives the groups C, 1 and 8 and so "C18". A character other than 0 or 1 throws;
                // the digits produced before it are kept.
                BigInteger bi = new BigInteger(stri, 2);
                result += bi.toString(16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // BigInteger.toString(16) gives lowercase digits, so the result is uppercased at the end.
        result = result.toUpperCase();

        return result;
    }


    /**************************************************
     * 16进制字符串转换成二进制字符串
     *************************************************/
    public static String HexToBinstr(String hexstr) {
        String result = "";
        try {
            for (int i = 0; i < hexstr.length(); i++) {
                String newItem = "";
                // Each hex character is turned into 4 bits padded with zeros on the left, e.g.
                // "A3" gives "1010" + "0011" = "10100011". An invalid character throws, and the
                // bits built before it are returned.
                String stri = Integer.toBinaryString(Integer.valueOf(hexstr.substring(i, i + 1), 16));
                for (int iknt = 0; iknt < 4 - stri.length(); iknt++) newItem += "0";
                newItem += stri;
                result += newItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**************************************************
     * 验证访问权
     * "B":模块权限判断
     * "C":按钮操作权限判断
     *************************************************/
    public static boolean IsPopedomedB(int PopeNo) {
        boolean result = false;
        // Reads the flags of the current user from CommonInfo.userInfo, which must be non-null
        // when this is called.
        result = CommonFunction.IsPopedomedB(CommonInfo.userInfo.popedom, PopeNo);
        return result;
    }

    public static boolean IsPopedomedB(String popedom, int PopeNo) {
        boolean result = false;
        int ilen = popedom.length(); //权限长度
        if (ilen <= 0) return result;
        // The popedom text is a string of "0"/"1" flags. A "1" at position 0 grants every module
        // regardless of PopeNo.
        if (popedom.substring(0, 1).equals("1")) result = true;
        // Otherwise only positions from 1 to length-1 are checked. For "0100", PopeNo 1 gives
        // true, PopeNo 2 gives false, and PopeNo 4 is out of range and gives false.
        if (PopeNo > 0 && PopeNo < ilen) {
            if (popedom.substring(PopeNo, PopeNo + 1).equals("1")) result = true;
        }

        return result;
    }

    public static boolean IsPopedomedC(int PopeNo) {
        boolean result = false;
        // Same user flags as IsPopedomedB(int), so CommonInfo.userInfo must be set.
        result = CommonFunction.IsPopedomedC(CommonInfo.userInfo.popedom, PopeNo);
        return result;
    }

    public static boolean IsPopedomedC(String popedom, int PopeNo) {
        boolean result = false;
        int ilen = popedom.length(); //权限长度
        if (ilen <= 0) return result;
        // Unlike the B check, position 0 grants nothing here. For "1000", PopeNo 1 gives false,
        // and PopeNo 0 is always false.
        if (PopeNo > 0 && PopeNo < ilen) {
            if (popedom.substring(PopeNo, PopeNo + 1).equals("1")) result = true;
        }
        return result;

    }

    /*************************************************************************
     * 加密函数
     *************************************************************************/
    public static String EnDecrypt(String instr) {
        // Returns the hex form of the default-charset bytes, two lowercase digits per byte, e.g.
        // "AB" gives "4142".
        return CommonFunction.bytesToHexString(instr.getBytes());
    }

    /**
     * 把字节byte转换为16进制的字符串
     *
     * @param src
     * @return
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0)
            return "";
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps signed bytes to 0–255, so byte -1 gives "ff" rather than a
            // sign-extended value.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                // Single-digit values get a leading zero so every byte takes two characters, e.g.
                // 10 gives "0a".
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    //============================================================
    public static String stringToMD5(String str) {
        byte[] hash;
        try {
            // Hashes the UTF-8 bytes with MD5 and returns 32 lowercase hex characters. Either
            // checked exception gives null.
            hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads values below 0x10 to two digits, which keeps the output at twice the hash
            // length.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


    //分享图片
    public static void ShareImage(Activity activity, Uri imageUri) {
        // An empty Uri starts no share.
        if (imageUri.equals(Uri.EMPTY)) return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType("image/*");
        /*生成分享的主题，做邮件分享时才有效*/
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        // The send intent carries FLAG_ACTIVITY_NEW_TASK. The chooser uses the activity title, and
        // a failure to start it is only logged.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //将图片裁剪成圆形
    public static Bitmap getCroppedRoundBitmap(Bitmap bmp, int radius) { // 圆形剪切
        if (bmp == null) return null;
        // The output is a square of side 2*radius, so radius must be positive for the scaling
        // below to succeed.
        int wid = radius * 2;
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight(); //获取一个正方形
        int squareWidth = 0, squareHeight = 0;
        int x = 0, y = 0; //x轴剪切
        // Center-crops to a square of the shorter side. For example, 200x300 gives y = 50 and a
        // 200x200 square taken from (0, 50).
        if (bmpHeight > bmpWidth) {
            y = (bmpHeight - bmpWidth) / 2;
            squareWidth = squareHeight = bmpWidth;
        } else if (bmpHeight < bmpWidth) {
            x = (bmpWidth - bmpHeight) / 2;
            squareWidth = squareHeight = bmpHeight;
        } else {
            squareWidth = squareHeight = bmpHeight;
        }
        // An image that is already square is used directly without copying.
        Bitmap squareBitmap = bmpHeight == bmpWidth ? bmp : Bitmap.createBitmap(bmp, x, y, squareWidth, squareHeight);
        if (squareBitmap.getWidth() != wid || squareBitmap.getHeight() != wid) {
            // Scales the square to the diameter, e.g. the 200x200 square with radius 50 becomes
            // 100x100.
            squareBitmap = Bitmap.createScaledBitmap(squareBitmap, wid, wid, true);
        }
        // ARGB_8888 keeps an alpha channel, so the area outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(squareBitmap.getWidth(), squareBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, squareBitmap.getWidth(), squareBitmap.getHeight());
        paint.setAntiAlias(true); //防止边缘的锯齿
        paint.setFilterBitmap(true); //对位图进行滤波处理
        paint.setDither(true);
        // Starts from fully transparent pixels, so only the circle area becomes opaque.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(squareBitmap.getWidth() / 2, squareBitmap.getHeight() / 2, squareBitmap.getWidth() / 2, paint); //以Mode.SRC_IN模式合并bitmap和已经draw了的Circle
        // SRC_IN keeps bitmap pixels only where the circle was drawn, so the circle must be drawn
        // first. Drawing the bitmap first would produce a plain square.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squareBitmap, rect, rect, paint);
        return output;

    }


    /**
     * 改变由于软键盘弹出引起界面变形的问题     edit属性 android:windowSoftInputMode="adjustNothing"
     * <p/>
     * int SOFT_INPUT_STATE_UNSPECIFIED = 0;
     * int SOFT_INPUT_STATE_UNCHANGED = 1;
     * int SOFT_INPUT_STATE_HIDDEN = 2;
     * int SOFT_INPUT_STATE_ALWAYS_HIDDEN = 3;
     * int SOFT_INPUT_STATE_VISIBLE = 4;     * int SOFT_INPUT_STATE_ALWAYS_VISIBLE = 5;
     * int SOFT_INPUT_ADJUST_UNSPECIFIED = 0x00;
     * int SOFT_INPUT_ADJUST_RESIZE = 0x10;
     * int SOFT_INPUT_ADJUST_PAN = 0x20;
     */
    public static void chgSoftInputMode(Activity activity, int state) {
        // state 1 = 调整大小(adjustResize)  其他 = 平移(adjustPan)
        if (state == 1)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    //如果收键盘是显示着，关闭键盘
    public static void closeSoftInputPan(Activity activity) {
        InputMethodManager imm;
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The decor view's token identifies the activity window, so no reference to the
            // focused view is needed.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
        }
    }


    /***************************************************************************************
     * 取Josnobject 的字段值
     * 返回为字符串
     **************************************************************************/

    public static String jsonGetFieldDef(JSONObject json, String field_name, String defstr) {
        String result = defstr;
        try {

            // org.json's get throws JSONException for a missing key, which is caught and leaves
            // defstr. A JSON null becomes the text "null", and numbers become their text form.
            Object val = json.get(field_name);

            if (val != null) result = val.toString();


        } catch (JSONException e) {
            e.printStackTrace();

        }
        return result;
    }

    /**
     * 取Josnobject 的字段值
     * 返回为整数
     *
     * @param json
     * @param field_name
     * @param defval
     * @return
     */
    public static int jsonGetFieldAsIntDef(JSONObject json, String field_name, int defval) {
        // A value stored as a double, such as 3.0, becomes "3.0", which Integer.parseInt rejects,
        // so defval is returned.
        String r = jsonGetFieldDef(json, field_name, "");
        // A missing field becomes "", which fails to parse and returns defval.
        return CommonFunction.ObjectToIntDef(r, defval);
    }


    //取出JSONARRAY对象
    public static JSONArray jsonGetFieldAsJSONArray(JSONObject json, String name) {
        JSONArray jsonarr = null;
        try {
            // A missing key or a value that is not an array throws, so null is returned and
            // callers must check for it.
            jsonarr = json.getJSONArray(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarr;
    }

    //JSON对象取String
    public static String JSONArrayGetString(JSONArray array, int i) {
        String result = null;
        try {
            // A failure such as an index out of range is logged and returns null.
            result = array.getString(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将json字符串转换成jsonObject
     *
     * @param jsonstr
     * @return
     */
    public static JSONObject strToJson(String jsonstr) {
        JSONObject json = null;
        try {
            // Malformed JSON text yields null rather than an exception.
            json = new JSONObject(jsonstr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 字符串转bitmap
     *
     * @param string
     * @return
     */
    public static Bitmap stringtoBitmap(String string) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Any Base64 failure is caught. BitmapFactory returns null for bytes that are not a
            // supported image, so either way the result is null.
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Bitmap转字符串
     *
     * @param bitmap
     * @return
     */
    public static String bitmaptoString(Bitmap bitmap) {   //将Bitmap转换成字符串
        String string = null;
        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 100, so any alpha channel is lost. The DEFAULT Base64
            // flags insert line breaks, and stringtoBitmap decodes with the same flags.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
            byte[] bytes = bStream.toByteArray();
            string = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    //网络图片转图片
    public static Bitmap urltoBitmap(String urlstr) {
        URL url = null;
        try {
            // A malformed URL returns null before any connection is opened.
            url = new URL(urlstr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap bmp = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // This is a blocking network call. A malformed URL, IO failure or undecodable data
            // gives null.
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }


    //转换微信二维码
    public static String chkWxQrcode(String qrcode) {
        String tt = qrcode;
        // Patterns are tried in list order and the first match wins, returning its group 1. Each
        // pattern must have at least one capture group. If none match, the original text is
        // returned.
        for (String regstr : CommonInfo.WxQrcodeRegExs) { //匹配微信二维码
            Pattern pattern = Pattern.compile(regstr);
            Matcher matcher = pattern.matcher(qrcode);
            if (matcher.find()) {
                tt = matcher.group(1);
                break;
            }
        }
        return tt;
    }

    //正则匹配结果 返回一个捕获组
    public static String matchingString(String str, String regstr) {
        // Null input, no match, an invalid pattern or a pattern without a group 1 all give null.
        // find() is used, so a match anywhere in the text counts, and only the first match is
        // used.
        if (str == null || regstr == null) return null;
        try {
            Pattern pattern = Pattern.compile(regstr);
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                str = matcher.group(1);
                return str;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //正则匹配结果 返回所有捕获值的字符串列表
    public static ArrayList<String> matchingStrings(String str, String regstr) {
        ArrayList<String> result = new ArrayList<String>();
        if (str == null || regstr == null) return result;
        try {
            String tt;
            Pattern pattern = Pattern.compile(regstr);
            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                // For each match, the whole match (group 0) is added first and then each group,
                // with unmatched groups added as "". For example, "a1b2" with ([a-z])(\d) gives
                // a1, a, 1, b2, b, 2.
                for (int i = 0; i <= matcher.groupCount(); i++) {
                    tt = matcher.group(i);
                    if (tt != null)
                        result.add(tt);
                    else
                        result.add("");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * 通过正则表达式 检查字符串合法性
     *
     * @param chkString 需要检查的字符串
     * @param regstr    正则表达式
     * @return 合法返回True 不合法返回False
     */
    public static Boolean regexFind(String chkString, String regstr) {
        try {
            Pattern pattern = Pattern.compile(regstr);
            Matcher matcher = pattern.matcher(chkString);
            // matches() requires the whole string to match, so "abc" against "b" is false. Null
            // input or a bad pattern is logged and returns false.
            if (matcher.matches()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 正则表达式 替换指定内容
     *
     * @param srcString
     * @param regstr
     * @return
     */
    public static String regexReplace(String srcString, String regstr, String instr) {
        String result = "";
        try {
            // Matching ignores case. instr is a replacement string, so "$1" refers to a group and
            // literal "$" or "\" must be escaped. Any failure returns "", not srcString.
            Pattern pattern = Pattern.compile(regstr, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(srcString);
            result = matcher.replaceAll(instr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    //手机号验证
    public static boolean verifyPhoneNum(String phoneNum) {
        // Accepts exactly 11 digits: a leading 1, a second digit from the listed set, and nine
        // more digits, so a number starting "12" fails.
        String regstr = "^[1][3,4,5,7,8,9][0-9]{9}$";
        return regexFind(phoneNum, regstr);
    }

}
