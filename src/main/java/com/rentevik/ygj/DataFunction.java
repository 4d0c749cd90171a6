/*
 * Wraps server services as static calls that each post form fields and unpack the JSON reply into
 * a CommonCls.TOuter. Most methods build the URL from CommonInfo.server_fullurl plus a service
 * name and send the fields through httpUnits.doPost. When the parsed status is 0 they copy
 * returnobj into s and set r to true; a non-zero status puts the reply's message in ErrorInfo, a
 * failed post copies doPost's ErrorInfo, and any exception puts its message there. The connection,
 * code, register, login, logout and log calls refresh server_fullurl first; the material, print,
 * image and parameter calls do not, so they use whatever URL an earlier refresh left.
 * M_GetYGBinaryImage alone sends a GET to CommonInfo.EMWEBSITE instead.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no fields and every method is static, so calls need no instance. Shared state comes from
 * CommonInfo (URL, book, user), plus ServerUrlCls in ConnectionTest.
 */
public class DataFunction {

    /**
     * Checks that the configured server answers, sending module 2 and the current bookId. Unlike
     * most calls here it reads no status field: any reply with a message and a parseable returnobj
     * counts as reachable.
     */
    public static CommonCls.TOuter ConnectionTest(Context ctx) {
        CommonCls.TOuter ret = new CommonCls.TOuter();
        String outInfo = "";

        try
        {
            // The ServerUrlCls cache is cleared before RefreshServerFullUrl rebuilds
            // server_fullurl, so the refresh does not start from the cached entry. The functionUrl
            // on the next lines is then built from the refreshed value.
            ServerUrlCls.shareInstance().ddnsCacheClear();
            CommonInfo.RefreshServerFullUrl();
            String functionUrl = CommonInfo.server_fullurl + "service/sys_ConnectionTest";
            String bookId = CommonInfo.curSettingItem.server_bookId;
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            // Module id "2" is also sent by M_Login, so both calls present the same module to the
            // server.
            formdata.put("moduleId", "2");  //模块ID
            formdata.put("bookId", bookId);  //帐套ID

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                // returnobj is read as a string and parsed a second time, so it must itself hold
                // JSON text; if it does not, the exception goes to the catch and the test is
                // reported as failed.
                JSONObject jsonObj = new JSONObject(httpRet.s);
                String returnobj = jsonObj.getString("returnobj");
                JSONObject returnJson = new JSONObject(returnobj);
                String retbookId = CommonFunction.jsonGetFieldDef(returnJson, "bookId", "");
                // Example: a returned bookId "A01" with message "OK" gives s = "OK [ A01 ]"; an
                // empty or missing bookId leaves just "OK", since jsonGetFieldDef is given "" as
                // its default.
                if(!retbookId.equals("")){
                    outInfo += " [ " + retbookId + " ]";
                }

                ret.r = true;
                ret.s = jsonObj.getString("message") + outInfo;
            }else{
                // On failure ErrorInfo starts with the localized login_testfaild text, then
                // doPost's own error, so the user sees both.
                ret.ErrorInfo = ctx.getString(R.string.login_testfaild) + " " +httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ctx.getString(R.string.login_testfaild) + " " + ex.getMessage();
            return ret;
        }

        return ret;
    }

    /**
     * Lists the books on a server given as a parameter, not on CommonInfo.server_fullurl. This
     * lets a caller query an address before it is stored, and nothing in CommonInfo is refreshed
     * or read.
     */
    public static CommonCls.TOuter M_GetBookList(Context ctx, String server_fullurl) {
        CommonCls.TOuter ret = new CommonCls.TOuter();

        try
        {
            String functionUrl = server_fullurl + "service/bus_GetBookList";

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();

            // The form is sent empty: the book list needs no bookId or user.
            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                // No status check here; r turns true whenever the body parses and has a returnobj,
                // and s carries that text for the caller to decode.
                JSONObject jsonObj = new JSONObject(httpRet.s);
                //实际返回值
                String returnobj = jsonObj.getString("returnobj");

                ret.r = true;
                ret.s = returnobj;
            }else{
                ret.ErrorInfo = ctx.getString(R.string.login_connfaild) + " " +httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            // The exception branch uses a fixed Chinese text rather than a string resource, unlike
            // the post-failure branch above, which uses login_connfaild.
            ret.ErrorInfo = "获取帐套失败 " + ex.getMessage();
            return ret;
        }

        return ret;
    }

