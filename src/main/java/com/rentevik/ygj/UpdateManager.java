/*
 * Checks a web service for the app's newest version number and, if it differs from the installed
 * version code, offers to download the APK and launch the system installer. checkUpdate starts a
 * worker thread that calls GetNewVersion and posts BEGIN/END messages to mHandler, which shows and
 * closes a "checking" dialog and then the update prompt. Accepting the prompt calls
 * showDownloadDialog, which starts a second worker running downloadApk; that method posts progress
 * and end messages and copies the finished file to the public Download folder. The handler then
 * closes the dialog, runs the logout step and starts the installer. newVersion, progress and
 * interceptFlag are written on one thread and read on the other.
 */
package com.rentevik.ygj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager
{
    /**
     * Message codes that the worker threads send to mHandler; each one selects a branch in
     * handleMessage.
     */
    private static final int MSGCOMMON_GETNEWVERSIONCODE_BEGIN = 1000;
    private static final int MSGCOMMON_GETNEWVERSIONCODE_END = 1001;
    private static final int MSGCOMMON_DOWN_UPDATE = 1002;
    private static final int MSGCOMMON_DOWN_END = 1004;

    /**
     * Read by the appName and apkUrl field initializers and by GetNewVersion, so it must be set
     * before an UpdateManager is constructed for the download name to include it.
     */
    public static String custshopid = "";

    /**
     * GetNewVersion returns -1 on any failure or non-zero status, so -1 here means no usable
     * version was obtained.
     */
    private int newVersion = -1;                 //若为-1未获
    /**
     * Static, so it is shared by every instance; once set to 1, later automatic checks return
     * early while manual ones still run.
     */
    public static int FCheckedUpdate=0;             //是否已检查更新

    /**
     * Built once per instance, for example custshopid "12" gives "ygj12.apk" and an apkUrl ending
     * in "/updatefiles/android/ygj12.apk".
     */
    private String appName="ygj"+custshopid+".apk";
    private String apkUrl=CommonInfo.EMWEBSITE+"/updatefiles/android/"+appName;
    /**
     * Sent to the server as aPara1 with custshopid appended, which selects the version entry to
     * look up.
     */
    private String verKey="AndroidE";
    private CustomDialogProgress downloadDialog;  //对话框
    private String savePath = "";           //保存目录
    public String saveFileName = "";  //保存文件
    private int progress;                   //文件进度
    /**
     * Set by the download dialog's cancel button on the UI thread and polled by the download loop
     * after each read.
     */
    private boolean interceptFlag = false; //是否停止下载
    private Activity mContext;
    private Dialog noticeDialog;            //信息对话框
    private Dialog checkVerDialog;         //检查版本信息框
    /**
     * Becomes 1 on the first manual check and stays 1 for this instance; it makes the "checking"
     * dialog and the "already up to date" notice appear.
     */
    private int ManualCheckUpdate=0;             //手动检查更新

    private int REQUEST_CODE_DownApk=0;

    /**
     * 更新构造器
     * @param context
     */
    public UpdateManager(Activity context)
    {
        // The download target is the app file directory joined with appName; downloadApk writes
        // there and InstallApkFile reads from there.
        this.mContext = context;
        savePath=Common_File.GetFileDir("");
        saveFileName=savePath+ File.separator +appName;
        ManualCheckUpdate=0;
    }

    /**
     * 检查更新
     */
    public void checkUpdate(int MCheck,int requestCode)
    {
        // Skips the call while a version-check thread is running; nothing is queued for later.
        if(!Common_GetNewVersionCode_Loadding)
        {
            if (!CommonFunction.checkNetwork(mContext))
            {
                Toast.makeText(mContext, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return;
            }
            // Any non-zero MCheck marks a manual check, which bypasses the FCheckedUpdate guard
            // below and shows dialogs.
            if(MCheck!=0)
            {
                ManualCheckUpdate = 1;  //手动检查更新
            }

            if(FCheckedUpdate==1 && MCheck==0)
            {
                return;
            }
            // Set before the thread starts, so even a failed request counts as the one automatic
            // check.
            FCheckedUpdate=1; //标志已请检查更新
            REQUEST_CODE_DownApk=requestCode;
            try
            {
                UpdateManager.Common_LoadDataThread th = new UpdateManager.Common_LoadDataThread();
                // Style 100 selects the version-check branch in Common_LoadDataThread.run.
                th.th_Style = 100;
                th.start();
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * 获取最新版本
     */
    public int GetNewVersion() throws Exception
    {
        // Stays -1 unless the reply is HTTP 200 and its JSON status is 0; then returnobj is parsed
        // with 0 as the fallback passed to ObjectToIntDef. Exceptions are caught and logged here,
        // so callers get -1 rather than an exception.
        int version = -1;
        String aUrl="";
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try
        {
            aUrl=CommonInfo.EMWEBSITE+"/news/handler.ashx?action=GetNewVersion&aPara1="+verKey+custshopid;
            URL url = new URL(aUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Each of the connect and read phases may take up to 8 seconds before failing into the
            // catch below.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                inputStream = connection.getInputStream();
                String re = CommonFunction.inputStream2String(inputStream);
                JSONObject jo = new JSONObject(re);
                if (jo.getInt("status") == 0)
                {
                    version = CommonFunction.ObjectToIntDef(jo.getString("returnobj"), 0);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("UpdateManager", "GetNewVersion error", e);
        }
        finally
        {
            // Closing runs whether or not the request succeeded; a close failure is ignored so it
            // cannot replace the result.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return version;
    }

    /*
     * 提示信息对话框
     */
    private void showInfoDialog(String aMsg)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle(R.string.text_notice);
        builder.setMessage(aMsg);
        builder.setNegativeButton(R.string.text_ok,
                (dialog, which) ->
                {
                    dialog.dismiss();
                });
        // A local variable, so the noticeDialog field used by the update prompt is left unchanged.
        Dialog noticeDialog = builder.create();
        noticeDialog.setCanceledOnTouchOutside(false);//设置点击空白处不消失
        noticeDialog.show();
    }

    /**
     * 显示更新对话框
     */
    private void showNoticeDialog()
    {
        // The update prompt depends only on inequality: with an installed code of 24, a server
        // value of 25 or 23 both show the prompt, while -1 never does.
        int aCurVersion= CommonFunction.GetCurVersionCode(this.mContext);

        if (this.newVersion>=0 && this.newVersion!=aCurVersion)
        {
            // The fixed message is followed by "..." and shows no version numbers.
            String aInfo=MyApplication.getInstance().getResources().getString(R.string.text_updateapptip5) + "...";

            CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
            builder.setTitle(R.string.text_updateapptip4);
            builder.setMessage(aInfo);

            // 更新
            builder.setPositiveButton(R.string.text_ok,
                    (dialog, which) ->
                    {
                        // Dismissing first keeps the prompt from staying under the download dialog
                        // that opens next.
                        dialog.dismiss();
                        // 显示下载对话框
                        showDownloadDialog(0);
                    });

            // 稍后更新
            builder.setNegativeButton(R.string.text_updateapptip6,
                    (dialog, which) ->
                    {
                    //停止安装
                        dialog.dismiss();
                    });

            noticeDialog = builder.create();
            noticeDialog.setCanceledOnTouchOutside(false);//设置点击空白处不消失
            noticeDialog.show();
        }
        else
        {
            // Automatic checks stay silent when no update is offered; only manual ones report it.
            if(ManualCheckUpdate==1)
            {
                showInfoDialog(MyApplication.getInstance().getResources().getString(R.string.text_updateapptip3));
            }
        }
    }

    /**
     * 检查版本时信息框
     */
    private void showCheckVerDialog()
    {
        // The progress box is shown only for manual checks; closeCheckVerDialog is safe to call
        // either way because it checks for null.
        if (ManualCheckUpdate==1)
        {
            CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(mContext);
            builder.setMessage(R.string.text_updateapptip7);
            checkVerDialog = builder.create();
            checkVerDialog.setCanceledOnTouchOutside(false);//设置点击空白处不消失
            checkVerDialog.show();
        }
    }

    /**
     * 关闭检查版本时信息框
     */
    private void closeCheckVerDialog()
    {
        if (checkVerDialog != null)
        {
            checkVerDialog.dismiss();
        }
    }

    /**
     * 显示下载对话框
     */
    public void showDownloadDialog(int requestCode)
    {
        // 构建软件下载对话框
        CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(mContext);
        builder.setHorizontal(true);
        builder.setTitle(R.string.text_updateapptip8);
        builder.setMessage(R.string.text_updateapptip9);
        // 取消更新
        builder.setNegativeButton(R.string.text_cancel,
                (dialog, which) ->
                {
                    // 设置取消状态
                    dialog.dismiss();
                    // The worker sees this only after its next read returns, then deletes the
                    // partial file and exits without sending an end message.
                    interceptFlag = true;
                });
        downloadDialog = builder.create();
        downloadDialog.setCanceledOnTouchOutside(false);//设置点击空白处不消失
        downloadDialog.show();

        // Cleared before the thread starts, so a cancel from an earlier download does not stop
        // this one.
        interceptFlag = false;
        Thread_DownLoadApk();
    }

    /**
     * 关闭下载对话框
     */
    private void closeDownloadDialog()
    {
        if (downloadDialog != null)
        {
            downloadDialog.dismiss();
        }
    }

    //后台检查文件是否需要更新(异步)
    boolean Common_GetNewVersionCode_Loadding = false;
    boolean Common_DOWNLOADAPK_Loadding = false;

    private void Thread_DownLoadApk()
    {
        // While a download thread is running, further requests are ignored.
        if(!Common_DOWNLOADAPK_Loadding)
        {
            if (!CommonFunction.checkNetwork(mContext))
            {
                Toast.makeText(mContext, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                UpdateManager.Common_LoadDataThread th = new UpdateManager.Common_LoadDataThread();
                th.th_Style = 200;
                th.start();
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Worker that runs blocking network work off the UI thread; th_Style 100 checks the version,
     * 200 downloads the APK, and any other value does nothing.
     */
    protected class Common_LoadDataThread extends Thread
    {
        public int th_Style;
        public String th_StrArg1;
        public int th_IntArg1;

        @Override
        public void run()
        {
            if (th_Style == 100)
            {
                // True while the check runs and reset in finally, which lets checkUpdate refuse
                // overlapping checks.
                Common_GetNewVersionCode_Loadding = true;
                try
                {
                    Message msg = mHandler.obtainMessage(MSGCOMMON_GETNEWVERSIONCODE_BEGIN, 0, 0);
                    mHandler.sendMessage(msg);

                    // Written before the END message is sent, so the handler reads the new value
                    // when it handles that message.
                    newVersion = GetNewVersion();

                    Message msg1 = mHandler.obtainMessage(MSGCOMMON_GETNEWVERSIONCODE_END, 0, 0);
                    mHandler.sendMessage(msg1);
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    Common_GetNewVersionCode_Loadding = false;
                }
            }
            else if (th_Style == 200)
            {
                // Reset in finally even if downloadApk throws, so a later download can start.
                Common_DOWNLOADAPK_Loadding = true;
                try
                {
                    downloadApk();
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    Common_DOWNLOADAPK_Loadding = false;
                }
            }
        }
    }
    /**
     * 下载apk
     */
    public void downloadApk()
    {
        // Runs on the worker thread. On success it sends DOWN_END with arg1 0 and copies the file;
        // on failure it sends DOWN_END with arg1 1. A cancel sends nothing.
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try
        {
            URL url = new URL(apkUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000); // 15秒连接超时
            connection.setReadTimeout(15000);    // 15秒读取超时
            connection.setRequestMethod("GET");
            // Timeouts are longer than the version check's because the APK body is large.
            connection.setInstanceFollowRedirects(true); // 允许重定向

            // 检查响应码
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                // Any status other than 200 ends up in the catch below, which closes the dialog
                // without installing.
                throw new IOException("Server error: " + responseCode);
            }

            // Returns -1 when the server sends no length; progress updates are then skipped and
            // the bar does not move.
            int length = connection.getContentLength();
            is = connection.getInputStream();

            File file = new File(saveFileName);

            fos = new FileOutputStream(file);

            byte[] buffer = new byte[8192];
            int count = 0;
            long total = 0;

            while ((count = is.read(buffer)) != -1)
            {
                // Checked after a read and before writing, so at most one more chunk is fetched
                // after a cancel.
                if (interceptFlag)
                {
                    // 下载被取消，删除部分文件（不复制到 Download）
                    file.delete();
                    return;
                }

                fos.write(buffer, 0, count);
                total += count;

                // 进度更新
                if (length > 0)
                {
                    // The math is done in long, so total * 100 cannot overflow for large files:
                    // 4096 of 8192 bytes gives 50.
                    progress = (int) (total * 100 / length);
                    // The handler reads the progress field when this message arrives, so fast
                    // updates may skip intermediate values.
                    mHandler.sendEmptyMessage(MSGCOMMON_DOWN_UPDATE);
                }
            }

            // 确保数据刷盘
            fos.flush();

            // 下载完成
            mHandler.sendEmptyMessage(MSGCOMMON_DOWN_END);

        }
        catch (Exception e)
        {
            // Any failure, including a non-200 status, a timeout or a write error, lands here.
            Log.e("UpdateManager", "Download failed", e);
            // 发送下载失败通知（arg1=1：关闭对话框，不安装）
            mHandler.obtainMessage(MSGCOMMON_DOWN_END, 1, 0).sendToTarget();
            // Returning skips the copy below; finally still closes the streams and connection.
            return;
        }
        finally
        {
            // 确保资源关闭
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    // 关闭资源异常
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    // 关闭资源异常
                }
            }
            // Closing and disconnecting here also covers the cancel path, which returns from
            // inside the loop.
            if (connection != null) connection.disconnect();
        }
        // Reached only after a full download. DOWN_END was already posted, so this copy runs on
        // the worker thread while the UI thread may already be starting the installer. Its result
        // is not checked.
        copyApkToDownload(mContext,saveFileName,appName);
    }

    /**
     * 复制 APK 到 Download 目录
     * @param context 上下文
     * @param sourceApkPath 源 APK 文件路径
     * @param apkFileName 保存到 Download 的文件名
     * @return 保存成功返回 true，失败返回 false
     */
    public static boolean copyApkToDownload(Context context, String sourceApkPath, String apkFileName)
    {
        // Missing sources or directories give false without throwing.
        File sourceFile = new File(sourceApkPath);
        if (!sourceFile.exists() || !sourceFile.isFile())
        {
            Log.e("UpdateManager", "源文件不存在: " + sourceApkPath);
            return false;
        }

        // 获取 Download 目录路径
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public Download directory is created if absent; a failure to create it returns
        // false.
        if (!downloadDir.exists())
        {
            if (!downloadDir.mkdirs())
            {
                Log.e("UpdateManager", "创建 Download 目录失败");
                return false;
            }
        }

        File targetFile = new File(downloadDir, apkFileName);
        // 如果文件已存在，先删除
        if (targetFile.exists())
        {
            // An older copy with the same name is removed first, so the new file replaces it
            // entirely.
            targetFile.delete();
        }

        // Both streams are closed by try-with-resources on success and on failure.
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(targetFile))
        {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (IOException e)
        {
            Log.e("UpdateManager", "复制到 Download 失败", e);
            return false;
        }
    }

    /**
     * Called from the handler, so both the logout and the 500 ms sleep run on the UI thread before
     * the installer starts. Any exception is logged and installation continues.
     */
    private void performPreInstallLogout()
    {
        try
        {
            // 1. 主线程退出（确保界面响应）
            MyApplication.getInstance().performPublicLogout();

            // 2. 短暂延迟确保退出流程执行完成
            Thread.sleep(500);
        } catch (Exception e)
        {
            Log.e("UpdateManager", "执行安装前退出操作失败", e);
        }
    }

    /**
     * 安装apk（在退出之后调用）
     */
    private void InstallApkFile()
    {
        // 执行退出操作（主线程）
        performPreInstallLogout();
        // 开始安装流程
        InstallApkFile(saveFileName);
    }


    /*
     * 安装apk
     */
    public void InstallApkFile(String aFile)
    {
        // Returns silently for a null or empty path; a missing file only shows a toast.
        if (TextUtils.isEmpty(aFile)) return;
        File downFile = new File(aFile);
        if (!downFile.exists())
        {
            Toast.makeText(mContext, "APK 文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        // 获取 Uri (兼容 Android 7.0+)
        Uri fileUri;
        // From API 24 a FileProvider content URI with authority CommonInfo.file_provider is used;
        // older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            fileUri = FileProvider.getUriForFile(
                    mContext,
                    CommonInfo.file_provider,
                    downFile
            );
        } else
        {
            fileUri = Uri.fromFile(downFile);
        }

        // 创建安装意图
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // NEW_TASK lets the intent start from any context, and the read grant lets the installer
        // open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
        {
            // Failures such as no activity handling the APK type are caught and shown as a toast.
            mContext.startActivity(intent);
        } catch (Exception e)
        {
            Toast.makeText(mContext, "安装失败: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    // UI更新
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        // The no-argument Handler binds to the looper of the thread that constructs this manager,
        // so constructing it on the UI thread keeps the dialog calls below on that thread.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSGCOMMON_GETNEWVERSIONCODE_BEGIN:
                    showCheckVerDialog();
                    break;
                // The checking box is closed before deciding, so the prompt or notice never
                // appears under it.
                case MSGCOMMON_GETNEWVERSIONCODE_END:
                    closeCheckVerDialog();
                    showNoticeDialog(); //显示检查版本信息
                    break;
                case MSGCOMMON_DOWN_UPDATE:
                    if (downloadDialog!=null)
                    {
                        downloadDialog.setProgress(progress);
                    }
                    break;
                case MSGCOMMON_DOWN_END:// 下载完毕
                     closeDownloadDialog();
                    // arg1 0 comes only from a completed download; failures send 1 and close the
                    // dialog without installing.
                    if (msg.arg1 == 0) InstallApkFile();
                    break;

                default:
                    break;
            }
        }
    };


}
