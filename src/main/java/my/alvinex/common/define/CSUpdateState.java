package my.alvinex.common.define;

 /**
  * Each resource kind has loading, success and failure states. Per their labels, Normal,
  * UnitySplash and UnityUpdate are end states that choose which screen is shown.
  */
 public class CSUpdateState {
    public static enum UpdateState {
        //版本加载中
        Version_Loading,
        //版本下载成功
        Version_Load_Success,
        //版本文件下载失败
        Versoin_Download_Failed,
        //版本文件解析失败
        Versoin_Parse_Failed,
        //必备资源文件下载成功
        NecessaryRes_Load_Success,
        //必备资源文件下载失败
        NecessaryRes_Load_Failed,
        //Android资源文件下载成功
        androidAssest_Success,
        //Android资源文件下载失败
        androidAssest_failed,
        //源APK文件解压成功
        sourceAPK_Unzip_Success,
        //源APK文件解压失败
        sourceAPK_Unzip_Failed,
        //动态库下载中
        so_Loading,
        //动态库下载成功
        so_Load_Success,
        //动态库下载失败
        so_Load_Failed,
        //热更新资源下载成功
        hotRes_Load_Success,
        //热更新资源下载失败
        hotRes_Load_Failed,
        //DEX文件下载中
        dex_Loading,
        //DEX资源下载成功
        dex_Load_Success,
        //DEX资源下载失败
        dex_Load_Failed,
        //md5文件下载成功
        md5_File_Load_Suc,
        //apk安装失败
        apkInstallFailed,

        //解压再压缩失败
        unzip_reszip_failed,
        //普通结束(显示UI)
        Normal,
        //显示Splash界面
        UnitySplash,
        //显示Unity更新提示
        UnityUpdate,
    }
}
