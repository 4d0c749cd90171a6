/*
 * Plain data holders shared across the app. TOuter carries the result of a server call, and
 * TMaterialInfo is filled from a JSON object. TKeyValue and TContentView turn themselves into a
 * comma-joined text through getContain and rebuild themselves from that text through their
 * one-string constructors, so each writer and its parser must keep the same field order. Strings
 * default to empty rather than null, so callers can compare or concatenate them without checks.
 */
package com.rentevik.ygj;

import java.util.List;

import org.json.JSONObject;

public class CommonCls {
    /**
     * Generic result of a server call. CheckLoginThread reads r as the success flag, ErrorInfo as
     * the message and i as an extra code. The constructor is package-private, so only code in this
     * package can create one.
     */
    public static class TOuter {
        public int i;
        public int i2;
        public boolean r;
        public String s;
        public String s2;
        public double d;
        public String dt;
        public List<String> ls;
        public Object obj;
        public String ErrorInfo;
        public String xmlData;
        public String xmlSchema;
        public String xmlData1;
        public String xmlSchema1;
        public String xmlData2;
        public String xmlSchema2;
        public String xmlData3;
        public String xmlSchema3;
        public String xmlData4;
        public String xmlSchema4;
        public String xmlData5;
        public String xmlSchema5;
        public int PageCount;

        /**
         * A fresh result reads as a failure: r is false and i is -1. Every string starts empty,
         * while ls and obj start null and need a check before use.
         */
        TOuter(){
            i = -1;
            i2 = 0;
            r = false;
            s = "";
            s2 = "";
            d = 0;
            dt = "";
            ls = null;
            obj = null;
            ErrorInfo = "";
            xmlData = "";
            xmlSchema = "";
            xmlData1 = "";
            xmlSchema1 = "";
            xmlData2 = "";
            xmlSchema2 = "";
            xmlData3 = "";
            xmlSchema3 = "";
            xmlData4 = "";
            xmlSchema4 = "";
            xmlData5 = "";
            xmlSchema5 = "";
            PageCount = 0;
        }
    }
    /**
     * Named setting entry. CommonInfo.RefreshCommonSetting matches keyName against known setting
     * names and parses keyValue as an int.
     */
    public static class TKeyValue {
        String keyName;
        String keyValue;
        String keyValue2;
        int style;
        int flag;
        Object obj;
        TKeyValue(){
            keyName = "";
            keyValue = "";
            keyValue2="";
            style = 0;
            flag = 0;
            obj = null;
        }
        TKeyValue(String KeyName,String KeyValue,String KeyValue2,int Style,int Flag){
            keyName = KeyName;
            keyValue = KeyValue;
            this.keyValue2 = KeyValue2;
            style = Style;
            flag = Flag;
            obj = null;
        }
        /**
         * Parses the getContain format. The first three parts are base64-decoded, and style and
         * flag go through ObjectToIntDef with 0 as the fallback. For example, "k,v,w,3,1," splits
         * into five parts because split(",") drops the trailing empty part, so style becomes 3 and
         * flag becomes 1. With fewer than five parts, every field falls back to empty or 0.
         */
        TKeyValue(String contain){
            String[] ls = contain.split(",");
            if(ls.length>=5) {
                keyName = CommonFunction.base64DeCode(ls[0]);
                keyValue = CommonFunction.base64DeCode(ls[1]);
                keyValue2=CommonFunction.base64DeCode(ls[2]);;
                style = CommonFunction.ObjectToIntDef(ls[3],0);
                flag = CommonFunction.ObjectToIntDef(ls[4],0);
                obj = null;
            }
            else{
                keyName = "";
                keyValue = "";
                keyValue2="";
                style = 0;
                flag = 0;
                obj = null;
            }
        }

