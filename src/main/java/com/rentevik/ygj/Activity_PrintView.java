/*
 * Lets the user print or preview one bill through a print server reached with MyPrintSock,
 * choosing the server, the printer and the print format. The static Print entry sets a shared flag
 * and the caller's delegate, then starts or reorders the screen; onResume reads the bill from the
 * intent and runs init_parameters. That creates a fresh socket with its callbacks, fills the
 * server spinner from SQLite (a selection there connects the socket, and the printer list arrives
 * through a callback), and starts a background thread that loads format items and hands them to a
 * Handler on the main thread. Choices are written back to SQLite in onStop and carried across
 * recreation through the saved-state bundle and FDataRestored.
 */
package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IPrintViewDelegate so the preview, bluetooth and network-print screens it opens can
 * report back; myPrintViewPrint is the only callback that does anything.
 */
public class Activity_PrintView extends BaseActivity implements IPrintViewDelegate {
	//定义变量
	//对象
	MyThemeCls myThemeCls ;
    /**
     * Static so the value set in Print, before any instance exists, is still there when the new or
     * reordered instance resumes; onResume clears it after one read.
     */
    static boolean FDataChanged;
    /**
     * Set at the end of onRestoreInstanceState and cleared in the next onResume, which then
     * rebuilds the socket only if none exists.
     */
    static boolean FDataRestored;
    /**
     * Static and overwritten on each Print call, so only the most recent caller is told in
     * onDestroy that the screen closed.
     */
    static IModalViewDelegate FDelegate;
	/**
	 * ProgressBar
	 */
	ProgressBar top_progressbar = null;
	/**
	 * 打印服务器
	 */
	Spinner printerserver_spinner = null;
    /**
     * 打印服务器新建、编辑、删除
     */
	ImageView printerserver_button = null;
	/**
	 * 打印机
	 */
	Spinner printernames_spinner = null;
	/**
	 * 打印格式
	 */
	Spinner printformat_spinner = null;
	/**
	 * 关闭按钮
	 */
	TextView button_close = null;
	/**
	 * 打印按钮
	 */
	TextView button_print = null;
	/**
	 * 预览按钮
	 */
	TextView button_preview = null;

    /**
     * 打印控制通迅组件
     */
	MyPrintSock printsock = null;
    /**
     * 当前数据
     */
	String CurrentBillNo = "";
	/**
	 * The bill style also serves as the print format id through GetBillStylePrnFmtID, so style 3
	 * loads format 3.
	 */
	int CurrentBillStyle = 0;
	/**
	 * Passed unchanged to Print, PrintF and Preview on the socket.
	 */
	String CurrentExtPara = "";
	/**
	 * Trimmed text of the selected server entry, also the key for SQLite lookups; when empty,
	 * refresh_prnservers falls back to the stored default server.
	 */
	String CurrentPrnServer = "";
	/**
	 * Starts with one empty entry and is replaced only by a restored list.
	 */
	String[] PrnServerNames = new String[]{""};
    /**
     * Read from SQLite whenever a server is selected; set to empty and 0 when the stored entry has
     * fewer than two fields.
     */
    String PrnServerIP = "";
    int PrnServerPort = 0;

	/**
	 * An empty name makes print() stop with a toast; a failed connect clears it, and
	 * refresh_printernames refills it from SQLite when empty.
	 */
	String CurrentPrnName = "";
	/**
	 * Replaced by the list the socket delivers; a failed connect sets it to null, which
	 * refresh_printernames turns into one blank entry.
	 */
	String[] PrinterNames = new String[]{""};
	
	/**
	 * Only a value above 0 makes getitems_printformat load items; otherwise the list stays empty.
	 */
	int CurrentPrnFmtID = 0;
	/**
	 * Holds the keyName of the selected format item; when not empty it wins over the stored
	 * default in selitem_printformat.
	 */
	String CurrentPrnFmtItemID = "";
	/**
	 * Its indexes match the format spinner positions, which getitem_printformatid relies on; it is
	 * filled on the load thread and read on the main thread.
	 */
	List<CommonCls.TKeyValue> CurrentPrnFmtList = null;
    //打印方式
    int PrintStyle = 0;
    //打印服务器新建、编辑的请求码
    final int PrnServerNew = 1000;
    /**
     * Request codes passed to startActivityForResult from the server menu; onActivityResult uses
     * them to choose between adding and editing an entry.
     */
    final int PrnServerEdit = 1001;
	
	//打开窗口
    public static void Print(Context context, IModalViewDelegate delegate, String BillNo, int Style, String ExtPara) {
		// Does nothing unless Style is positive and BillNo is non-empty; BillNo must not be null
		// because equals is called on it.
		if (Style > 0 && !BillNo.equals("")) {
            // Makes the next onResume read this bill and reload everything.
            FDataChanged = true;
            FDelegate = delegate;

			Intent intent = new Intent(context, Activity_PrintView.class);
			intent.putExtra("BillNo", BillNo);
			intent.putExtra("BillStyle", Style);
			intent.putExtra("ExtPara", ExtPara);
			// REORDER_TO_FRONT brings a running instance forward instead of stacking a second one,
			// so the new extras arrive through onNewIntent.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        context.startActivity(intent);
		}
    }	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before SetMyView because its ScreenStyle picks the layouts there and in every
        // spinner adapter.
        myThemeCls = new MyThemeCls(this, 0);

