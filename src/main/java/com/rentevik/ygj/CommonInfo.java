/*
 * Process-wide static state: app constants, the current server entry, the signed-in user and scan
 * or face preferences. Helpers serialize the server entry and the user into JSON text, rebuild the
 * full server URL, and reload preferences from SQLite. Loading this class builds defSettingItem
 * from application resources, so MyApplication.getInstance() must already return the running
 * application.
 */
package com.rentevik.ygj;

import android.content.pm.ActivityInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CommonInfo {
    public static String App_Ver = "android 1.0";
    public static boolean debugMode = false;
    public static boolean chkPrivacyBox = true;
    public  static int sLastOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;// 记录本地方向，0代表横屏，1代表竖屏
    public static String Client_TokenA = "{YOUR-CLIENT-TOKEN}";
    public static String Client_TokenB = "{YOUR-CLIENT-TOKEN}";
    public static String App_TokenA =  "{YOUR-APP-TOKEN}"; // 应用标识
    public static Activity_Main activity_Main;
    public static String EMWEBSITE              = "https://vendor.example"; //电脑地址
    public static String AgreementPath          = EMWEBSITE+"/view/useragreement/useragreement_ygj3.html"; //使用协议网址
    public static String PrivacyPath            = EMWEBSITE+"/view/useragreement/useragreement_ygj2.html"; //使用协议网址
    public static final String AppRootPathName = "ygj";//应用根目录


    public static String MyDataBase = "MyDataBase";
    public static int MyDataBaseVer = 21;
    public static String file_provider = "com.rentevik.ygj.file_provider";//系统对外提供的访问URI
    /**
     * Runs once, when the class is first used, and reads a string resource through the application
     * instance.
     */
    public static CommonCls.TSettingItem defSettingItem = new CommonCls.TSettingItem(MyApplication.getInstance().getResources().getString(R.string.text_default), "http://mall.example/ygj/", 80, "", 0, 1, 0, 0);
    /**
     * Starts as the same object as defSettingItem, so changing its fields also changes the default
     * until a new entry is assigned.
     */
    public static CommonCls.TSettingItem curSettingItem = defSettingItem;// 当前服务器信息
    public static final String SETTINGS_INFO = "settings_info";
    public static String server_fullurl = "";//服务器地址
    public static String server_folder = "mobile/";//服务器二级目录
    public static String LocalIpAddress = ""; // 本机ip地址 外网
    public static String MachineSerial = ""; // 设备编号
    public static String MachineName = ""; // 设备名称
    public static CommonCls.TUserInfo userInfo = new CommonCls.TUserInfo();
    public static String ClientInfo = "";
    public static int scanWithSound = 1; // 控制uccode扫描音
    public static int scanWithVibrate = 1; // 控制uccode扫描振动
    public static int scanZoomFactor = 1; // 扫uccode摄像头变焦系数
    public static int scanTouchToContinue = 0; // 扫uccode 是否点屏继续
    public static int detectFaceTouchToGot = 1; // 刷脸是否点屏拍照
    public static String tb_commonselect  = "commonselect";
    public static String tb_prnserverpara  = "prnserverpara";
    public static List<String> WxQrcodeRegExs = new ArrayList<String>();
    public static String tb_serverscheme = "serverscheme";
    /**
     * Clearing first keeps repeated calls from adding duplicates. Each pattern takes the value of
     * a query parameter found at the start or after an "&"; for example, "a=1&mid=42" gives group
     * 1 = "42".
     */
    public static void initWxQrcodeRegExs(){
        WxQrcodeRegExs.clear();
        WxQrcodeRegExs.add("(?:^|&)mid=([^&]+)");
        WxQrcodeRegExs.add("(?:^|&)materialIndex=([^&]+)");
    }
    /**
     * Both checks are needed: the flag must be 1 and the user code must be non-empty.
     */
    public static boolean userIsLogined(){
        return userInfo.logined == 1 && !userInfo.userCode.equals("");
    }

    /**
     * Each value is quoted and escaped by JSONObject.quote, so a quote or backslash in a field
     * stays inside its string.
     */
    public static String getSettingInfo(){
        String server_scheme = curSettingItem.server_scheme;
        String server_url = curSettingItem.server_url;
        int port = curSettingItem.server_port;
        String bookId = curSettingItem.server_bookId;
        String shopId = ""+userInfo.shopId;
        // Port and shop id are written as JSON strings, for example "server_port":"80", not as
        // numbers.
        return "{\"server_scheme\":"+JSONObject.quote(server_scheme)+",\"server_url\":"+JSONObject.quote(server_url)+",\"server_port\":\""+port+"\",\"server_bookId\":"+JSONObject.quote(bookId)+",\"server_shopId\":\""+shopId+"\"}";
    }
    /**
     * moduleId is always sent as "2" whatever userInfo.moduleId holds, and sessionId comes from
     * httpUnits rather than from userInfo.sessionId. Text fields are escaped with
     * JSONObject.quote.
     */
    public static String getUserInfo(){
        String userId = ""+userInfo.userId;
        String userCode = userInfo.userCode;
        String userName = userInfo.userName;
        String userPwd = userInfo.userPwd;
        String moduleId = "2";
        String bookId = userInfo.bookId;
        String shopId = ""+userInfo.shopId;
        String sessionId = httpUnits.sessionId;
        return "{\"userId\":\""+userId+"\"," +
                "\"userCode\":"+JSONObject.quote(userCode)+"," +
                "\"userName\":"+JSONObject.quote(userName)+"," +
                "\"userPwd\":"+JSONObject.quote(userPwd)+"," +
                "\"moduleId\":\""+moduleId+"\"," +
                "\"bookId\":"+JSONObject.quote(bookId)+"," +
                "\"shopId\":\""+shopId+"\"," +
                "\"sessionId\":"+JSONObject.quote(sessionId)+"," +
                "\"mobile\":"+JSONObject.quote(userInfo.mobile)+"," +
                "\"verifCode\":"+JSONObject.quote(userInfo.verifCode)+
                "}";
    }
    /**
     * Order matters: the default scheme row is checked in SQLite before the URL is read from
     * ServerUrlCls.
     */
    public static void RefreshServerFullUrl(){
        SQLiteFunction.ServerScheme_chkDef(MyApplication.getInstance());
        server_fullurl = ServerUrlCls.shareInstance().getServerUrlStrB();
    }
    public static void RefreshCommonSetting(){
        RefreshCommonSetting(SQLiteFunction.commonSetting_GetItems(""));
    }
    /**
     * Unknown keys are skipped, and a key that appears twice keeps its last value. Settings not in
     * the list keep their current values. An unparsable value gives 1, except scanTouchToContinue,
     * which falls back to 0.
     */
    public static void RefreshCommonSetting( List<CommonCls.TKeyValue> list){

        for( int i = 0 ; i < list.size();i++){
            CommonCls.TKeyValue item = list.get(i);
            if(item.keyName.equals("scanWithSound"))
                scanWithSound = CommonFunction.ObjectToIntDef(item.keyValue,1);
            else if(item.keyName.equals("scanWithVibrate"))
                scanWithVibrate = CommonFunction.ObjectToIntDef(item.keyValue,1);
            else if(item.keyName.equals("scanZoomFactor"))
                scanZoomFactor = CommonFunction.ObjectToIntDef(item.keyValue,1);
            else if(item.keyName.equals("scanTouchToContinue"))
                scanTouchToContinue = CommonFunction.ObjectToIntDef(item.keyValue,0);
            else if(item.keyName.equals("detectFaceTouchToGot"))
                detectFaceTouchToGot = CommonFunction.ObjectToIntDef(item.keyValue,1);
        }
    }
}