        /**
         * Writes five comma-terminated parts, so the text always ends with a comma. Text fields
         * are base64-encoded so a comma inside a value cannot break the split in the parser. The
         * order must match the string constructor.
         */
        public String getContain(){
            String contain = "";
            contain += CommonFunction.base64EnCode(keyName) +",";
            contain += CommonFunction.base64EnCode(keyValue) +",";
            contain += CommonFunction.base64EnCode(keyValue2) +",";
            contain += style +",";
            contain += flag +",";
            return contain;
        }

    }
    /**
     * One server connection entry: scheme, URL, port, book id and display flags. CommonInfo builds
     * the default entry with port 80 and flag 1.
     */
    public static class TSettingItem{
        public String server_scheme;
        public String server_url;
        public int server_port;
        public String server_bookId;
        public int section;
        public int flag;
        public int style;
        public int checked;
        public Object obj;
        public TSettingItem(){
            server_scheme = "";
            server_url = "";
            server_port = 0;
            server_bookId = "";
            section = 0;
            flag = 0;
            style = 0;
            checked = 0;
            obj = null;
        }
        public TSettingItem(String server_scheme,String server_url,int server_port,String server_bookId,int section,int flag,int style,int checked){
            this.server_scheme = server_scheme;
            this.server_url = server_url;
            this.server_port = server_port;
            this.server_bookId = server_bookId;
            this.section = section;
            this.flag = flag;
            this.style = style;
            this.checked = checked;
            obj = null;
        }
    }

    /**
     * Content item that round-trips through getContain and the string constructor. timestamp is
     * not part of that text.
     */
    public static class TContentView{
        String iPKeys;  //主键逗号组 如 materialIndex,bookId
        String iKey ;		//主键
        String iTitle ;		//标题
        String iSubTitle ;		//副标题
        String iRbutton ;		//尾部按钮
        String iImage ;		//内容图片
        String iUrl ;		//网址（内容查看网址）
        String initFun ;		//查看内容初始函数
        int extFlag;		//查看内容图片扩展标识
        int iFlag;
        int popedom;
        String iPKey;		//最大的主键
        long timestamp;		//最新时间戳
        TContentView(){
            iKey = "";
            iTitle = "";
            iSubTitle = "";
            iRbutton = "";
            iImage = "";
            iUrl = "";
            initFun = "";
            extFlag = 0;
            iFlag = 0;
            popedom = 0;
            iPKey = "";
            timestamp = 0;
        }

        /**
         * Builds an item from display values. iSubTitle stays empty, iFlag and popedom stay 0, and
         * timestamp is 0.
         */
        TContentView(String ikey,String iTitle,String iRbutton,String iImage,
                     String iUrl,String initFun,int extFlag,String iPKey){
            this.iKey = ikey;
            this.iTitle = iTitle;
            this.iSubTitle="";
            this.iRbutton = iRbutton;
            this.iImage = iImage;
            this.iUrl = iUrl;
            this.initFun = initFun;
            this.extFlag = extFlag;
            this.iFlag = 0;
            this.popedom = 0;
            this.iPKey = iPKey;
            this.timestamp = 0;

        }

        /**
         * Needs more than 10 parts, that is at least the 11 that getContain writes. A string with
         * 10 fields leaves every field empty or 0. Trailing empty fields (an empty iPKey) are kept
         * by the -1 limit. Field order must match getContain exactly.
         */
        TContentView(String contain){
            String[] ls = contain.split(",", -1);
            if(ls.length>10) {
                iKey = CommonFunction.base64DeCode(ls[0]);
                iTitle = CommonFunction.base64DeCode(ls[1]);
                iSubTitle = CommonFunction.base64DeCode(ls[2]);
                iRbutton = CommonFunction.base64DeCode(ls[3]);
                iImage = CommonFunction.base64DeCode(ls[4]);
                iUrl = CommonFunction.base64DeCode(ls[5]);
                initFun = CommonFunction.base64DeCode(ls[6]);
                extFlag = CommonFunction.ObjectToIntDef(ls[7],0);
                iFlag = CommonFunction.ObjectToIntDef(ls[8],0);
                popedom = CommonFunction.ObjectToIntDef(ls[9],0);
                iPKey = CommonFunction.base64DeCode(ls[10]);
                // The text carries no timestamp, so a parsed item always starts with timestamp 0.
                timestamp = 0;
            }
            else{
                iKey = "";
                iTitle = "";
                iSubTitle = "";
                iRbutton = "";
                iImage = "";
                iUrl = "";
                initFun = "";
                extFlag = 0;
                iFlag = 0;
                popedom = 0;
                iPKey = "";
                timestamp = 0;
            }
        }

