/*
 * Stores and reads app settings in a local SQLite database through the MySQLiteHelper singleton:
 * server schemes in tb_serverscheme, print-server parameters in tb_prnserverpara, and many
 * key/value settings in tb_commonselect, keyed by stylecode, maincode and itemname. Readers build
 * a query, take the first row of the cursor, and fall back to an empty string or a caller-supplied
 * default. Most writers pair a delete with an insert in one execSQLs call, so each key is left
 * with a single row. The scheme methods mark the default scheme with flag 1 and every other scheme
 * with 0. After a scheme is saved or deleted, ServerScheme_chkDef reloads the default into the
 * shared CommonInfo.curSettingItem.
 */
package com.rentevik.ygj;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description 此部分方法在 sqlite 中查询
 *
 */
@SuppressWarnings("ALL")
public class SQLiteFunction {

    //SQL 字符串常量中的单引号转义
    private static String sqlQuote(String value) {
        // Doubling each single quote keeps the value inside its '...' literal in the SQL built
        // below. For example, O'Hara becomes O''Hara, which SQLite reads back as O'Hara.
        return value == null ? null : value.replace("'", "''");
    }

    //region ServerScheme 服务器方案

    public static String scheme_blank = "(" + MyApplication.getInstance().getResources().getString(R.string.text_new) + ")";

    //检查并设定 Scheme 默认值
    public static void ServerScheme_chkDef(Context ctx) {
        // The default is taken from the row with the highest flag, and ties go to the lowest
        // recno. If no row is flagged, the earliest inserted scheme becomes the candidate.
        String def = ServerScheme_getDef(ctx);

        // An empty result means no scheme row was found. setDef then repeats the same lookup, so
        // def can stay empty on an empty table.
        if (def.equals("")) {
            ServerScheme_setDef(ctx, def);
            def = ServerScheme_getDef(ctx);
        }

        // An empty name makes getContent return a freshly constructed item without querying.
        CommonCls.TSettingItem item = ServerScheme_getContent(ctx, def);
        if (!item.server_scheme.equals("")) {
            // The row picked by ordering may not be flagged yet. Rewriting the flags here makes it
            // the marked default, so later flag-based reads pick the same row.
            if (item.section != 1) {
                ServerScheme_setDef(ctx, def);
                item.section = 1;
            }

            // curSettingItem is shared state that the rest of the app reads as the active server
            // setting.
            CommonInfo.curSettingItem = item;
        } else {
            // With no usable scheme, the shared setting falls back to CommonInfo.defSettingItem.
            CommonInfo.curSettingItem = CommonInfo.defSettingItem;
        }
    }