        //设置MyView
        SetMyView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Print brings a running instance forward with a new bill; onResume reads it from getIntent().
        setIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

		// The flag is consumed once, so returning from a child screen (server editor, preview)
		// resumes without reloading. It is read here, not in onStart: a screen that Print brings to
		// the front again is started before onNewIntent hands it the new bill, and resumed after.
		if (FDataChanged) {
			FDataChanged = false;
			//初始化 上下文
            Intent BillPrint = getIntent();
            // All three values come from the extras that Print put in, so a screen started some
            // other way gets nulls and style 0.
            CurrentBillNo = BillPrint.getStringExtra("BillNo");
            CurrentBillStyle = BillPrint.getIntExtra("BillStyle", 0);
            CurrentExtPara = BillPrint.getStringExtra("ExtPara");
			// The format id depends on the bill style, so it has to be set before init_parameters
			// starts the format load that reads it.
			CurrentPrnFmtID = GetBillStylePrnFmtID(CurrentBillStyle);
            init_parameters();
		}	
        // onRestoreInstanceState runs between onStart and onResume. After a recreation it sets
        // this flag, so the socket, the server list and the formats are set up again here, with
        // the restored choices, only when no socket exists yet.
        if (FDataRestored) {
            FDataRestored = false;
            if (printsock == null) {
                init_parameters();
            }
        }
    }
    @Override
	protected void onStop() {
		//保存参数
		save_parameters();
        super.onStop();
	}
	@Override
	protected void onDestroy() {
        // Releases the connection that init_printsock opened.
        if (printsock != null) {
            printsock.SockClose();
        }
        //通知调用页:打印界面已关闭
        if (FDelegate != null) {
            // Runs on every destroy, including one caused by recreation, and always reports 0.
            FDelegate.myPrintViewDone(0);
        }

        super.onDestroy();
    }
    
    @Override
	protected void myExit() {
		//关闭窗口
		finish();
	}

    /**
     * The server, printer and format lists go in as ArrayLists so a recreated screen can show them
     * again without another round trip to the server.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        //Save the data
        savedInstanceState.putString("BillNo", CurrentBillNo);
        savedInstanceState.putInt("Style", CurrentBillStyle);
        savedInstanceState.putString("ExtPara", CurrentExtPara);
        savedInstanceState.putString("CurrentPrnServer", CurrentPrnServer);
        savedInstanceState.putString("CurrentPrnName", CurrentPrnName);
        savedInstanceState.putInt("CurrentPrnFmtID", CurrentPrnFmtID);
        savedInstanceState.putString("CurrentPrnFmtItemID", CurrentPrnFmtItemID);

        try {
            ArrayList strlist;
            //PrnServerNames
            strlist = new ArrayList<>();
            for (String item : PrnServerNames) {
                strlist.add(item);
            }
            savedInstanceState.putParcelableArrayList("PrnServerNames", strlist);
            //PrinterNames
            strlist = new ArrayList<>();
            for (String item : PrinterNames) {
                strlist.add(item);
            }
            savedInstanceState.putParcelableArrayList("PrinterNames", strlist);
            //CurrentPrnFmtList
            if (CurrentPrnFmtList != null) {
                strlist = new ArrayList<>();
                for (CommonCls.TKeyValue item : CurrentPrnFmtList) {
                    // Each format item is saved as the string getContain returns, and
                    // onRestoreInstanceState rebuilds it with the TKeyValue constructor that takes
                    // that string.
                    strlist.add(item.getContain());
                }
                savedInstanceState.putParcelableArrayList("data_PrnFormat", strlist);
            }
        }
        catch (Exception e) {
            // An exception is printed and skips the remaining lists, but the base class still
            // saves its state.
            e.printStackTrace();
        }
        super.onSaveInstanceState(savedInstanceState);
    }
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads back every key that onSaveInstanceState wrote, using the same key names.
        super.onRestoreInstanceState(savedInstanceState);
        //Restore the data
        CurrentBillNo = savedInstanceState.getString("BillNo");
        CurrentBillStyle = savedInstanceState.getInt("Style", 0);
        CurrentExtPara = savedInstanceState.getString("ExtPara");
        CurrentPrnServer = savedInstanceState.getString("CurrentPrnServer");
        CurrentPrnName = savedInstanceState.getString("CurrentPrnName");
        CurrentPrnFmtID = savedInstanceState.getInt("CurrentPrnFmtID", 0);
        CurrentPrnFmtItemID = savedInstanceState.getString("CurrentPrnFmtItemID");

        try {
            ArrayList strlist;
            //PrnServerNames
            strlist = savedInstanceState.getParcelableArrayList("PrnServerNames");
            // A missing list keeps the current array, such as the single empty entry set at
            // construction.
            if (strlist != null) {
                int len = strlist.size();
                PrnServerNames = new String[len];
                for (int i = 0; i < len; i++) {
                    PrnServerNames[i] = (String) strlist.get(i);
                }
            }
            //PrinterNames
            strlist = savedInstanceState.getParcelableArrayList("PrinterNames");
            if (strlist != null) {
                int len = strlist.size();
                PrinterNames = new String[len];
                for (int i = 0; i < len; i++) {
                    PrinterNames[i] = (String) strlist.get(i);
                }
            }
            //CurrentPrnFmtList
            strlist = savedInstanceState.getParcelableArrayList("data_PrnFormat");
            if (strlist != null) {
                int len = strlist.size();
                // A new list is built rather than cleared in place, so the formats loaded earlier
                // are replaced only when saved data exists.
                CurrentPrnFmtList = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    String item = (String) strlist.get(i);
                    CommonCls.TKeyValue newItem = new CommonCls.TKeyValue(item);
                    CurrentPrnFmtList.add(newItem);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

		// Tells onResume, which runs next, that the saved choices are in place.
		FDataRestored = true;
	}
    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);

        // Both codes expect a Bundle from the server editor holding a boolean result, an ip string
        // and an int port; a missing Intent or a false result changes nothing.
        switch (requestcode) {
            case PrnServerNew://prnservers_new
                if (data != null) {
                    Bundle extras = data.getExtras();
                    boolean result = extras.getBoolean("result");
                    if (result) {
                        String ip = extras.getString("ip");
                        // Bundle.getInt gives 0 when the port key is absent.
                        int port = extras.getInt("port");
                        //新增一个打印服务器
                        prnservers_new(ip, port);
                    }
                }
                break;
            case PrnServerEdit://prnservers_edit
                if (data != null) {
                    Bundle extras = data.getExtras();
                    boolean result = extras.getBoolean("result");
                    if (result) {
                        String ip = extras.getString("ip");
                        int port = extras.getInt("port");
                        //编辑一个打印服务器
                        prnservers_edit(ip, port);
                    }
                }
                break;
            default:
                break;
        }
    }

    //SetMyView
    protected void SetMyView() {
    	LayoutInflater mInflater = getLayoutInflater();
        ViewGroup mMyView = null;
        
        // ScreenStyle 3 or more selects the xlarge layout; the same test picks the spinner layouts
        // in each refresh method.
        if(myThemeCls.ScreenStyle >= 3)
        {
        	mMyView = (ViewGroup) mInflater.inflate(R.layout.printview_xlarge, null);
        }
        else
        {
        	mMyView = (ViewGroup) mInflater.inflate(R.layout.printview, null);
		}
        
        //TextView
        TextView title_text = (TextView)mMyView.findViewById(R.id.title_text);
        // A tap on the title reruns init_parameters, which reconnects and reloads the formats
        // without leaving the screen.
        title_text.setOnClickListener(new btn_onclick());

        //top_progressbar
        top_progressbar = (ProgressBar)mMyView.findViewById(R.id.top_progressbar);
        //获取控件
        printerserver_spinner = (Spinner)mMyView.findViewById(R.id.printerserver_spinner);
        printerserver_button = (ImageView)mMyView.findViewById(R.id.printerserver_button);
        printernames_spinner = (Spinner)mMyView.findViewById(R.id.printernames_spinner);
        printformat_spinner = (Spinner)mMyView.findViewById(R.id.printformat_spinner);
        button_close = (TextView)mMyView.findViewById(R.id.button_close);
        button_print = (TextView)mMyView.findViewById(R.id.button_print);
        button_preview = (TextView)mMyView.findViewById(R.id.button_preview);
    	//listeners
        printerserver_button.setOnClickListener(new btn_onclick());
        button_close.setOnClickListener(new btn_onclick());
        button_preview.setOnClickListener(new btn_onclick());
        button_print.setOnClickListener(new btn_onclick());
        //长按监听
        button_print.setOnLongClickListener(new btn_onlongclick());

        setContentView(mMyView);
    }
    
    /**
     * Only 1 and 2 are kept, and the button label gets the number appended, for example style 2
     * shows the print text followed by " 2"; any other value resets the mode to 0 and restores the
     * plain label.
     */
    private void setPrintStyle(int style) {
        if (style == 1 || style == 2) {
            PrintStyle = style;
            String text = getResources().getString(R.string.text_print) + " " + PrintStyle ;
            button_print.setText(text);
        }
        else
        {
            PrintStyle = 0;
            button_print.setText(R.string.text_print);
        }
    }
    /**
     * Mode 1 sends PrintF with 100 and mode 2 with 200; the socket hands the same number back to
     * OnGotPrnFile, which then opens the bluetooth screen for 100 and the network-printer screen
     * for 200. Mode 0 prints through the server with Print.
     */
    private void print() {
        if (Objects.equals(CurrentPrnName, "")) {
            Toast.makeText(this, "请指定打印机", Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing is sent when there is no socket yet.
        switch (PrintStyle) {
            case 1:
                if (printsock != null) {
                    printsock.PrintF(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtPara, CurrentPrnName, 100);
                }
                break;
            case 2:
                if (printsock != null) {
                    printsock.PrintF(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtPara, CurrentPrnName, 200);
                }
                break;
            default:
                if (printsock != null) {
                    printsock.Print(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtPara, CurrentPrnName);
                }
                break;
        }
    }
	//功能函数
	//初始化参数
	private void init_parameters() {
        // The socket must exist before the server spinner is filled, because the spinner's
        // selection listener calls Connect on it.
        init_printsock();
        
		//刷新打印机服务器列表
        refresh_prnservers();
		// Format items load last and off the main thread; the Handler fills the format spinner
		// once they arrive.
		Thread_init_parameters();
	}
    /**
     * True while a load thread runs; a call made in that time starts nothing, so two loads cannot
     * both clear and fill CurrentPrnFmtList.
     */
    private boolean Common_GetInitPara_Loadding = false;
    private void Thread_init_parameters() {
        if (!Common_GetInitPara_Loadding) {
            // Without a network only the format load is skipped; the socket and the server list
            // are already set up.
            if (!CommonFunction.checkNetwork(this)) {
                Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return ;
            }

            //异步加载数据
            try {
                Common_LoadDataThread loadDataThread = new Common_LoadDataThread();
                // Style 0 is the only case the thread's run method handles.
                loadDataThread.th_Style = 0;
                loadDataThread.start();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //保存参数
	private void save_parameters() {
		//保存缺省打印服务器和打印机
		save_prnserver_last();
		//保存缺省打印格式(单据体)
		save_prnformatid_last();
	}

	private boolean save_prnserver_last() {
		// Stores the printer name together with the server, so the next visit to that server
		// preselects it through getPrintServerPrn.
		return SQLiteFunction.setPrintServerDef(CurrentPrnServer, CurrentPrnName);
	}
	private boolean save_prnformatid_last() {
		// Stores the keyName of the selected format item under the current format id, the same
		// code selitem_printformat reads back through getPrintFmtBodyDef.
		String prnformatitemid = getitem_printformatid(1);
		return SQLiteFunction.setPrintFmtBodyDef(CurrentPrnFmtID, prnformatitemid);
	}
	private boolean save_printStyle() {
        // Called after each print-mode menu choice, so the mode survives the screen being closed.
        return SQLiteFunction.setPrintStyle(PrintStyle);
	}

	private void refresh_prnservers() {
		// The server chosen in this session wins, then the stored default; the print mode is
		// reread from SQLite with the current mode passed as the argument.
		String prnserver_sel = CurrentPrnServer;
		if (prnserver_sel.isEmpty()) {
			prnserver_sel = SQLiteFunction.getPrintServerDef();
		}
		
		//刷新打印服务器列表
		refresh_prnservers(prnserver_sel);

		//刷新打印方式
        int printStyle = SQLiteFunction.getPrintStyle(this.PrintStyle);
		setPrintStyle(printStyle);
	}
	private void refresh_prnservers(String prnserver_sel) {
		// Rebuilds the adapter from every stored server and attaches the listener again, so a new
		// list always ends with a reconnect to the selected entry.
		String[] serverNames = SQLiteFunction.getPrintServers();

		//adapter
		int resource = (myThemeCls.ScreenStyle >= 3 ? R.layout.common_spinner_xlarge : R.layout.common_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				resource,
				android.R.id.text1,
                serverNames);
		adapter.setDropDownViewResource((myThemeCls.ScreenStyle >= 3 ? R.layout.common_spinner_dropdown_xlarge : R.layout.common_spinner_dropdown));
		printerserver_spinner.setAdapter(adapter);
        printerserver_spinner.setOnItemSelectedListener(new PrnSrvonItemSelectedListener());

		// An empty name, or one that is not in the list, leaves the adapter's default position
		// instead of moving the selection.
		if (!prnserver_sel.trim().isEmpty()) {
			int idx = -1;
			for (int i = 0; i < serverNames.length; i++) {
				if (serverNames[i].equals(prnserver_sel)) {
					idx = i;
					break;
				}
			}
			
			if (idx >= 0 && idx < serverNames.length) {
				// The match is exact and case-sensitive on the stored names.
				printerserver_spinner.setSelection(idx, true);
			}	
		}
	}
	/**
	 * Each reported selection, including the one the spinner reports after a new adapter is set,
	 * rereads the server entry and reconnects.
	 */
	class PrnSrvonItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long id) {
			refresh_prnserversContent();
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	private void refresh_prnserversContent() {
		// The name is trimmed here, so stored names with surrounding spaces are looked up without
		// them.
		CurrentPrnServer = printerserver_spinner.getSelectedItem().toString().trim();
		//获取服务器内容
		String[] strAry = SQLiteFunction.getPrintServerContent(CurrentPrnServer);
		// Index 0 is taken as the IP and index 1 as the port, parsed with a default of 0, so a
		// port field of "5288" gives 5288 and "x" gives 0.
		if (strAry != null && strAry.length > 1) {
            PrnServerIP = strAry[0];
            PrnServerPort = CommonFunction.ObjectToIntDef(strAry[1], 0);
		}
		else {
            PrnServerIP = "";
            PrnServerPort = 0;
		}
		
		if (printsock != null) {
            // The socket reports progress, errors and the printer list through the callbacks set
            // in init_printsock.
            printsock.Connect(PrnServerIP, PrnServerPort);
		}
	}

	private boolean prnservers_new(String ip, int port) {
        // The cleaned IP must not be empty, or nothing is stored and false is returned.
        ip = CommonFunction.ReplaceDangerCode(ip, true);
        if (ip.equals("")) {
			return false;
		}
        // The server key is ip and port joined with a colon, for example IP h with port 5288 gives
        // "h:5288".
        String printserver = ip + ":" + port;
		//先查询
        String sqlstr = "select recno from " + CommonInfo.tb_prnserverpara + " where prnserver='" + printserver + "'";
		// An existing key is selected again and a notice is shown instead of storing it twice.
		if (MySQLiteHelper.shareInstance().existsSQL(sqlstr, null)) {
            refresh_prnservers(printserver);
			Bundle bundle = new Bundle();
            String message = getResources().getString(R.string.text_printserverexists);
			dialog_info(message);
			return false;
		}

        //不存在就新建
        String printservername = "";
        String isdefault = "";

        // New entries are stored with an empty name and an empty default flag.
        boolean result = SQLiteFunction.setPrintServerContent(printserver, printservername, ip, String.valueOf(port), isdefault);
		if (result) {
            refresh_prnservers(printserver);
		}
		return result;
	}
	private boolean prnservers_edit(String ip, int port) {
        // The same IP check and key format as prnservers_new, but no check for duplicates.
        ip = CommonFunction.ReplaceDangerCode(ip, true);
        if (ip.equals("")) {
			return false;
		}

        String printserver = ip + ":" + port;
        //编辑
        String printservername = CurrentPrnServer;
        String isdefault = "";
        boolean result = SQLiteFunction.setPrintServerContent(printserver, printservername, ip, String.valueOf(port), isdefault);
		if (result) {
            refresh_prnservers(printserver);
		}
		return result;
	}
	private boolean prnservers_del() {
        return SQLiteFunction.delPrintServerContent(CurrentPrnServer);
	}
	private void refresh_printernames() {
		// The name chosen in this session wins; only when it is empty is the printer stored for
		// the current server used.
		String prntname_sel = "";
		if (CurrentPrnName.equals("")) {
			CurrentPrnName = SQLiteFunction.getPrintServerPrn(CurrentPrnServer);
		}
		prntname_sel = CurrentPrnName;
		refresh_printernames(PrinterNames, prntname_sel);
	}
	private void refresh_printernames(String[] printerList, String prntname_sel) {
		// A null list becomes one blank entry, so the spinner still has an item to select and
		// reports an empty printer name.
		if (printerList == null) {
			printerList = new String[]{""};
		}

		//adapter
		int resource = (myThemeCls.ScreenStyle >= 3 ? R.layout.common_spinner_xlarge : R.layout.common_spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				resource,
				android.R.id.text1,
                printerList);
		adapter.setDropDownViewResource((myThemeCls.ScreenStyle >= 3 ? R.layout.common_spinner_dropdown_xlarge : R.layout.common_spinner_dropdown));
		printernames_spinner.setAdapter(adapter);

        printernames_spinner.setOnItemSelectedListener(new PrinteronItemSelectedListener());

		if (!prntname_sel.trim().equals("")) {
			int idx = -1;
			for (int i = 0; i < printerList.length; i++) {
				if (printerList[i].equals(prntname_sel)) {
					idx = i;
					break;
				}
			}			
			if (idx >= 0 && idx < printerList.length) {
				printernames_spinner.setSelection(idx, true);
			}
		} 
	}
	class PrinteronItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long id) {
			// Trimmed, like the server name, before print and preview use it.
			CurrentPrnName = printernames_spinner.getSelectedItem().toString().trim();
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	private void getitems_printformat() {
		getitems_printformat(CurrentPrnFmtID);
	}
	/**
	 * Runs on the load thread; the list is cleared in place, so a format id of 0 or less leaves it
	 * empty.
	 */
	private void getitems_printformat(int prnfmtid) {
		if (CurrentPrnFmtList == null) {
            CurrentPrnFmtList = new ArrayList<CommonCls.TKeyValue>();
		}
		else {
            CurrentPrnFmtList.clear();
		}
		
		if (prnfmtid > 0) {
			CommonCls.TOuter m_result = DataFunction.M_GetItems_PrintFormat(prnfmtid);
			if (m_result.r) {
				try {
					// The result string is read as a JSON array of objects, with memberCode as
					// keyName and memberName as keyValue; a parse error stops the loop and keeps
					// the items already added.
					JSONArray jsonlist = new JSONArray(m_result.s);
					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject json = jsonlist.getJSONObject(i);
						
						CommonCls.TKeyValue newItem = new CommonCls.TKeyValue();
						newItem.keyName = json.getString("memberCode");
						newItem.keyValue = json.getString("memberName");
                        CurrentPrnFmtList.add(newItem);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}	
			}
		} 
	}
	private void setitems_printformat(List<CommonCls.TKeyValue> AList) {
		// An empty or null list keeps the previous adapter, yet the selection step below still
		// runs.
		if (AList != null && AList.size() > 0) {		
			//adapter
			int resource = (myThemeCls.ScreenStyle >= 3 ? R.layout.common_spinner_xlarge : R.layout.common_spinner);
			int len = AList.size();
            String[] resourceStr = new String[len];
			for (int i = 0; i < len; i++) {
                // The spinner shows the names (keyValue) while the codes (keyName) stay in the
                // list at the same index.
                resourceStr[i] = AList.get(i).keyValue;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
					resource,
					android.R.id.text1,
                    resourceStr);
			adapter.setDropDownViewResource((myThemeCls.ScreenStyle >= 3 ? R.layout.common_spinner_dropdown_xlarge : R.layout.common_spinner_dropdown));
			printformat_spinner.setAdapter(adapter);
			
			printformat_spinner.setOnItemSelectedListener(new PrnFmtonItemSelectedListener());
		}

		selitem_printformat();
	}
	class PrnFmtonItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long id) {
			CurrentPrnFmtItemID = getitem_printformatid(1);
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	private void selitem_printformat() {
        // The item chosen in this session wins over the stored default; with neither, the first
        // item is selected. For example, stored "A" with no current item selects the item whose
        // keyName is "A".
        String prnfmt_item_def = SQLiteFunction.getPrintFmtBodyDef(CurrentPrnFmtID);
		
		if (!CurrentPrnFmtItemID.equals("")) {
			prnfmt_item_def = CurrentPrnFmtItemID;
		}
		if (!prnfmt_item_def.equals("")) {
			selitem_printformatbyid(prnfmt_item_def);
		}
		else {
			selitem_printformat(0);
		}
	}
	private void selitem_printformat(int idx) {
		if (CurrentPrnFmtList != null) {
			// An index outside the list leaves the selection unchanged.
			if (idx >= 0 && idx < CurrentPrnFmtList.size()) {
				printformat_spinner.setSelection(idx, true);
			}
		}
	}
	private void selitem_printformatbyid(String itemid) {
		if (CurrentPrnFmtList != null) {
			if (itemid != null && !itemid.equals("")) {
				for (int i = 0; i < CurrentPrnFmtList.size(); i++) {
					// Matches the stored code against keyName; no match leaves the spinner where
					// it is.
					if (CurrentPrnFmtList.get(i).keyName.equals(itemid)) {
						printformat_spinner.setSelection(i, true);
						break;
					}
				}	
			}
		}
	}
	//optype 为 0 时取名称, 否则取编号
	private String getitem_printformatid(int optype) {
		String itemid = "";
		// The spinner position indexes CurrentPrnFmtList directly; a missing list or a position
		// out of range returns an empty string.
		int idx = printformat_spinner.getSelectedItemPosition();
		if (idx >= 0 && CurrentPrnFmtList != null && idx < CurrentPrnFmtList.size()) {
			CommonCls.TKeyValue item = CurrentPrnFmtList.get(idx);
			switch (optype) {
				case 0:
					itemid = item.keyValue;
					break;
				default:
					itemid = item.keyName;
					break;
			}
		}
		return itemid;
	}

	private void init_printsock() {
        // A rerun (title tap, a new bill) replaces the socket, so the old connection is closed first.
        if (printsock != null) {
            printsock.SockClose();
        }
        // The callbacks below show the progress bar and turn the print and preview buttons off and
        // on around each socket step.
        printsock = new MyPrintSock(this);
        //printsock
        printsock.setOnBeforeConnect(new MyPrintSock.IBeforeConnect(){
            @Override
            public void OnBeforeConnect() {
                // Both buttons stay disabled from the start of a connect until OnAfterConnect
                // reports success.
                top_progressbar.setVisibility(View.VISIBLE);
                button_print.setEnabled(false);
                button_preview.setEnabled(false);
            }
        });
        printsock.setOnAfterConnect(new MyPrintSock.IAfterConnect(){
            @Override
            public void OnAfterConnect(boolean result) {
                // A failed connect leaves both buttons disabled and empties the printer list and
                // name, so print() refuses until a later connect succeeds.
                if (result) {
                    button_print.setEnabled(true);
                    button_preview.setEnabled(true);
                }
                else {
                    //清空打印机列表
                    PrinterNames = null;
                    CurrentPrnName = "";
                    //加载打印机列表
                    refresh_printernames();
                }
                top_progressbar.setVisibility(View.INVISIBLE);
            }
        });
        printsock.setOnAfterClose(new MyPrintSock.IAfterClose(){
            @Override
            public void OnAfterClose() {
            }
        });
        printsock.setOnGotPrinterList(new MyPrintSock.IGotPrinterList(){
            @Override
            public void OnGotPrinterList(String[] list) {
                // A null list is ignored and the previous printers stay in the spinner.
                if (list != null) {
                    PrinterNames = list;
                    //加载打印机列表
                    refresh_printernames();
                }
            }
        });
        printsock.setOnGotErr(new MyPrintSock.IGotErr(){
            @Override
            public void OnGotErr(String Err) {
                // An error re-enables both buttons whatever step was running, and hides the
                // progress bar.
                progressbarShowHide(false);
                button_print.setEnabled(true);
                button_preview.setEnabled(true);
                Toast.makeText(Activity_PrintView.this, Err, Toast.LENGTH_SHORT).show();
            }
        });
        printsock.setOnGotMsg(new MyPrintSock.IGotMsg(){
            @Override
            public void OnGotMsg(String Msg) {
                Toast.makeText(Activity_PrintView.this, Msg, Toast.LENGTH_SHORT).show();
            }
        });
        printsock.setOnGotImages(new MyPrintSock.IGotImages(){
            @Override
            public void OnGotImages(List ImgList) {
                // A non-empty image list opens the preview screen with this screen as its
                // delegate, which can then call myPrintViewPrint.
                if (ImgList != null && ImgList.size() > 0) {
                    Activity_PrintPreview.showme(Activity_PrintView.this, ImgList, Activity_PrintView.this);
                }
            }
        });
        printsock.setOnGotPrnFile(new MyPrintSock.IOnGotPrnFile(){
            @Override
            public void OnGotPrnFile(byte[] bs, int printStyle) {
                // 100 and 200 are the values print() passed to PrintF; any other value drops the
                // returned bytes.
                if (bs != null && bs.length > 0) {
                    switch (printStyle) {
                        case 100:
                            Activity_PrintBluetooth.Print(Activity_PrintView.this, Activity_PrintView.this, bs);
                            break;
                        case 200:
                            Activity_PrintNetPrn.Print(Activity_PrintView.this, Activity_PrintView.this, bs);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        printsock.setOnBeforePrint(new MyPrintSock.IBeforePrint(){
            @Override
            public void OnBeforePrint() {
                // Printing disables only the print button, so preview stays usable meanwhile.
                progressbarShowHide(true);
                button_print.setEnabled(false);
            }
        });
        printsock.setOnAfterPrint(new MyPrintSock.IAfterPrint(){
            @Override
            public void OnAfterPrint() {
                button_print.setEnabled(true);
                progressbarShowHide(false);
                Toast.makeText(Activity_PrintView.this,
                        getResources().getString(R.string.text_printed),
                        Toast.LENGTH_SHORT).show();
            }
        });
        printsock.setOnBeforePreView(new MyPrintSock.IBeforePreView(){
            @Override
            public void OnBeforePreView() {
                // Preview disables only its own button.
                progressbarShowHide(true);
                button_preview.setEnabled(false);
            }
        });
        printsock.setOnAfterPreView(new MyPrintSock.IAfterPreView(){
            @Override
            public void OnAfterPreView() {
                button_preview.setEnabled(true);
                progressbarShowHide(false);
            }
        });
        printsock.setOnBeforePrnFile(new MyPrintSock.IBeforePrnFile(){
            @Override
            public void OnBeforePrnFile() {
                // Fetching the print file for bluetooth or network printing is treated like a
                // print: only the print button is disabled.
                progressbarShowHide(true);
                button_print.setEnabled(false);
            }
        });
        printsock.setOnAfterPrnFile(new MyPrintSock.IAfterPrnFile(){
            @Override
            public void OnAfterPrnFile() {
                button_print.setEnabled(true);
                progressbarShowHide(false);
            }
        });
    }
    private void progressbarShowHide(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        if (show) {
            top_progressbar.setVisibility(View.VISIBLE);
        }
        else {
            top_progressbar.setVisibility(View.INVISIBLE);
        }
    }

    private void dialog_info(String message) {
        // A modal notice with a single OK button; touches outside it do not close it.
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setTitle(R.string.text_notice)
                .setMessage(message)
                .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = customBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    private void dialog_prnserver_del() {
        // The name is captured before the dialog opens, so the entry confirmed is the one deleted
        // even if the selection changes meanwhile.
        String printServerDel = CurrentPrnServer;
        if (printServerDel.equals("")) {
            return;
        }
        String strMessage = getResources().getString(R.string.text_printviewtip1) + " " + printServerDel;
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setTitle(R.string.text_delete)
                .setMessage(strMessage)
                .setPositiveButton(R.string.text_ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On failure the confirm dialog stays open behind the notice; on success
                        // the server list is rebuilt.
                        boolean result = prnservers_del();
                        if (!result) {
                            String strMessage = getResources().getString(R.string.text_printviewtip3);
                            dialog_info(strMessage);
                        }
                        else {
                            // Once the deleted name is gone from the stored list, no match is
                            // found and the spinner keeps its default position, which reconnects
                            // to that server.
                            refresh_prnservers(printServerDel);
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = customBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private Dialog dig_prnserver;
    private void dialog_prnserver() {
        // Menu positions 0, 1 and 2 map to new, edit and delete in the click handler below.
        CharSequence[] items = new CharSequence[] {
            getResources().getString(R.string.text_printservernew),
            getResources().getString(R.string.text_printserveredit),
            getResources().getString(R.string.text_printserverdel)
        };
        CustomDialogItems.Builder builder = new CustomDialogItems.Builder(this);
        builder.setCenter(true);
        builder.setItems(items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The menu is closed first so the editor or the delete dialog is not shown
                        // on top of it.
                        dialog_prnserver_close();

                        Intent intent;
                        switch (position) {
                            case 0://new
                                intent = new Intent(Activity_PrintView.this, Activity_PrintGetServer.class);
                                intent.putExtra("ip", "");
                                // A new server opens the editor with an empty IP and port 5288
                                // filled in.
                                intent.putExtra("port", 5288);

                                startActivityForResult(intent, PrnServerNew);
                                break;
                            case 1://edit
                                intent = new Intent(Activity_PrintView.this, Activity_PrintGetServer.class);
                                // Editing fills the editor with the IP and port read for the
                                // selected server.
                                intent.putExtra("ip", PrnServerIP);
                                intent.putExtra("port", PrnServerPort);

                                startActivityForResult(intent, PrnServerEdit);
                                break;
                            case 2://delete
                                dialog_prnserver_del();
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dig_prnserver = builder.create();
        dig_prnserver.setCanceledOnTouchOutside(false);
        dig_prnserver.show();
    }
    private void dialog_prnserver_close() {
        if (dig_prnserver != null) {
            dig_prnserver.dismiss();
        }
    }

    private Dialog dig_printPopMenu;
    private void dialog_printPopMenu() {
        // Positions 0, 1 and 2 become print modes 0, 1 and 2; each choice is stored at once.
        CharSequence[] items = new CharSequence[] {
                getResources().getString(R.string.text_normalprint),
                getResources().getString(R.string.text_bluetoothprint),
                getResources().getString(R.string.text_netprint)
        };
        CustomDialogItems.Builder builder = new CustomDialogItems.Builder(this);
        builder.setCenter(true);
        builder.setItems(items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog_printPopMenu_close();
                        switch (position) {
                            case 1:
                                setPrintStyle(1);
                                save_printStyle();
                                break;
                            case 2:
                                setPrintStyle(2);
                                save_printStyle();
                                break;
                            case 0:
                            default:
                                setPrintStyle(0);
                                save_printStyle();
                                break;
                        }
                    }
                }
        );

        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dig_printPopMenu = builder.create();
        dig_printPopMenu.setCanceledOnTouchOutside(false);
        dig_printPopMenu.show();
    }
    private void dialog_printPopMenu_close() {
        if (dig_printPopMenu != null) {
            dig_printPopMenu.dismiss();
        }
    }

    @Override
    public void myPrintViewPrint(int optype) {
        // Prints with the current choices; optype is not read.
        print();
    }
    @Override
    public void myPrintNetPrnDone(int optype) {

    }
    @Override
    public void myPrintBluetoothDone(int optype) {

    }
    private int GetBillStylePrnFmtID(int CurBillStyle) {
        // Returns the bill style unchanged, so the format id always equals the style.
        return CurBillStyle;
    }

    /**
     * One listener class serves every button, dispatching on the clicked view's id.
     */
    class btn_onclick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_text:{
					init_parameters();
                    break;
                }
				case R.id.button_close: {
					myExit();
					break;
				}
                case R.id.printerserver_button: {
                    dialog_prnserver();
                    break;
                }
				case R.id.button_print: {
					print();
					break;
				}
				case R.id.button_preview: {
					// Unlike print(), preview runs even when no printer is selected.
					if (printsock != null) {
						printsock.Preview(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtPara, CurrentPrnName);	
					}	
                    break;
                }
				default:
					break;
			}
		}
		
	}
    class btn_onlongclick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so Android does not also deliver a click to
            // print.
            switch (v.getId()) {
                case R.id.button_print:
                    dialog_printPopMenu();
                    break;
            }
            return true;
        }
    }

    /**
     * th_Style picks the task; 0 loads the format items, and any other value does nothing.
     */
    protected class Common_LoadDataThread extends Thread {
        public int th_Style = 0;
        public String th_StrArg1;
        public int th_IntArg1;

        @Override
        public void run() {
            switch (th_Style) {
                case 0:
                    //PrintFormat
                    Common_GetInitPara_Loadding = true;
                    try {
                        Message msg = null;
                        // arg1 carries the task style and arg2 the phase, 0 before loading and 1
                        // after, so the Handler can touch views on the main thread.
                        msg = myhandler.obtainMessage(MSGCOMMONLOADDATACODE, th_Style, 0);
                        myhandler.sendMessage(msg);
                        getitems_printformat();

                        // Phase 1 is sent only when getitems_printformat returns without throwing.
                        msg = myhandler.obtainMessage(MSGCOMMONLOADDATACODE, th_Style, 1);
                        myhandler.sendMessage(msg);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        Common_GetInitPara_Loadding = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * what code used for every load-thread message.
     */
    static final int MSGCOMMONLOADDATACODE = 1000;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * its messages run there.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    //加载数据
                    case MSGCOMMONLOADDATACODE:
                        // Only messages from task style 0 are acted on; phase 0 shows the progress
                        // bar and phase 1 fills the spinner and hides it.
                        if (msg.arg1 == 0) {
                            switch (msg.arg2) {
                                case 0:{
                                    //阻塞
                                    top_progressbar.setVisibility(View.VISIBLE);
                                    break;
                                }
                                case 1:{
                                    // Reads the list the load thread built, after that thread has
                                    // finished filling it.
                                    setitems_printformat(CurrentPrnFmtList);

                                    //取消阻塞
                                    top_progressbar.setVisibility(View.INVISIBLE);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };
}