        /**
         * Emits 11 comma-terminated parts. Because of the trailing comma, the constructor's split
         * with limit -1 sees 12 parts, which passes its length check (12 > 10). Encoded text
         * fields keep commas out of the parts.
         */
        public String getContain(){
            String contain = "";
            contain += CommonFunction.base64EnCode(iKey) +",";
            contain += CommonFunction.base64EnCode(iTitle) +",";
            contain += CommonFunction.base64EnCode(iSubTitle) +",";
            contain += CommonFunction.base64EnCode(iRbutton) +",";

            contain += CommonFunction.base64EnCode(iImage) +",";
            contain += CommonFunction.base64EnCode(iUrl) +",";
            contain += CommonFunction.base64EnCode(initFun) +",";
            contain += extFlag +",";

            contain += iFlag +",";
            contain += popedom +",";
            contain += CommonFunction.base64EnCode(iPKey) +",";
            return contain;
        }

    }
    /**
     * Signed-in user state. logined is 1 when signed in, and CheckLoginThread and
     * CommonInfo.userIsLogined test it. Numeric ids start at -1 and moduleId starts at 2.
     */
    public static class TUserInfo{
        public int userId;
        public String userCode;
        public String userName;
        public String userPwd;
        public String picture;
        public String popedom;
        public int moduleId;
        public String bookId;
        public String bookName;
        public int shopId;
        public String sessionId;
        public int logined;//0,1 是否已登录
        public int flag;
        public String mobile;
        public String verifCode;
        TUserInfo(){
            userId = -1;
            userCode = "";
            userName = "";
            userPwd = "";
            picture = "";
            popedom = "";
            moduleId = 2;
            bookId="";
            bookName = "";
            shopId = -1;
            sessionId = "";
            logined = 0;
            flag= 0;
            mobile = "";
            verifCode = "";
        }
    }
    /**
     * Material record built either with defaults or from one server JSON row. Index-like fields
     * (materialIndex, customeMIndex, colorMIndex) default to -1 and the rest to empty or 0.
     */
    public static class TMaterialInfo{
        int materialIndex;	//物料索引
        String materialId;	//物料编码
        String materialId2;	//物料编码2
        String materialName;	//物料名称
        String materialSpec;	//物料规格
        String materialQuality;	//物料质地
        String materialSubQuality;	//物料子质地
        String materialColor;	//物料颜色
        String baseUnit;	//计量单位
        double qty;	//数量
        double price;	//单价
        double price2;	//价2
        double materialWeight;	//物料重量
        double materialCubage;	//物料体积
        double packingQty;	//装箱数
        String remark;	//备注
        String pArea;	//所属区域(单号)
        String sourcePrv;	//终端商家
        String prvName;	//终端商家名称
        String brand;	//品牌
        String barCode;	//条形编码
        int flag;
        String picDefPath;	//默认图片地址 增加独立文字怕加长文件流
        String picDef;	//默认图片 base64编码
        int customeMIndex;	//代销商户
        int colorMIndex;	//色板码
        int colorMFlag;  //  色板码类型 0=内码 1=客编码8 2=客编码12
        int loadFlag;
        int selFlag;
        int recNo;
        TMaterialInfo(){
            materialIndex 	=	-1;
            materialId 	=	"";
            materialId2 	=	"";
            materialName 	=	"";
            materialSpec 	=	"";
            materialQuality 	=	"";
            materialSubQuality 	=	"";
            materialColor 	=	"";
            baseUnit 	=	"";
            qty 	=	0;
            price 	=	0;
            price2 	=	0;
            materialWeight 	=	0;
            materialCubage 	=	0;
            packingQty 	=	0;
            remark 	=	"";
            pArea 	=	"";
            sourcePrv 	=	"";
            prvName 	=	"";
            brand 	=	"";
            barCode 	=	"";
            flag 	=	0;
            picDefPath 	=	"";
            picDef 	=	"";
            customeMIndex 	=	-1;
            colorMIndex 	=	-1;
            colorMFlag 	=	0;
            loadFlag 	=	0;
            selFlag 	=	0;
            recNo		=	0;
        }
        /**
         * Every field is read through jsonGetStr, so a key whose lookup throws gives an empty
         * string, and numeric fields then fall back to the default passed in. For example, a row
         * without "materialIndex" gives -1.
         */
        TMaterialInfo(JSONObject object){
            //{"materialIndex":"3","materialId":"000457","materialId2":"","materialName":"卫生巾商家","materialSpec":"","materialQuality":"","materialSubQuality":"","materialColor":"","baseUnit":"个","qty":0.0000,"price":1.0000,"price2":0.0000,"materialWeight":1.000000,"materialCubage":0.000000,"packingQty":0.000000,"remark":"","pArea":"","sourcePrv":null,"prvName":"","brand":"","barCode":null,"flag":0,"picDefPath":"","picDef":"","customeMIndex":-1,"colorMIndex":-1,"colorMFlag":0,"recNo":2}
            materialIndex=jsonGetInt(object,"materialIndex",-1);	//物料索引
            materialId=jsonGetStr(object,"materialId");	//物料编码
            materialId2=jsonGetStr(object,"materialId2");	//物料编码2
            materialName=jsonGetStr(object,"materialName");	//物料名称
            materialSpec=jsonGetStr(object,"materialSpec");	//物料规格
            materialQuality=jsonGetStr(object,"materialQuality");	//物料质地
            materialSubQuality=jsonGetStr(object,"materialSubQuality");	//物料子质地
            materialColor=jsonGetStr(object,"materialColor");	//物料颜色
            baseUnit=jsonGetStr(object,"baseUnit");	//计量单位
            qty=jsonGetDouble(object,"qty",0);	//数量
            price=jsonGetDouble(object,"price",0);	//单价
            price2=jsonGetDouble(object,"price2",0);	//价2
            materialWeight=jsonGetDouble(object,"materialWeight",0);	//物料重量
            materialCubage=jsonGetDouble(object,"materialCubage",0);	//物料体积
            packingQty=jsonGetDouble(object,"packingQty",0);	//装箱数
            remark=jsonGetStr(object,"remark");	//备注
            pArea=jsonGetStr(object,"pArea");	//所属区域(单号)
            sourcePrv=jsonGetStr(object,"sourcePrv");	//终端商家
            prvName=jsonGetStr(object,"prvName");	//终端商家名称
            brand=jsonGetStr(object,"brand");	//品牌
            barCode=jsonGetStr(object,"barCode");	//条形编码
            flag=jsonGetInt(object,"flag",0);
            picDefPath=jsonGetStr(object,"picDefPath");	//默认图片地址 增加独立文字怕加长文件流
            picDef=jsonGetStr(object,"picDef");	//默认图片 base64编码
            customeMIndex=jsonGetInt(object,"customeMIndex",-1);	//代销商户
            colorMIndex=jsonGetInt(object,"colorMIndex",-1);	//色板码
            colorMFlag=jsonGetInt(object,"colorMFlag",0);	//色板码类型 0=内码 1=客编码8 2=客编码12
            // These three fields are not read from the JSON and always start at 0.
            loadFlag 	=	0;
            selFlag 	=	0;
            recNo		=	0;
        }
        /**
         * Catches any exception from getString, such as a missing key, prints its stack trace and
         * returns "". It never throws, which keeps the constructor going through all fields.
         */
        private String jsonGetStr(JSONObject object,String name){
            String s ="";
            try {
                s = object.getString(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }
        /**
         * Reads the value as text, then converts it with ObjectToIntDef, using v as the fallback.
         */
        private int jsonGetInt(JSONObject object,String name,int v){
            String s = jsonGetStr(object,name);
            return CommonFunction.ObjectToIntDef(s,v);
        }
        /**
         * Same path as jsonGetInt, but converts with ObjectToDoubleDef and falls back to v.
         */
        private double jsonGetDouble(JSONObject object,String name,double v){
            String s = jsonGetStr(object,name);
            return CommonFunction.ObjectToDoubleDef(s,v);
        }
    }

}
