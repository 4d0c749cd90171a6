/*
 * Lets the user pick a print server and a printer on it, then either stores that pair as the
 * default or hands it to a print preview along with the caller's print request. A caller uses one
 * of the static Show overloads, which put the request into static fields and start the activity;
 * onStart then, once per Show, builds a print socket and fills the server spinner from
 * SQLiteFunction. Selecting a server looks up its IP and port and connects the socket, whose
 * callbacks fill the printer spinner, show progress and enable the OK button. OK saves the pair
 * through SQLiteFunction and then prints through MyPrintPreView (action style 1) or simply closes.
 * A menu beside the server spinner adds, edits or deletes stored servers through
 * Activity_PrintGetServer and confirmation dialogs.
 */
package com.rentevik.ygj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

// Print option presentation
public class Activity_PrintSetting extends BaseActivity
{
    /**
     * Theme helper; its ScreenStyle chooses between normal and xlarge layouts for the screen and
     * for both spinners' rows (3 or more means xlarge).
     */
    MyThemeCls myThemeCls;
	
	ProgressBar top_progressbar = null ;
	
	Spinner printerserver_spinner = null ;
	ImageView printerserver_button = null ;
	Spinner printernames_spinner = null ;

	TextView button_close = null ;
    TextView button_ok = null ;
	
    /**
     * Kept in a field so the menu's item click can dismiss the menu before it opens the form or
     * the delete confirmation.
     */
    private Dialog dig_prnserver ;

    /**
     * Connection to the selected print server; init_printsock closes and replaces it, and
     * onDestroy closes it.
     */
    MyPrintSock printsock = null ;
    /**
     * Name of the selected server, built as "ip:port" when a server is added or edited here; while
     * empty, refresh_prnservers preselects the stored default instead.
     */
    String CurrentPrnServer = "" ; 
    /**
     * Only written to and read back from the saved instance state; the server spinner itself is
     * filled from SQLiteFunction.getPrintServers.
     */
    String[] PrnServerNames = {""} ; 
    /**
     * Set by refresh_prnserversContent from the stored server record, and used to prefill the edit
     * form; "" and 0 when the record has fewer than two fields.
     */
    String PrnServerIP = "" ; 
    int PrnServerPort = 0 ; 
    /**
     * While empty, refresh_printernames loads the printer stored for the current server and keeps
     * it here.
     */
    String CurrentPrnName = "" ; 
    /**
     * Printer list reported by the socket; set to null after a failed connect, which the spinner
     * refresh turns into a single empty entry.
     */
    String[] PrinterNames =  {""} ;
    /**
     * Tracks the socket state through the connect and close callbacks.
     */
    boolean Connected = false ;
    
    
    /**
     * Request codes that let onActivityResult tell a new-server result from an edit result of the
     * same form activity.
     */
    final int PrnServerNew = 1000 ;
    final int PrnServerEdit = 1001 ;

	
    /**
     * The request is passed through statics rather than the Intent, so the values outlive this
     * instance and a later Show overwrites them for whichever instance runs next.
     */
    static Context FContext;
    static IPrintPreViewDelegate FDelegate;  
    static Integer FActionStyle = 0 ; // 1: print, 0: save the settings only
    /**
     * Format id, format body id, bill number and extra parameter are passed unchanged to
     * MyPrintPreView.PrintPreview when printing.
     */
    static int FFmtId = -1 ;
    static String FFmtBodyId = "" ;
    static String FBillno = "" ;
    static String FExtPara = "" ;
    static String FPrnServer = "" ;
    static String FPrnName = "" ;
    
    /**
     * Set by each Show and cleared by onStart, so the socket and spinners are rebuilt once per
     * Show and not on every return to the foreground.
     */
    static boolean FDataChanged = false ;
    /**
     * Set at the end of onRestoreInstanceState and consumed by onResume.
     */
    static boolean FDataRestored = false ;

    
    public Activity_PrintSetting()
    {
        
    }
    