    //获取scheme列表
    public static List<CommonCls.TSettingItem> ServerScheme_getList(Context ctx) {
        List<CommonCls.TSettingItem> list = new ArrayList<>();

        // Ordering by flag desc lists the default scheme first, then the rest in insertion order.
        // shopId is selected but column 4 is never read.
        String str_sql = " select scheme, url, port, bookId, shopId, flag from " + CommonInfo.tb_serverscheme + " order by flag desc, recno asc ";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CommonCls.TSettingItem item = new CommonCls.TSettingItem();

                    item.server_scheme = cursor.getString(0);
                    item.server_url = cursor.getString(1);
                    // The port column is read as text and parsed, with 0 when it is missing or not
                    // numeric.
                    item.server_port = CommonFunction.ObjectToIntDef(cursor.getString(2), 0);
                    item.server_bookId = cursor.getString(3);
                    // section carries the flag column, so 1 marks the default scheme in the
                    // returned list.
                    item.section = CommonFunction.ObjectToIntDef(cursor.getString(5), 0);

                    list.add(item);
                }
            }
        }
        if (cursor != null) cursor.close();

        return list;
    }

    //获取scheme明细
    public static CommonCls.TSettingItem ServerScheme_getContent(Context ctx, String scheme) {
        CommonCls.TSettingItem item = new CommonCls.TSettingItem();

        // An empty name returns the fresh item as is, so callers can test server_scheme for an
        // empty value.
        if (scheme.equals("")) return item;

        String str_where = scheme.equals("") ? " where flag=1 " : " where scheme='" + sqlQuote(scheme) + "'";

        // limit 1 with the same ordering returns at most one row, even if the name were stored
        // twice.
        String str_sql = " select scheme, url, port, bookId, shopId, flag from " + CommonInfo.tb_serverscheme + " " + str_where + " order by flag desc, recno asc limit 1 ";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();

                item.server_scheme = cursor.getString(0);
                item.server_url = cursor.getString(1);
                item.server_port = CommonFunction.ObjectToIntDef(cursor.getString(2), 0);
                item.server_bookId = cursor.getString(3);
                item.section = CommonFunction.ObjectToIntDef(cursor.getString(5), 0);
            }
        }
        if (cursor != null) cursor.close();

        return item;
    }

    //获取 Scheme 默认值
    public static String ServerScheme_getDef(Context ctx) {
        // Same ordering as the list: the flagged default if there is one, otherwise the earliest
        // row.
        String str_sql = " select scheme from " + CommonInfo.tb_serverscheme + " order by flag desc, recno asc limit 1 ";

        return MySQLiteHelper.shareInstance().getValueAsStr(str_sql, null, "");
    }

    //设定 Scheme 默认值
    public static boolean ServerScheme_setDef(Context ctx, final String scheme) {
        String def = scheme;
        // An empty argument means the current default is marked again, as chkDef does.
        if (def.equals("")) {
            def = ServerScheme_getDef(ctx);
        }
        if (def.equals("")) return false;

        // One update writes every row's flag at once, 1 for the named scheme and 0 for the rest.
        // With A(flag 1) and B(flag 0), setDef("B") leaves A at 0 and B at 1.
        String str_sql = " update " + CommonInfo.tb_serverscheme + " set flag = (case when scheme='" + sqlQuote(def) + "' then 1 else 0 end) ";

        return MySQLiteHelper.shareInstance().execSQL(str_sql);
    }

    //删除 Scheme
    public static boolean ServerScheme_Del(Context ctx, String scheme) {
        boolean r = false;

        // A blank name deletes nothing and reports false.
        if (scheme.equals("")) return r;

        String str_sql = " delete from " + CommonInfo.tb_serverscheme + " where scheme = '" + sqlQuote(scheme) + "'";

        r = MySQLiteHelper.shareInstance().execSQL(str_sql);

        if (r) {
            // If the deleted row was the default, chkDef promotes the earliest remaining scheme
            // and refreshes curSettingItem.
            ServerScheme_chkDef(ctx);
        }

        return r;
    }

    //保存 Scheme
    public static CommonCls.TOuter ServerScheme_save(Context ctx, String old_scheme, CommonCls.TSettingItem item) {
        CommonCls.TOuter outer = new CommonCls.TOuter();

        // The "(new)" placeholder name from scheme_blank is treated as no old scheme, so the save
        // creates a new row.
        if (old_scheme.equals(scheme_blank)) old_scheme = "";

        // A new name equal to the placeholder is cleared, so it fails the empty-name check below.
        item.server_scheme = item.server_scheme.equals(scheme_blank) ? "" : item.server_scheme;

        if (item.server_scheme.trim().equals("")) {
            outer.ErrorInfo = MyApplication.getInstance().getResources().getString(R.string.text_saveerrtip2);//"URL 名称不可为空 !";
            return outer;
        }

        if (!item.server_url.trim().equals("") && !item.server_url.trim().equals("http://")) {
            if (item.server_port <= 0) {
                outer.ErrorInfo = MyApplication.getInstance().getResources().getString(R.string.text_saveerrtip4);//"端口号应为大于0的正整数 !";
                return outer;
            }
        } else {
            outer.ErrorInfo = MyApplication.getInstance().getResources().getString(R.string.text_saveerrtip3);// "服务器地址不可为空 !";
            return outer;
        }

        // The duplicate-name check runs only when creating or renaming. An in-place edit under the
        // same name would otherwise find its own row and be rejected.
        if (old_scheme.equals("") || !old_scheme.equals(item.server_scheme)) {
            String str_sql = "select recno from " + CommonInfo.tb_serverscheme + " where scheme='" + sqlQuote(item.server_scheme) + "' ";
            if (MySQLiteHelper.shareInstance().existsSQL(str_sql, null)) {
                outer.ErrorInfo = MyApplication.getInstance().getResources().getString(R.string.text_saveerrtip6);//"URL 名称与已有 URL 方案重名 !";
                return outer;
            }
        }

        // sql0 rewrites the row with the old name, which covers a rename or an edit. For a new
        // scheme old_scheme is "", so it matches only a row already carrying the new name.
        String sql0 = " update " + CommonInfo.tb_serverscheme + " set "
                + "scheme='" + sqlQuote(item.server_scheme) + "', url='" + sqlQuote(item.server_url) + "', port='" + item.server_port + "', bookId='" + sqlQuote(item.server_bookId) + "', shopId=''  "
                + " where (scheme='" + sqlQuote(old_scheme) + "' or scheme='" + sqlQuote(item.server_scheme) + "') ";

        // sql1 inserts only when no row has the new name after sql0 has run, so just one of the
        // two statements changes data. Renaming A to B: sql0 turns row A into B and sql1 finds B,
        // so it inserts nothing. Creating C: sql0 matches nothing and sql1 inserts C.
        String sql1 = " insert into " + CommonInfo.tb_serverscheme + "(scheme, url, port, bookId, shopId) "
                + "select '" + sqlQuote(item.server_scheme) + "','" + sqlQuote(item.server_url) + "','" + item.server_port + "','" + sqlQuote(item.server_bookId) + "',''  "
                + "where not exists(select * from " + CommonInfo.tb_serverscheme + " where scheme='" + sqlQuote(item.server_scheme) + "') ";

        String[] strArr = {sql0, sql1};
        outer.r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);

        if (outer.r) {
            // Inserted rows get no flag here. chkDef re-marks the default and reloads
            // curSettingItem after every successful save.
            ServerScheme_chkDef(ctx);
        }

        return outer;
    }

    //endregion ServerScheme 服务器方案

    //region 打印服务器(调用打印服务器的方案)

    //获取默认打印服务器
    public static String getPrintServerDef() {
        // The default print-server name is stored under PrnSetting/PrnServerName/default in
        // tb_commonselect. The first row by recno wins.
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        String[] strArr = new String[]{"PrnSetting", "PrnServerName", "default"};

        String prnServerDef = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                prnServerDef = cursor.getString(0);
            }
            cursor.close();
        }

        return prnServerDef;
    }

    //设定默认打印服务器
    public static boolean setPrintServerDef(String server, String prn) {
        String[] strArr = new String[3];
        // Slots stay "" when server or prn is empty, so the array passed to execSQLs keeps three
        // entries either way.
        Arrays.fill(strArr, "");

        if (!server.isEmpty()){

            // Delete then insert replaces the default marker rather than adding a second row.
            strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='PrnSetting' and maincode='PrnServerName' and itemname='default' ";

            strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values('PrnSetting','PrnServerName','default','" + sqlQuote(server) + "')";
        }

        if (!prn.isEmpty()){
            // The template name is written to the tb_prnserverpara row of the given server.
            strArr[2] = " update " + CommonInfo.tb_prnserverpara + " set prn = '"+ sqlQuote(prn) +"' where prnserver='"+ sqlQuote(server) +"' ";
        }

        return MySQLiteHelper.shareInstance().execSQLs(strArr, false);
    }

    //获取全部打印服务器(调用打印服务器的方案)
    public static String[] getPrintServers() {
        String str_sql = " select prnserver from " + CommonInfo.tb_prnserverpara + " order by recno ";

        String[] prnServers = null;

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, null);
        if (cursor != null) {
            int cnt = cursor.getCount();

            if (cnt > 0) {
                // The array is sized from the cursor count, and the loop fills one entry per row.
                prnServers = new String[cnt];

                int i = 0;
                while (cursor.moveToNext()) {
                    prnServers[i] = cursor.getString(0);
                    i++;
                }
            }
            cursor.close();
        }

        if (prnServers == null) {
            // With no stored servers, a single entry is built from the default print URL plus
            // ":5288". getPrintServerContent recognizes the same string.
            prnServers = new String[]{ServerUrlCls.shareInstance().getDefPrnUrl() + ":5288"};
        }

        return prnServers;
    }

    //获取打印服务器属性(IP地址,端口号,模板文件名)
    public static String[] getPrintServerContent(String prnServer) {
        String[] prnContent = new String[3];
        // The three slots are IP, port and template name, in that order. Each stays "" when
        // nothing is found.
        Arrays.fill(prnContent, "");

        if (prnServer.isEmpty()) return prnContent;

        String str_sql = " select ip, port, prn from " + CommonInfo.tb_prnserverpara + " where prnserver='" + sqlQuote(prnServer) + "' order by recno ";
        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first matching row by recno is used.
                cursor.moveToNext();

                prnContent[0] = cursor.getString(0);
                prnContent[1] = cursor.getString(1);
                prnContent[2] = cursor.getString(2);
            }
        }
        if (cursor != null) cursor.close();

        String defPrnUrl;
        // No stored row for this name. If the name equals the default URL plus ":5288", the
        // content is built from it: for a default URL U and name "U:5288", the result is {U,
        // "5288", "U:5288"}. Any other unknown name keeps three empty strings.
        if (prnContent[0].isEmpty()) {
            defPrnUrl = ServerUrlCls.shareInstance().getDefPrnUrl();
            String defPrnServer = defPrnUrl + ":5288";

            if (defPrnServer.equals(prnServer)) {
                prnContent[0] = defPrnUrl;
                prnContent[1] = "5288";
                prnContent[2] = defPrnServer;
            }
        }

        return prnContent;
    }

    //获取打印服务器的模板文件名
    public static String getPrintServerPrn(String prnServer) {
        String[] serverContent = getPrintServerContent(prnServer);

        // Index 2 holds the template name. Unknown servers yield "".
        return serverContent == null || serverContent.length < 3 ? "" : serverContent[2];
    }

    //新增打印服务器
    public static boolean setPrintServerContent(String server, String prnServer, String ip, String port, String prn) {
        String[] strArr = new String[2];
        for (int i = 0; i < 2; i++) {
            strArr[i] = "";
        }

        // A blank new name leaves both slots "", so no statement changes data.
        if (!server.equals("")) {
            // The row is deleted under its old name prnServer before the row under the new name
            // server is inserted, so an edit can rename a print server.
            strArr[0] = " delete from " + CommonInfo.tb_prnserverpara + " where prnserver='" + sqlQuote(prnServer) + "' ";

            // The insert is skipped if a row named server already exists after the delete.
            // Renaming onto an existing name therefore drops the old row and keeps the existing
            // one unchanged.
            strArr[1] = " insert into " + CommonInfo.tb_prnserverpara + "(prnserver, ip, port, prn) "
                    + "select '" + sqlQuote(server) + "', '" + sqlQuote(ip) + "','" + sqlQuote(port) + "','" + sqlQuote(prn) + "' "
                    + "where not exists(select recno from " + CommonInfo.tb_prnserverpara + " where prnserver='" + sqlQuote(server) + "')";
        }

        return MySQLiteHelper.shareInstance().execSQLs(strArr, false);
    }

    //删除打印服务器
    public static boolean delPrintServerContent(String server) {
        String[] strArr = new String[2];
        for (int i = 0; i < 2; i++) {
            strArr[i] = "";
        }

        if (!server.equals("")){

            // The default marker is removed only when it pointed at this server. A different
            // default is left in place.
            strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='PrnSetting' and maincode='PrnServerName' and itemname='default' and itemvalue='" + sqlQuote(server) + "' ";

            strArr[1] = " delete from " + CommonInfo.tb_prnserverpara + " where prnserver='" + sqlQuote(server) + "' ";
        }

        return MySQLiteHelper.shareInstance().execSQLs(strArr, false);
    }

    //获取默认SPL 格式模板
    public static String getPrintFmtBodyDef(int index) {
        // The template index is turned into text and used as itemname, one row per index under
        // PrnSetting/PrnFmtDef.
        String[] strArr = new String[]{"PrnSetting", "PrnFmtDef", CommonFunction.ObjectToStrDef(Integer.valueOf(index))};

        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";

        String fmt = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fmt = cursor.getString(0);
            }
            cursor.close();
        }

        return fmt;
    }

    //设定默认SPL 格式模板
    public static boolean setPrintFmtBodyDef(int index, String fmt) {
        boolean r = false;
        // A negative index or an empty template is rejected before anything is deleted.
        if (index < 0 || fmt.equals("")) return r;

        String[] strArr = new String[2];

        // The index is written as decimal text and must match the itemname that getPrintFmtBodyDef
        // looks up.
        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='PrnSetting' and maincode='PrnFmtDef' and itemname ='" + index + "'";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values( 'PrnSetting','PrnFmtDef','" + index + "','" + sqlQuote(fmt) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);
        return r;
    }

    //设定打印号
    public static boolean setPrintStyle(int style) {
        String[] strArr = new String[2];
        for (int i = 0; i < 2; i++) {
            strArr[i] = "";
        }

        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='PrnSetting' and maincode='PrintStyle' and itemname='default' ";

        // The style number is stored as text under PrnSetting/PrintStyle/default.
        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values('PrnSetting','PrintStyle','default','" + style + "')";

        return MySQLiteHelper.shareInstance().execSQLs(strArr, false);
    }

    //获取打印号
    public static int getPrintStyle(int style) {
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        String[] strArr = new String[]{"PrnSetting", "PrintStyle", "default"};

        // The caller's style is returned when no row exists or the stored text does not parse as
        // an integer.
        int prnStyleDef = style;

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                prnStyleDef = CommonFunction.ObjectToIntDef(cursor.getString(0), prnStyleDef);
            }
            cursor.close();
        }

        return prnStyleDef;
    }

    //endregion 打印服务器(调用打印服务器的方案)

    //region MainView(Activity_Main)

    //设定 Activity_Main 当前视图
    public static boolean setMainViewCurrent(String currentView) {
        boolean r = false;
        // An empty view name is rejected, so an existing stored view is never cleared by this
        // method.
        if (currentView.equals("")) return r;

        String[] strArr = new String[2];

        // Delete then insert keeps one CurrentView row for Activity_Main.
        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='ActivitySetting' and maincode='Activity_Main' and itemname ='CurrentView'";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values( 'ActivitySetting','Activity_Main','CurrentView','" + sqlQuote(currentView) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);
        return r;
    }

    //获取 Activity_Main 当前视图
    public static String getMainViewCurrent() {
        String[] strArr = new String[]{"ActivitySetting", "Activity_Main", "CurrentView"};
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        // Returns "" when no view has been saved yet.
        String cv = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cv = cursor.getString(0);
            }
            cursor.close();
        }

        return cv;
    }

    //endregion MainView(Activity_Main)

    //region CommonSetting

    //获取项目列表
    public static List<CommonCls.TKeyValue> commonSetting_GetItems(String flags) {
        List<CommonCls.TKeyValue> list = new ArrayList<>();

        //list.add( new CommonCls.TKeyValue( 关键词 , 默认值 , 项目描述 , ViewType , flag ));

        String flags0 = flags.trim();

        // Entries are compared exactly as split, without trimming. "0,3" selects groups 0 and 3,
        // but in "0, 3" the second token is " 3" and matches no group.
        String[] arr = flags0.split(",");
        List<String> flagList = new ArrayList<>();
        for (String str : arr) {
            flagList.add(str);
        }

        //flag 0
        if (flags0.equals("") || flagList.contains(String.valueOf(0))) {
            // Group 0 adds the scan feedback switches. The arguments follow the commented layout:
            // key, default value, description, view type, and the flag that later serves as
            // maincode.
            String remainderTip1 = MyApplication.getInstance().getResources().getString(R.string.text_settingtip1); //扫描成功后显示带提示音
            list.add(new CommonCls.TKeyValue("scanWithSound", String.valueOf(1), remainderTip1, 4, 0));

            String remainderTip2 = MyApplication.getInstance().getResources().getString(R.string.text_settingtip2); //扫描成功后振动提示
            list.add(new CommonCls.TKeyValue("scanWithVibrate", String.valueOf(1), remainderTip2, 4, 0));

            String remainderTip4 = MyApplication.getInstance().getResources().getString(R.string.text_settingtip4); //扫描成功后触摸取景框继续扫描
            list.add(new CommonCls.TKeyValue("scanTouchToContinue", String.valueOf(0), remainderTip4, 4, 0));
        }

        //flag 3
        if (flags0.equals("") || flagList.contains(String.valueOf(3))) {
            String remainderTip5 = MyApplication.getInstance().getResources().getString(R.string.text_settingtip5); //识别到人脸后触摸取景框拍照
            // Group 3 adds the face-detection capture switch under flag 3.
            list.add(new CommonCls.TKeyValue("detectFaceTouchToGot", String.valueOf(0), remainderTip5, 4, 3));
        }

        //Cmd 101
        if (flags0.equals("") || flagList.contains(String.valueOf(101))) {
            String item101 = MyApplication.getInstance().getResources().getString(R.string.text_settingtip6);//清除本机识别记忆
            // Flag 101 adds the action to clear the data stored on this device.
            list.add(new CommonCls.TKeyValue("action_clearlocalstorage", "0", item101, 5, 101));
        }

        //Cmd 102
        String item102 = MyApplication.getInstance().getResources().getString(R.string.text_settingtip7);//恢复默认设定
        // The reset action is added whatever flags are given. commonSetting_GetItemsB then
        // overlays stored values on every item's default.
        list.add(new CommonCls.TKeyValue("action_reset", "0", item102, 10, 102));

        //附设定值
        list = commonSetting_GetItemsB(list);

        return list;
    }

    //取项目列表中的设定值
    public static List<CommonCls.TKeyValue> commonSetting_GetItemsB(List<CommonCls.TKeyValue> list) {
        String keyValue;

        for (int i = 0; i < list.size(); i++) {
            CommonCls.TKeyValue item = list.get(i);

            // Each item's flag becomes the maincode and its keyName the itemname, matching how
            // commonSetting_SetItemValue stores values.
            keyValue = SQLiteFunction.commonSetting_GetItemValue(String.valueOf(item.flag), item.keyName);

            // A stored value replaces the default only when non-empty, so an empty stored value is
            // treated the same as a missing one.
            if (!keyValue.equals("")) {
                item.keyValue = keyValue;
            }
        }

        // The items are changed in place, and the same list instance is returned.
        return list;
    }

    //获取 itemvalue
    public static String commonSetting_GetItemValue(String mainCode, String itemName) {
        // Values are read under stylecode CommonSetting. The first row by recno wins, and "" means
        // not found.
        String[] strArr = new String[]{"CommonSetting", mainCode, itemName};
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        String itemValue = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                itemValue = cursor.getString(0);
            }
            cursor.close();
        }

        return itemValue;
    }

    //设定 itemvalue
    public static boolean commonSetting_SetItemValue(String mainCode, String itemName, String itemValue) {
        boolean r = false;
        // An empty name or value is rejected, so a setting can't be stored as "". Stored values
        // always override defaults in commonSetting_GetItemsB.
        if (itemName.equals("") || itemValue.equals("")) return r;

        String[] strArr = new String[2];

        // Deleting the old row first keeps one row per maincode and itemname pair.
        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='CommonSetting' and maincode='" + sqlQuote(mainCode) + "'and itemname='" + sqlQuote(itemName) + "'";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values( 'CommonSetting','" + sqlQuote(mainCode) + "','" + sqlQuote(itemName) + "','" + sqlQuote(itemValue) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);
        return r;
    }

    //重设 itemvalue
    public static boolean commonSetting_ResetItems(String mainCodes) {
        String mainCodes0 = mainCodes.trim();

        // The codes are split on commas and trimmed, and blank entries are skipped.
        String[] arr = mainCodes0.split(",");

        String whereStr = "";
        for (String tmp : arr) {
            String str = tmp.trim();
            if (!str.equals("")) {
                // Each code adds " maincode='x' or ", so the string always ends with " or ".
                whereStr += " maincode='" + sqlQuote(str) + "' or ";
            }
        }

        int n = whereStr.length();
        // Cutting the last three characters drops "or " and leaves a space. For "0,3" the clause
        // becomes " and ( maincode='0' or  maincode='3' )". When no code is added, whereStr stays
        // "" and every CommonSetting row is deleted.
        whereStr = n > 3 ? " and (" + whereStr.substring(0, n - 3) + ")" : whereStr;

        String str_sql = " delete from " + CommonInfo.tb_commonselect + " where stylecode='CommonSetting' " + whereStr;

        return MySQLiteHelper.shareInstance().execSQL(str_sql);
    }

    //endregion CommonSetting

    //region BluetoothPrint

    //获取蓝牙打印机
    public static String getBluetoothPrint() {
        // The first Bluetooth printer name is stored under
        // BluetoothSetting/BluetoothPrint/PrintName, and "" means none has been chosen.
        String[] strArr = new String[]{"BluetoothSetting", "BluetoothPrint", "PrintName"};
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        String btPrn = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                btPrn = cursor.getString(0);
            }
            cursor.close();
        }

        return btPrn;
    }

    //设定蓝牙打印机
    public static boolean setBluetoothPrint(String btPrinter) {
        boolean r = false;

        // An empty name is rejected, so the stored printer can be replaced but not cleared here.
        if (btPrinter.equals("")) return r;

        String[] strArr = new String[2];
        for (int i = 0; i < 2; i++) {
            strArr[i] = "";
        }

        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='BluetoothSetting' and maincode='BluetoothPrint' and itemname='PrintName' ";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values('BluetoothSetting','BluetoothPrint','PrintName','" + sqlQuote(btPrinter) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);

        return r;
    }

      //获取蓝牙打印机２
    public static String getBluetoothPrint2() {
        // The second printer uses maincode BluetoothPrint2, so the two printer settings never
        // overwrite each other.
        String[] strArr = new String[]{"BluetoothSetting", "BluetoothPrint2", "PrintName"};
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        String btPrn = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                btPrn = cursor.getString(0);
            }
            cursor.close();
        }

        return btPrn;
    }

    //设定蓝牙打印机2
    public static boolean setBluetoothPrint2(String btPrinter) {
        boolean r = false;

        if (btPrinter.equals("")) return r;

        String[] strArr = new String[2];
        for (int i = 0; i < 2; i++) {
            strArr[i] = "";
        }

        // Only the BluetoothPrint2 row is replaced, and the first printer's row is kept.
        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='BluetoothSetting' and maincode='BluetoothPrint2' and itemname='PrintName' ";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values('BluetoothSetting','BluetoothPrint2','PrintName','" + sqlQuote(btPrinter) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);

        return r;
    }


    //获取默认SPL 格式模板
    public static String getBluetoothPrintFmtBodyDef(int index) {
        // Bluetooth templates sit under stylecode BluetoothSetting with the same PrnFmtDef/index
        // keys as the print-server templates, so the two sets stay separate.
        String[] strArr = new String[]{"BluetoothSetting", "PrnFmtDef", CommonFunction.ObjectToStrDef(Integer.valueOf(index))};

        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";

        String fmt = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fmt = cursor.getString(0);
            }
            cursor.close();
        }

        return fmt;
    }

    //设定默认SPL 格式模板
    public static boolean setBluetoothPrintFmtBodyDef(int index, String fmt) {
        boolean r = false;
        // A negative index or an empty template is rejected before the old row is deleted.
        if (index < 0 || fmt.equals("")) return r;

        String[] strArr = new String[2];

        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='BluetoothSetting' and maincode='PrnFmtDef' and itemname ='" + index + "'";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values( 'BluetoothSetting','PrnFmtDef','" + index + "','" + sqlQuote(fmt) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);
        return r;
    }

    //endregion BluetoothPrint

    //region IpNetPrint

    //获取本地局域网打印机
    public static String getIpNetPrint() {
        // The LAN printer name is stored under IpNetSetting/IpNetPrint/PrintName. "" means none is
        // set.
        String[] strArr = new String[]{"IpNetSetting", "IpNetPrint", "PrintName"};
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        String ipPrn = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ipPrn = cursor.getString(0);
            }
            cursor.close();
        }

        return ipPrn;
    }

    //设定本地局域网打印机
    public static boolean setIpNetPrint(String ipPrn) {
        boolean r = false;

        // An empty name is rejected before the delete, so the stored printer is kept.
        if (ipPrn.equals("")) return r;

        String[] strArr = new String[2];
        for (int i = 0; i < 2; i++) {
            strArr[i] = "";
        }

        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='IpNetSetting' and maincode='IpNetPrint' and itemname='PrintName' ";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values('IpNetSetting','IpNetPrint','PrintName','" + sqlQuote(ipPrn) + "')";

        r = MySQLiteHelper.shareInstance().execSQLs(strArr, false);

        return r;
    }

    //endregion IpNetPrint

    //region Debug

    //设定 DebugServer
    public static boolean setDebugServerUrl(String debugServer) {
        String[] strArr = new String[2];

        // Unlike the other setters, no empty check is made, so an empty URL is stored and later
        // read back as "".
        strArr[0] = " delete from " + CommonInfo.tb_commonselect + " where stylecode='DebugSetting' and maincode='Server' and itemname ='Url'";

        strArr[1] = " insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values( 'DebugSetting','Server','Url','" + sqlQuote(debugServer) + "')";

        return MySQLiteHelper.shareInstance().execSQLs(strArr, false);
    }

    //get DebugServer
    public static String getDebugServerUrl() {
        String[] strArr = new String[]{"DebugSetting", "Server", "Url"};
        String str_sql = " select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=? and itemname=? order by recno ";
        // Returns "" when no debug server URL has been saved.
        String ds = "";

        Cursor cursor = MySQLiteHelper.shareInstance().querySQL(str_sql, strArr);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ds = cursor.getString(0);
            }
            cursor.close();
        }

        return ds;
    }

    //endregion Debug
}
