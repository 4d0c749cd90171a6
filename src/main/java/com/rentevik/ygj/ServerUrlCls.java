/*
 * Builds the server's base URL from the current settings and can swap certain host names for an IP
 * fetched from a DDNS service, caching each result for five minutes. getServerUrlStrB splits the
 * configured URL into scheme, host, port and path, optionally resolves the host, and reassembles
 * it; getServerUrlStr adds the server folder and a trailing slash. A lookup runs on a
 * single-thread executor while the calling thread waits for it to finish.
 */
package com.rentevik.ygj;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ServerUrlCls {
    /**
     * Created lazily and shared by all callers, so ddnsCache lasts as long as the process.
     */
    private static ServerUrlCls instance;
    private HashMap<String, String> ddnsCache;

    public static ServerUrlCls shareInstance(){
        if(instance==null){
            instance=new ServerUrlCls();
        }

        return instance;
    }

    public String getServerUrlStr(){
        String strResult="";

        if(CommonInfo.debugMode){
            strResult = SQLiteFunction.getDebugServerUrl();
            if(strResult.isEmpty()){
                strResult=getServerUrlStrB() + CommonInfo.server_folder;
            }else{
                if(!CommonFunction.regexFind(strResult, "^(https?://).*")){
                    strResult="http://"+strResult;
                }
            }
        }else{
            strResult=getServerUrlStrB() + CommonInfo.server_folder;
        }
        strResult=strResult  + (strResult.endsWith("/") ? "" : "/");

        return strResult;
    }

    public String getServerUrlStrB(){
        return getServerUrlStrB(CommonInfo.curSettingItem, true);
    }

    public String getServerUrlStrB(CommonCls.TSettingItem settingItem, boolean bChkUrlDdns){
        String strResult = settingItem.server_url.trim();
        int server_port = (settingItem.server_port <= 0 ? 80 : settingItem.server_port);

        if(!strResult.isEmpty()){
            String pattern = "^(https?:\\/\\/)(\\[[0-9a-fA-F:]+]|[^:/?#]+)(:\\d{1,5})?([/?#][^ ]*)?$";
            ArrayList<String> listUrl=CommonFunction.matchingStrings(strResult, pattern);
            //content：原文。[0]：原文。[1]:(http://)。[2]：不带协议的域名或IP。[3]：:端口。[4]:/api...

            String strScheme="http://";
            String strHost=strResult;String strPath="";

            if(listUrl.size()>=5){
                strScheme=listUrl.get(1);
                strHost=listUrl.get(2); if(!strHost.isEmpty()){server_port=CommonFunction.ObjectToIntDef(listUrl.get(3).replace(":", ""), server_port);}
                strPath=listUrl.get(4);
            }

            if(bChkUrlDdns){
                strHost=chkUrlDdns(strHost);
            }

            strResult= strScheme + strHost + (server_port==80 ? "" : (":" + String.valueOf(server_port)))+strPath;
        }

        // An empty server_url skips parsing, so only the slash is appended before string2Utf8.
        strResult=CommonFunction.string2Utf8(strResult+(strResult.endsWith("/") ? "" : "/"));

        return strResult;
    }
    /**
     * Gives only the host group of the configured URL, with no scheme, port or DDNS step; with
     * three or fewer groups the trimmed URL comes back whole.
     */
    public String getDefPrnUrl(){
        String strResult = CommonInfo.curSettingItem.server_url.trim();
        String pattern = "^(https?:\\/\\/)(\\[[0-9a-fA-F:]+]|[^:/?#]+)(:\\d{1,5})?([/?#][^ ]*)?$";
        ArrayList<String> listUrl=CommonFunction.matchingStrings(strResult, pattern);
        //content：原文。[0]：原文。[1]:(http://)。[2]：不带协议的域名或IP。[3]：:端口。[4]:/api...

        strResult= listUrl.size()>2 ? listUrl.get(2):strResult;

        strResult=CommonFunction.string2Utf8(strResult);

        return strResult;
    }

    public String chkUrlDdns(String strHost){
        String strResult=strHost;
        String lowHost=strHost.toLowerCase();
        lowHost=lowHost.replaceFirst("www.","");

        String[] hostParts=lowHost.split("\\.");
        if((hostParts.length==3)&&((hostParts[1].equals("rentevik")||(hostParts[1].equals("gzyg"))))){
            if(hostParts[2].equals("net") || hostParts[2].equals("com")){
                String ip=getGzygDDns("www."+hostParts[1]+"."+hostParts[2],hostParts[0]);
                if(!ip.isEmpty()){
                    strResult=ip;
                }
            }
        }

        return strResult;
    }

    /**
     * A cached IP under 300 s old is returned at once. Otherwise DdnsCallable runs on a new
     * executor and get is polled every 300 ms, where a timeout only throws, is caught and loops.
     * An empty result is not cached, so the next call retries.
     */
    public synchronized String getGzygDDns(String strDomainIP, String strUserID){
        String strResult=ddnsCacheGet(strUserID);
        if(!strResult.equals("")){
            return strResult;
        }
        String strUrl="http://"+strDomainIP+"/ddns/handler.ashx?action=GetIP&UserID="+strUserID;

        DdnsCallable ddnsCallable=new DdnsCallable(strUrl);

        futureTask = new FutureTask<String>(ddnsCallable) {
        };
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(futureTask);

        // 每300毫秒轮询一次，直到任务完成
        while (!futureTask.isDone()) {
            try {
                String strTmp= futureTask.get(300, TimeUnit.MILLISECONDS);
                if(strTmp!=null){strResult=strTmp;}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        executorService.shutdown();

        ddnsCacheSet(strUserID, strResult);

        return strResult;
    }
    private void ddnsCacheSet(String strUserID, String strIP){
        if((strUserID.equals("")) || strIP.equals("") ){
            return;
        }
        // Stored as ip|millis, which ddnsCacheGet splits on the bar to check the entry's age.
        strIP+="|"+String.valueOf(System.currentTimeMillis());//加个时戳

        if(ddnsCache==null){
            ddnsCache=new HashMap<String,String>();
        }
        ddnsCache.put(strUserID, strIP);
    }
    private String ddnsCacheGet(String strUserID){
        String strResult="";

        if(ddnsCache==null){
            ddnsCache=new HashMap<String,String>();
        }

        String strTmp=ddnsCache.get(strUserID);
        if((strTmp!=null) && (!strTmp.equals(""))){
            String[] ss=strTmp.split("\\|");
            if(ss.length==2/*有时戳*/){
                double fTime=-1;
                try {
                    // The division is integer before it widens to double, so 299,999 ms gives 299
                    // and hits, while 300,000 gives 300 and misses. A malformed time leaves -1,
                    // which also misses.
                    long lTime=Long.parseLong(ss[1]); fTime =(System.currentTimeMillis() - lTime)/1000; //s
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(fTime>=0 && fTime < 300){strResult=ss[0];}
            }
        }

        return strResult;
    }
    public void ddnsCacheClear(){
        if(ddnsCache==null){
            ddnsCache=new HashMap<String,String>();
        }

        ddnsCache.clear();
    }

    FutureTask<String> futureTask ;
    private class DdnsCallable implements Callable<String> {
        String urlStr;
        public DdnsCallable(String urlStr){
            this.urlStr=urlStr;
        }

        @Override
        public String call() throws Exception {
            String strResult="";

            try {
                URL url = new URL(CommonFunction.string2Utf8(urlStr));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();// 创建HttpURLConnection对象
                connection.setRequestMethod("GET");// 设置请求方法为GET
                connection.setConnectTimeout(5000);// 设置连接超时时间
                connection.setReadTimeout(5000);// 设置读取超时时间

                 // 获取响应状态码
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                    InputStream inputStream = connection.getInputStream();// 获取输入流
                    String strReturn=CommonFunction.inputStream2String(inputStream);
                    JSONObject jo = new JSONObject(strReturn);
                    if(jo.getInt("Result")==0){
                        strResult= jo.getString("UserIP");
                    }
                    connection.disconnect();// 断开HttpURLConnection连接
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return strResult;
        }
    }
}