    /**
     * Settings-only entry: resets every request field to its default (style 0, format id -1, empty
     * strings) so nothing from an earlier print request is carried into this one.
     */
    static public void Show( Context context, IPrintPreViewDelegate delegate )
    {
        FDataChanged = true ;
        
        FContext = context;
        FDelegate = delegate;  
        FActionStyle = 0 ; 
        FFmtId = -1 ;
        FFmtBodyId = "" ;
        FBillno = "" ;
        FExtPara = "" ;
        FPrnServer = "" ;
        FPrnName = "" ;
        
        Intent Intent1 = new Intent(context, Activity_PrintSetting.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one;
        // onCreate then does not run again, but onStart does and FDataChanged makes it reload.
        Intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(Intent1);
    }
    
    /**
     * Print entry: with ActionStyle 1, OK prints with the given format, bill and extra parameter;
     * any other value makes OK only save.
     */
    static public void Show( Context context, 
                             IPrintPreViewDelegate delegate,
                             Integer ActionStyle, 
                             int FmtId, 
                             String FmtBodyId, 
                             String Billno, 
                             String ExtPara,
                             String PrnServer,
                             String PrnName)
    {
        FDataChanged = true ;
        
        FContext = context;
        FDelegate = delegate;  
        FActionStyle = ActionStyle ; 
        FFmtId = FmtId ;
        FFmtBodyId = FmtBodyId ;
        FBillno = Billno ;
        FExtPara = ExtPara ;
        FPrnServer = PrnServer ;
        FPrnName = PrnName ;
        
        Intent Intent1 = new Intent(context, Activity_PrintSetting.class);
        Intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(Intent1);
    }
    
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Created before SetMyView because the layout choice reads its ScreenStyle.
        myThemeCls = new MyThemeCls(this, 0) ;
        
		SetMyView();
    }

    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	// Returning from Activity_PrintGetServer also runs onStart, but the flag is false then, so
    	// the current socket and selections are kept.
    	if( FDataChanged )
    	{
    	    FDataChanged = false ;
    	    
    	    init_parameters() ;
    	    
    	}
    }
    	
    
    @Override
	protected void onResume()
    {
    	super.onResume() ;
    	
    	// onRestoreInstanceState runs after onStart and before onResume, so the restored flag can
    	// only be acted on here. The print socket and the server list, with the restored choices,
    	// are set up only if onStart did not already create a socket.
    	if ( FDataRestored )
    	{
            // Restore
    	    FDataRestored = false ;
    	    
        	if( printsock==null )
        	    init_parameters() ;
    	}
    }

    
    @Override
    protected void onDestroy() 
    {
    	// The socket is closed before the delegate is told the screen is done, so the connection
    	// does not outlive the activity.
    	if ( printsock!=null )
    		printsock.SockClose();
    	// 设置模式关闭时通知调用页(打印模式由 MyPrintPreView 回调)
    	if ( FActionStyle!=1 && FDelegate!=null )
    		FDelegate.myPrintPreViewSettingDone("");
    	
        super.onDestroy();
    }

    
    @Override
    protected void myExit()
    {
    	
    	// finish leads to onDestroy, which closes the socket and notifies the delegate in settings
    	// mode.
    	finish() ;
    }
    
    
    // *****************************************************************
    // Save to restore

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // 1、Basic datatype could be handle by function Bundle .putXXXX         
        outState.putString("CurrentPrnServer", CurrentPrnServer);
        // Both selections are saved so a recreated activity can reselect them in
        // refresh_prnservers and refresh_printernames.
        outState.putString("CurrentPrnName", CurrentPrnName);

        // 2、The name arrays are saved to the Bundle as ArrayLists
        try 
        {
            ArrayList tempprn = new ArrayList<String>();
    		for( String s:PrnServerNames )
    			tempprn.add(s) ;
    		
            outState.putParcelableArrayList("PrnServerNames", tempprn);

            tempprn = new ArrayList<String>();
    		for( String s:PrinterNames )
    			tempprn.add(s) ;
    		
            outState.putParcelableArrayList("PrinterNames", tempprn);

            
		} 
        catch (Exception e) 
		{
			// A failure here loses only the name lists; the two selections are already in the
			// bundle and the parent is still called below.
			e.printStackTrace() ;
		}
        
        // 3、Call the parent's method in the end
        super.onSaveInstanceState(outState);
    }
    
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore data
        CurrentPrnServer = savedInstanceState.getString("CurrentPrnServer") ;
        CurrentPrnName = savedInstanceState.getString("CurrentPrnName") ;

        try 
        {
            ArrayList tempprn = savedInstanceState.getParcelableArrayList("PrnServerNames") ;
            // When a key is missing the current array is kept, which at start is a single empty
            // entry.
            if( tempprn!=null )
            {
                int cnt = tempprn.size() ;
                PrnServerNames = new String[cnt] ;
                for( int i=0 ; i<cnt ; i++ )
                {
                    // The cast holds because onSaveInstanceState stores only the String entries of
                    // the arrays.
                    PrnServerNames[i] = (String) tempprn.get(i);
                }
            }
            
            tempprn = savedInstanceState.getParcelableArrayList("PrinterNames") ;
            if( tempprn!=null )
            {
                int cnt = tempprn.size() ;
                PrinterNames = new String[cnt] ;
                for( int i=0 ; i<cnt ; i++ )
                {
                    PrinterNames[i] = (String) tempprn.get(i);
                }
            }

		} 
        catch (Exception e) 
		{
			e.printStackTrace() ;
		}
        

        // The print socket and the spinners are set up again in onResume
        
        FDataRestored = true ;
    }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Both requests come from Activity_PrintGetServer and return "result", "ip" and "port"
        // extras; a result of false means the form was not confirmed and nothing changes.
        switch( requestCode )
        {
            case PrnServerNew :
                if( intent != null )
                {
                    Bundle bundle = intent.getExtras();  
                    if( bundle.getBoolean("result") )
                    {
                        // Adds a server named "ip:port", or selects the existing one and shows a
                        // notice if the name is already stored.
                        prnservers_new(bundle.getString("ip"), bundle.getInt("port"));
                    }
                }    
                break;
                
            case PrnServerEdit :
                if( intent != null )
                {
                    Bundle bundle = intent.getExtras();  
                    if( bundle.getBoolean("result") )
                    {
                        // Rewrites the currently selected server's record under the new "ip:port"
                        // name.
                        prnservers_edit(bundle.getString("ip"), bundle.getInt("port"));
                    }
                }    
                break;
                
        }
            
    }
    
    // *****************************************************************
    
	
    protected void SetMyView()
    {
        ViewGroup myView;
        
        LayoutInflater Inflater = getLayoutInflater();
        int iLayoutId;
        // ScreenStyle 3 or more selects the xlarge screen layout.
        if(myThemeCls.ScreenStyle>=3)
            iLayoutId = R.layout.printsetting_xlarge;
        else
            iLayoutId = R.layout.printsetting;
        myView = (ViewGroup) Inflater.inflate( iLayoutId, null);

        // Tapping the title reloads the settings
        TextView title_text = (TextView) myView.findViewById(R.id.title_text);
        // Tapping the title reruns init_parameters, which reconnects and reloads both spinners.
        title_text.setOnClickListener(new btn_onclick());
	
        top_progressbar = (ProgressBar) myView.findViewById(R.id.top_progressbar);
        printerserver_spinner = (Spinner) myView.findViewById(R.id.printerserver_spinner);
        printerserver_button = (ImageView) myView.findViewById(R.id.printerserver_button);
        printernames_spinner = (Spinner) myView.findViewById(R.id.printernames_spinner);
        button_close = (TextView) myView.findViewById(R.id.button_close);
        button_ok = (TextView) myView.findViewById(R.id.button_ok);
        
        
        // One listener type serves all three buttons and the title, telling them apart by view id
        // in btn_onclick.
        printerserver_button.setOnClickListener(new btn_onclick());
        button_close.setOnClickListener(new btn_onclick());
        button_ok.setOnClickListener(new btn_onclick());

        // In print mode the title and OK button get the print label instead of the layout's text.
        if( FActionStyle==1)
        {
            title_text.setText("打印");
            button_ok.setText("打印");
        }
            
        setContentView(myView);
    }

    
    // *****************************************************************

    
    private void print()
    {
        // The chosen pair is stored as the default before printing, and the preview receives the
        // pair picked on this screen rather than the one passed to Show.
        save_parameters() ;
        
        MyPrintPreView.PrintPreview(FContext, 
                                    FDelegate, 
                                    FActionStyle, 
                                    FFmtId, 
                                    FFmtBodyId, 
                                    FBillno, 
                                    FExtPara,
                                    CurrentPrnServer,
                                    CurrentPrnName) ;
        
        // With style 1, onDestroy does not call the delegate after this finish.
        myExit() ;
    }
    
    
    private void save()
    {
        save_parameters() ;
        
        myExit() ;
    }
    
    
    private void init_parameters()
    {
        // The socket must exist before the server spinner is filled, because the selection
        // listener calls printsock.Connect and skips the connect while printsock is null.
        init_printsock() ;
        
        refresh_prnservers() ;
    }

    
    private void save_parameters()
    {
        save_prnserver_last() ;
    }

    
    // *****************************************************************

    
    private boolean save_prnserver_last()
    {
        // SQLiteFunction.setPrintServerDef stores the server and printer pair that later sessions
        // read back as the default; the result tells whether the write worked.
        if( !SQLiteFunction.setPrintServerDef(CurrentPrnServer, CurrentPrnName) )
        {
        	return false ;
        }

        return true ;
    }
    
    
	/**
	 * Chooses which server to preselect: the current one if set, else the stored default; after a
	 * rotation, for example, the restored CurrentPrnServer wins over the default.
	 */
	private void refresh_prnservers()
	{
	    String def_prnserver = "" ;
	    if ( CurrentPrnServer.equals("") )
	    {
	        def_prnserver  = SQLiteFunction.getPrintServerDef() ;
	    }
	    else
	    {
	        def_prnserver = CurrentPrnServer ;
	    }
	        
	    refresh_prnservers(def_prnserver);
	}
	
	
	/**
	 * Each call builds a new adapter from the stored server list and a new selection listener,
	 * then selects ActivePrnServer if it is in the list.
	 */
	private void refresh_prnservers(String ActivePrnServer)
	{
	    int i ;
		
        // 打印服务器
        String[] prnservers = SQLiteFunction.getPrintServers() ;
		
		int viewId;
		if(myThemeCls.ScreenStyle>=3)
			viewId = R.layout.common_spinner_xlarge;
		else
			viewId = R.layout.common_spinner;
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,viewId,android.R.id.text1,prnservers);
		if(myThemeCls.ScreenStyle>=3)
			viewId = R.layout.common_spinner_dropdown_xlarge;
		else
			viewId = R.layout.common_spinner_dropdown;
		spinnerAdapter .setDropDownViewResource(viewId);
		printerserver_spinner.setAdapter(spinnerAdapter) ;
		printerserver_spinner.setOnItemSelectedListener(new PrnSrvonItemSelectedListener());
		
		
		// A blank name leaves the spinner on the adapter's default position.
		if ( !ActivePrnServer.trim().isEmpty() )
		{
			int j = -1 ;
			for( i=0 ; i<prnservers.length ; i++ )
			{
				if ( prnservers[i].equals(ActivePrnServer) )
				{
					j = i ;
					break ;
				}
			}
			
			// j stays -1 when no entry matches, such as a server that was just deleted, and the
			// selection is left unchanged.
			if ( j>=0 && j<prnservers.length )
				printerserver_spinner.setSelection(j, true);
			
		}
		
	}
	
	
	private void refresh_prnserversContent()
	{
        // Reads the name from the spinner, so it is called from the selection listener, when an
        // item is selected.
        CurrentPrnServer = printerserver_spinner.getSelectedItem().toString().trim() ;
        String[] ary_prnserver = SQLiteFunction.getPrintServerContent(CurrentPrnServer) ;
        // The stored record holds the IP at index 0 and the port at index 1; a null or shorter
        // record clears both.
        if( ary_prnserver==null || ary_prnserver.length<=1 )
        {
            PrnServerIP = "" ;
            PrnServerPort = 0 ;
            
        }
        else
        {
            PrnServerIP = ary_prnserver[0] ;
            // ObjectToIntDef falls back to 0, so "5288" gives 5288 and a non-numeric port gives 0.
            PrnServerPort = CommonFunction.ObjectToIntDef(ary_prnserver[1], 0) ;
        }
        
        // Connect runs even with an empty IP and port 0; the socket's callbacks then update the
        // progress bar, OK button and printer list.
        if( printsock!=null )
            printsock.Connect(PrnServerIP, PrnServerPort); 
	}

	
    /**
     * Builds the server name from ip and port, for example ip "pc1" and port 5288 give "pc1:5288",
     * and returns false when nothing was added.
     */
    private boolean prnservers_new(String ip, int port)
    {
        // The IP is passed through ReplaceDangerCode before it is used in the name and the query;
        // an empty result rejects the entry.
        ip = CommonFunction.ReplaceDangerCode(ip, true) ;
        if (ip.equals(""))
            return false ;
        
        String PrnServer = ip + ":" + port ;
        
        // Judging if it exist
        String sql = "select recno from "+ CommonInfo.tb_prnserverpara +" where prnserver='" + PrnServer + "'" ;        
        if( MySQLiteHelper.shareInstance().existsSQL(sql, null))
        {
            // An existing name is selected rather than stored twice, and the user is told it
            // already exists.
            refresh_prnservers(PrnServer) ;

            dialog_info(getResources().getString(R.string.text_printserverexists)) ;
            
            return false ;
        }
        
                
        // An empty old name marks a new record, where prnservers_edit passes the current server's
        // name to rewrite its record.
        if( !SQLiteFunction.setPrintServerContent(PrnServer, 
                                                  "", 
                                                  ip, 
                                                  String.valueOf(port), 
                                                  "") )
            
        {
            return false ;
        }
        
        refresh_prnservers(PrnServer) ;

        return true ;
    }
    
    
    /**
     * Unlike prnservers_new, no existence check is made before the current record is rewritten
     * under the new "ip:port" name.
     */
    private boolean prnservers_edit(String ip, int port)
    {
        ip = CommonFunction.ReplaceDangerCode(ip, true) ;
        if (ip.equals(""))
            return false ;
        
        String PrnServer = ip + ":" + port ;
        
        if( !SQLiteFunction.setPrintServerContent(PrnServer, 
                                                  CurrentPrnServer, 
                                                  ip, 
                                                  String.valueOf(port), 
                                                  "") )        
        {
            return false ;
        }
        
        refresh_prnservers(PrnServer) ;
        
        return true ;
    }
    
    
    /**
     * Deletes the selected server's record; the delete dialog refreshes the spinner afterwards.
     */
    private boolean prnservers_del()
    {
        if( !SQLiteFunction.delPrintServerContent(CurrentPrnServer) )
            return false ;
        
        return true ;
    }
    
    
    /**
     * Uses the current printer name, or else the printer stored for the current server, and keeps
     * that name in CurrentPrnName.
     */
    private void refresh_printernames()
	{
        String prnnameselect = "" ;
        if ( CurrentPrnName.equals("") )
        {
            prnnameselect = SQLiteFunction.getPrintServerPrn(CurrentPrnServer) ;
            
            CurrentPrnName = prnnameselect ;
        }
        else
            prnnameselect = CurrentPrnName ;
        
        refresh_printernames(PrinterNames, prnnameselect);
	}
	
	
	/**
	 * A null list is replaced by one empty entry so the spinner always has a row; SelectedName is
	 * then looked up in it.
	 */
	private void refresh_printernames(String[] prnnames, String SelectedName)
	{
	    int i ;
	    
	    if( prnnames==null )
	        prnnames = new String[]{ "" } ;
	    
		int viewId;
		if(myThemeCls.ScreenStyle>=3)
			viewId = R.layout.common_spinner_xlarge;
		else
			viewId = R.layout.common_spinner;
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,viewId,android.R.id.text1,prnnames);
		if(myThemeCls.ScreenStyle>=3)
			viewId = R.layout.common_spinner_dropdown_xlarge;
		else
			viewId = R.layout.common_spinner_dropdown;
		spinnerAdapter .setDropDownViewResource(viewId);
		printernames_spinner.setAdapter(spinnerAdapter) ;		
		// The listener keeps CurrentPrnName in step with what the user picks.
		printernames_spinner.setOnItemSelectedListener( new PrinteronItemSelectedListener()) ;

		
		// Select
        if ( !SelectedName.trim().equals("") )
        {
            int j = -1 ;
            for( i=0 ; i<prnnames.length ; i++ )
            {
                if ( prnnames[i].equals(SelectedName) )
                {
                    j = i ;
                    break ;
                }
            }
            
            // As with servers, a name not in the list leaves the spinner on its default position.
            if ( j>=0 && j<prnnames.length )
                printernames_spinner.setSelection(j, true);
            
        }
		
	}
	
	
    private void init_printsock() 
    {
        // A rerun (title tap, Show again) replaces the socket, so the old connection is closed first.
        if ( printsock!=null )
            printsock.SockClose();
        printsock = new MyPrintSock(this);
        // During a connect the progress bar is shown and OK is disabled; only a successful connect
        // enables OK again.
        printsock.setOnBeforeConnect( new MyPrintSock.IBeforeConnect(){
            @Override
            public void OnBeforeConnect() {
                top_progressbar.setVisibility(View.VISIBLE) ;
                button_ok.setEnabled(false);
            }    
        });
        printsock.setOnAfterConnect(new MyPrintSock.IAfterConnect() {
            @Override
            public void OnAfterConnect(boolean IsOK) {
                if( IsOK )
                {
                    button_ok.setEnabled(true);
                    Connected = true ;
                }
                else
                {
                    // After a failed connect the printer list and name are cleared, so the spinner
                    // shows only an empty entry.
                    PrinterNames = null ;
                    CurrentPrnName = "" ;
                    refresh_printernames() ;        
                }
                
                top_progressbar.setVisibility(View.INVISIBLE) ;
            }
        });
        printsock.setOnAfterClose(new MyPrintSock.IAfterClose() {
            @Override
            public void OnAfterClose() {
                Connected = false ;
            }
        });
        printsock.setOnGotPrinterList(new MyPrintSock.IGotPrinterList() {
            @Override
            public void OnGotPrinterList(String[] Values) {
                // A null list is ignored, so the names from an earlier report stay on screen.
                if( Values==null )
                {
                }
                else
                {
                    PrinterNames = Values ;
                    refresh_printernames() ;
                }
            }
        });
        printsock.setOnGotMsg(new MyPrintSock.IGotMsg(){
            @Override
            public void OnGotMsg(String Msg) {
                // Messages from the socket are shown as short toasts.
                Toast.makeText(Activity_PrintSetting.this, Msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    
    /**
     * Notice dialog with a single OK button; touching outside does not close it.
     */
    private void dialog_info(String msg)
    {
        CustomDialog.Builder dialog_builder = new CustomDialog.Builder(Activity_PrintSetting.this);
        dialog_builder.setTitle(R.string.text_notice);
        dialog_builder.setMessage(msg);
        dialog_builder.setNegativeButton(R.string.text_ok, 
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which) 
                                                {
                                                    dialog.dismiss() ; 
                                                } 
                                            }
                                        ) ;
        Dialog dialog = dialog_builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    
    private void dialog_prnserver_del()
    {
        // The selection is copied into a final local so the confirm listener can name it; with no
        // server selected no dialog is shown.
        final String CurrPrnServer = CurrentPrnServer ;        
        if( CurrPrnServer.equals("") )
            return ;
            
        String msg = getResources().getString(R.string.text_printviewtip1) + " " + CurrPrnServer ;
        CustomDialog.Builder dialog_builder = new CustomDialog.Builder(Activity_PrintSetting.this);
        dialog_builder.setTitle(R.string.text_delete);
        dialog_builder.setMessage(msg);
        dialog_builder.setPositiveButton(R.string.text_ok, 
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which) 
                                                {
                                                    // On failure an error notice is shown and the
                                                    // confirmation stays open.
                                                    if( !prnservers_del() )
                                                    {
                                                        String errmsg = getResources().getString(R.string.text_printviewtip3) ;
                                                        dialog_info(errmsg);
                                                        
                                                        return ;
                                                    }
                                                    
                                                    // Refreshed
                                                    refresh_prnservers(CurrPrnServer) ;
                                                    dialog.dismiss(); 
                                                } 
                                            }
                                        ) ;
        dialog_builder.setNegativeButton(R.string.text_cancel, 
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which) 
                                                {
                                                    dialog.dismiss() ; 
                                                } 
                                            }
                                        ) ;
        Dialog dialog = dialog_builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Menu positions 0, 1 and 2 map to add, edit and delete.
     */
    private void dialog_prnserver()
    {
        
        CharSequence[] items = {
                                    getResources().getString(R.string.text_printservernew), 
                                    getResources().getString(R.string.text_printserveredit), 
                                    getResources().getString(R.string.text_printserverdel)
                               };

        CustomDialogItems.Builder dialog_builder = new CustomDialogItems.Builder(Activity_PrintSetting.this);
        dialog_builder.setCenter( true ) ;
        
        dialog_builder.setItems(items,new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) 
            {
                // Close
                dialog_prnserver_close();
                
                switch(position)
                {
                    case 0 : // Add
                        { 
                            Intent intent = new Intent(Activity_PrintSetting.this, Activity_PrintGetServer.class) ;
                            intent.putExtra("ip", "") ;
                            // A new server form starts with an empty IP and port 5288.
                            intent.putExtra("port", 5288) ;
                            startActivityForResult(intent, PrnServerNew);
                            
                            break ;
                        }
                    case 1 : // Edit 
                        {
                            Intent intent = new Intent(Activity_PrintSetting.this, Activity_PrintGetServer.class) ;
                            // The edit form is prefilled with the selected server's IP and port.
                            intent.putExtra("ip", PrnServerIP) ;
                            intent.putExtra("port", PrnServerPort) ;
                            startActivityForResult(intent, PrnServerEdit);
                            
                            break ;
                        }
                    case 2 : // Delete
                        {
                            dialog_prnserver_del();
                            break ;
                        }
                }
                
            }
        }) ;
        
        dialog_builder.setNegativeButton(R.string.text_cancel, 
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.dismiss() ; 
                    } 
                }
            ) ;
            
        dig_prnserver = dialog_builder.create();
        dig_prnserver.setCanceledOnTouchOutside(false);
        dig_prnserver.show();
    }

    
    private void dialog_prnserver_close()
    {
        if( dig_prnserver!=null )
            dig_prnserver.dismiss();
    }
    
    
    /**
     * Each server selection looks up that server's address and reconnects the socket.
     */
    class PrnSrvonItemSelectedListener implements AdapterView.OnItemSelectedListener 
	{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, 
				int pos, long id) 
        {
        	refresh_prnserversContent() ;
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) 
        {
        	
        }
	}

    
    
    class PrinteronItemSelectedListener implements AdapterView.OnItemSelectedListener 
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, 
                int pos, long id) 
        {
            // The trimmed name of the picked printer becomes the one saved or printed to.
            CurrentPrnName = printernames_spinner.getSelectedItem().toString().trim() ;
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) 
        {
            
        }
    }

    
    // *****************************************************************

    
	class btn_onclick implements View.OnClickListener 
	{

		@Override
		public void onClick(View v) 
		{
	        // The title reloads, close leaves, OK prints or saves by FActionStyle, and the server
	        // button opens the add, edit and delete menu.
	        switch ( v.getId() ) 	    
	        {
	            case R.id.title_text:
	                init_parameters() ;
	                break ;
	                
	            case R.id.button_close:
	            	myExit() ; 
	                break ;
	                
	            case R.id.button_ok:
	            	if( FActionStyle==1 )
	            		print() ;
	            	else
	            		save() ;

	                break ;
	                
	            case R.id.printerserver_button:
	            	dialog_prnserver() ;	            
	                break ;

	        }
	    
		}
		
	}
    
	// *****************************************************************

	
}