    //mobile登录获取返回码
    //mobile:手机号
    public static CommonCls.TOuter M_Login_mbcode(String mobile) {
        // Asks the server for a login code tied to a mobile number and the current bookId. It
        // follows the common status-0 pattern, so s holds returnobj only on success.
        CommonCls.TOuter ret = new CommonCls.TOuter();
        try
        {
            //刷新一下服务器地址
            CommonInfo.RefreshServerFullUrl();

            String functionUrl = CommonInfo.server_fullurl + "service/bus_login_mbcode";
            String bookId = CommonInfo.curSettingItem.server_bookId;

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("mobile" , mobile);
            formdata.put("bookId" , bookId);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    /**
     * Requests an SMS verification code for the mobile number. styleFlag is passed through to
     * bus_SendSms_verifCode with the bookId.
     */
    public static CommonCls.TOuter M_verifCode(String mobile, Integer styleFlag) {
        CommonCls.TOuter ret = new CommonCls.TOuter();

        try
        {
            //刷新一下服务器地址
            CommonInfo.RefreshServerFullUrl();

            String functionUrl = CommonInfo.server_fullurl + "service/bus_SendSms_verifCode";
            String bookId = CommonInfo.curSettingItem.server_bookId;

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("mobile" , mobile);
            // String.valueOf on a null Integer resolves to the Object overload and sends the text
            // "null" instead of throwing.
            formdata.put("styleFlag" , String.valueOf(styleFlag));
            formdata.put("bookId", bookId);  //帐套ID

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    /**
     * Registers the mobile number with the code it received, so it normally follows M_verifCode.
     * The bookId is sent as in the other login-flow calls.
     */
    public static CommonCls.TOuter M_register(String mobile, String verifCode) {
        CommonCls.TOuter ret = new CommonCls.TOuter();

        try
        {
            //刷新一下服务器地址
            CommonInfo.RefreshServerFullUrl();

            String functionUrl = CommonInfo.server_fullurl + "service/bus_register";
            String bookId = CommonInfo.curSettingItem.server_bookId;

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("mobile" , mobile);
            formdata.put("verifCode" , verifCode);
            formdata.put("bookId", bookId);  //帐套ID

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    //帐号密码登录服务器
    public static CommonCls.TOuter M_Login(String userCode, String userPwd, String mobile, String verifCode, Integer styleFlag) {
        // Logs in with any mix of user code, password, mobile and verification code; the server
        // decides which fields apply from styleFlag. Module "2" and the current bookId go with
        // every request.
        CommonCls.TOuter ret = new CommonCls.TOuter();
        try
        {
            //刷新一下服务器地址
            CommonInfo.RefreshServerFullUrl();

            String functionUrl = CommonInfo.server_fullurl + "service/bus_login";
            String bookId = CommonInfo.curSettingItem.server_bookId;

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("userCode" , userCode);
            formdata.put("userPwd" , userPwd);
            formdata.put("mobile" , mobile);
            formdata.put("verifCode" , verifCode);
            formdata.put("moduleId", "2");  //模块ID
            formdata.put("bookId", bookId);  //帐套ID
            // Concatenation turns a null styleFlag into "null" rather than throwing, like
            // String.valueOf in M_verifCode.
            formdata.put("styleFlag" , "" + styleFlag);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else if(retstatus == 100){ //获取返回码
                    // Status 100 also sets r to true, but s then holds the reply's message, not
                    // returnobj. The status itself is not copied into the result, so a caller can
                    // tell these two success cases apart only by what s contains.
                    ret.r = true;
                    ret.s = jsonObj.getString("message");
                }else {
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    /**
     * Tells the server the session ends. The form carries only styleFlag "1": no user or book
     * fields are sent.
     */
    public static  CommonCls.TOuter M_Logout() {
        CommonCls.TOuter ret = new CommonCls.TOuter();

        try
        {
            CommonInfo.RefreshServerFullUrl();
            String functionUrl = CommonInfo.server_fullurl + "service/bus_UnLogin";

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("styleFlag", "1");

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            // The log line is written after the post returns, whatever its outcome, so it marks
            // that the logout request was attempted, not that it succeeded.
            Log.i("myExit","M_Logout.");
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }


    //格式 TOuter
    public static CommonCls.TOuter M_SetBasSysLog(String content, Integer style, Integer action) {
        // Writes a log entry on the server. When userIsLogined is false it returns a freshly built
        // TOuter with no field set here and makes no request, so logging before login is silently
        // dropped.
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(!CommonInfo.userIsLogined())
            return ret;

        try
        {
            CommonInfo.RefreshServerFullUrl();
            String functionUrl = CommonInfo.server_fullurl + "service/bus_WriteBssLog";

            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();

            formdata.put("content", content);
            // style and action are unboxed through toString; a null for either throws inside the
            // try and ends up as the exception message in ErrorInfo.
            formdata.put("style", style.toString());
            formdata.put("action", action.toString());

            // The client description from CommonFunction.GetClientInfo is attached to every log
            // entry.
            String clientInfo = CommonFunction.GetClientInfo(); //客户端信息
            formdata.put("clientInfo", clientInfo);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    /**
     * Searches material records. With no userCode it returns an untouched TOuter and makes no
     * request; otherwise search and para are posted as given.
     */
    public static CommonCls.TOuter M_GetMaterialInfos(String search, String para, Integer styleFlag)  {
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.isEmpty())
            return ret;

        try
        {
            // No refresh here: the URL is whatever server_fullurl the last refreshing call left,
            // so a login or connection test must have run first.
            String functionUrl = CommonInfo.server_fullurl + "service/bus_getMaterialInfos";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("search" , search);
            formdata.put("para", para);
            // styleFlag is mapped, not passed through: 1 sends "4" and any other value, 2
            // included, sends "0". A null styleFlag throws on unboxing inside the try and is
            // reported through ErrorInfo.
            formdata.put("styleFlag" , styleFlag == 1 ? "4" : "0");
            formdata.put("imgGetType" , "0");

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    /**
     * Fetches the report-format items for a node id. It has the same login guard and reliance on a
     * prior URL refresh as M_GetMaterialInfos.
     */
    public static CommonCls.TOuter M_GetItems_PrintFormat(int nodeId)  {
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.equals(""))
            return ret;

        try
        {
            String functionUrl = CommonInfo.server_fullurl + "service/bus_getReportfmtItems";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("nodeId" , "" + nodeId);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    //条码标签设置列表
    public static CommonCls.TOuter M_GetItems_BluetoothPrintFormatLst(int nodeId)  {
        // Same request shape as M_GetItems_PrintFormat, but it posts to the Bluetooth-format list
        // service bus_getBtReportfmtItems.
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.equals(""))
            return ret;

        try
        {
            String functionUrl = CommonInfo.server_fullurl + "service/bus_getBtReportfmtItems";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("nodeId" , "" + nodeId);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    //条码标签蓝牙打印格式
    public static CommonCls.TOuter M_GetItems_BluetoothPrintFormat(int nodeId, String memberCode)  {
        // Fetches one Bluetooth label format: the node id picks the format set and memberCode
        // picks the entry within it, judging by the two fields sent to bus_getBtReportfmtContain.
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.equals(""))
            return ret;

        try
        {
            String functionUrl = CommonInfo.server_fullurl + "service/bus_getBtReportfmtContain";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("nodeId" , "" + nodeId);
            formdata.put("memberCode" , memberCode);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    //获取打印数据
    public static CommonCls.TOuter M_GetPrintData(int mainCode, String billNo, String exPara, int flags)  {
        // Fetches order data for printing by main code and bill number, with exPara passed
        // through. It has the same login guard and reliance on a prior URL refresh as the other
        // data calls.
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.equals(""))
            return ret;

        // Bit 0x08 is always forced on before sending. Example: flags 1 becomes 9 and flags 8
        // stays 8, since OR-ing an already set bit changes nothing.
        flags = flags | 0x08; //获取图片

        try
        {
            String functionUrl = CommonInfo.server_fullurl + "service/bus_getOrderData";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("mainCode" , "" + mainCode);
            formdata.put("billNo" , billNo);
            formdata.put("exPara" , exPara);
            // The combined flags go out under the field name isChkImg, not flags.
            formdata.put("isChkImg", "" + flags);
            // userId is read from CommonInfo.userInfo here, while the guard above checks only
            // userCode.
            formdata.put("userId" , "" + CommonInfo.userInfo.userId);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    //获取图片信息
    public static CommonCls.TOuter M_GetYGBinaryImage(String contain, int maxWidth, int maxHeight)  {
        // Gets an image as JSON from the CommonInfo.EMWEBSITE handler by GET, not from the service
        // URL used by the other calls.
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.equals(""))
            return ret;

        try {
            // contain is Base64-encoded because it travels inside the query string, not in a form
            // body.
            String enBase64Str = CommonFunction.base64EnCode(contain); //编码

            String myUrl = CommonInfo.EMWEBSITE + "/myHandler.ashx?action=M_GetYGBinaryImage&Token=&Contain="+enBase64Str+"&MaxWidth="+maxWidth+"&MaxHeight=" + maxHeight;

            // doGet returns the body directly as text, with no TOuter wrapper, so a transport
            // error can surface only as an exception.
            JSONObject jsonObj = new JSONObject(httpUnits.doGet(myUrl));

            // r is set true whenever the reply parses, whatever its status; the status is copied
            // into i, and ErrorInfo gets the message even on success. The caller must therefore
            // check i, not r, to see whether the server accepted the request.
            ret.r = true;
            ret.i = jsonObj.getInt("status");
            ret.s = jsonObj.getString("returnobj");
            ret.ErrorInfo = jsonObj.getString("message");

        } catch (Exception ex) {
            ret.ErrorInfo += ex.getMessage();
            return ret;
        }

        return ret;
    }

    //获取图片信息
    public static CommonCls.TOuter M_GetBinaryImage(String contain, int maxWidth, int maxHeight)  {
        // Same image request as M_GetYGBinaryImage but posted to the service URL with plain
        // fields, and it keeps the common status-0 pattern instead of copying the status into i.
        CommonCls.TOuter ret = new CommonCls.TOuter();

        //用户还没登录，不管
        if(CommonInfo.userInfo.userCode == null || CommonInfo.userInfo.userCode.equals(""))
            return ret;

        try
        {
            String functionUrl = CommonInfo.server_fullurl + "service/bus_getBinaryImage";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            // Here contain is sent as-is, since a form field needs no Base64 wrapping.
            formdata.put("contain" , contain);
            formdata.put("maxWidth", String.valueOf(maxWidth));
            formdata.put("maxHeight", String.valueOf(maxHeight));

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                int retstatus = jsonObj.getInt("status");
                if(retstatus == 0){ //成功
                    //实际返回值
                    String returnobj = jsonObj.getString("returnobj");
                    ret.r = true;
                    ret.s = returnobj;

                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                    return ret;
                }

            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
                return ret;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
            return ret;
        }

        return ret;
    }

    /********************  系统相关  ************************/
    public static CommonCls.TOuter GetSysParameters(String paramCode) {
        //系统参数
        CommonCls.TOuter ret = new CommonCls.TOuter();

        // Reads one system parameter by code. It has no login guard, so it can run before login,
        // but it still needs server_fullurl to have been refreshed.
        try
        {
            String functionUrl = CommonInfo.server_fullurl + "service/sys_GetSysParameters";
            //执行请求
            Map<String, String> formdata = new HashMap<String, String>();
            formdata.put("paramCode", paramCode);

            CommonCls.TOuter httpRet = httpUnits.doPost(functionUrl, formdata);
            if (httpRet.r == true)
            {
                JSONObject jsonObj = new JSONObject(httpRet.s);
                // The status is kept in i on every parsed reply, so a caller can see a non-zero
                // code next to the message. When parsing fails before this line, i keeps its
                // initial value.
                ret.i = jsonObj.getInt("status");
                if(ret.i == 0){ //成功
                    ret.r = true;
                    ret.s = jsonObj.getString("returnobj");
                }else{
                    ret.ErrorInfo = jsonObj.getString("message");
                }
            }else{
                ret.ErrorInfo = httpRet.ErrorInfo;
            }

        }catch (Exception ex){
            ret.ErrorInfo = ex.getMessage();
        }

        // Unlike the other methods, each branch falls through to this single return instead of
        // returning early; the result is the same.
        return ret;
    }



}
